package org.apache.flink.kafka.shaded.io.confluent.kafka.multitenant;

/** Kinds of identity that a calling resource authenticates with. */
public enum CallingResourceIdentityType {
    DEFAULT
}
