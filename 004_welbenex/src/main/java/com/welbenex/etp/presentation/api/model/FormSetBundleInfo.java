package com.welbenex.etp.presentation.api.model;

/** All form sets (map sets) of one source. */
public class FormSetBundleInfo
{
}
