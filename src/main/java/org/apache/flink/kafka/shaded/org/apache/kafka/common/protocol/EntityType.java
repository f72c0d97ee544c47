package org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol;

/** Kinds of named entities whose names a {@link MessageContext} converts. */
public enum EntityType {
    LINK_NAME
}
