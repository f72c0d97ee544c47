package org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol;

/** A message of a Kafka API, as the Kafka fork has it. */
public interface ApiMessage extends Message {

    short apiKey();
}
