/*
 * Plain stand-in for the Kafka broker host's Selector, which can let go of a channel without
 * closing it. It knows no channels; a host gives it its own.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network;

public class Selector {

    /** The channel of the connection, or null when there is none. */
    public KafkaChannel channel(String id) {
        return null;
    }

    /** Stops tracking the channel and leaves its socket open. */
    public void removeChannelWithoutClosing(KafkaChannel channel) {}
}
