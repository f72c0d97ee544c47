package org.apache.flink.kafka.shaded.org.apache.kafka.common;

/** Errors of a cluster link. */
public enum ClusterLinkError {
    NO_ERROR
}
