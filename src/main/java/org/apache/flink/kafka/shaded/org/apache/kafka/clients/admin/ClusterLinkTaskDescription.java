package org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin;

/** Describes a task of a cluster link. */
public class ClusterLinkTaskDescription {}
