/*
 * Holds a topic name and a partition number as an immutable, serializable value that can be
 * shipped between tasks and used as a map key. Equality and hashing both combine the topic and the
 * partition. The text form joins them with a hyphen, so topic "orders" with partition 3 prints as
 * "orders-3".
 */
package org.apache.flink.streaming.connectors.kafka.internals;

import java.io.Serializable;
import java.util.Objects;

/** A partition of a Kafka topic, as a value that Flink can ship. */
public final class KafkaTopicPartition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String topic;
    private final int partition;

    public KafkaTopicPartition(String topic, int partition) {
        // A null topic fails here with NullPointerException, so equals, hashCode and toString can
        // use topic without null checks.
        this.topic = Objects.requireNonNull(topic);
        this.partition = partition;
    }

    public String getTopic() {
        return topic;
    }

    public int getPartition() {
        return partition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KafkaTopicPartition)) {
            return false;
        }
        KafkaTopicPartition that = (KafkaTopicPartition) o;
        return partition == that.partition && topic.equals(that.topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, partition);
    }

    @Override
    public String toString() {
        return topic + "-" + partition;
    }
}
