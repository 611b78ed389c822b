package com.welbenex.etp.presentation.api.model;

/** Makes form set bundles of one native kind. */
public interface FormSetBundleInfoProducer
{
}
