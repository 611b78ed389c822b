package com.welbenex.etp.presentation.api.model;

/** Makes partition set information of one native kind. */
public interface PartitionSetInfoProducer
{
}
