package org.apache.flink.kafka.shaded.org.apache.kafka.common.message;

/** The InitiateShutdown request: a broker asks to shut down in its epoch. */
public class InitiateShutdownRequestData {
    long brokerEpoch;
}
