/*
 * Counts, under a 'deserialization' subgroup of the given metric group, how many messages were
 * read with the registry, without it, or from an Avro file. Each method adds one to its own
 * counter, and the caller picks which one applies to each message.
 */
package io.confluent.flink.formats.registry;

import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.MetricGroup;

/** Counts how the messages of a registry format were read. */
public class DeserializationMetrics {

    private final Counter withSchemaRegistry;
    private final Counter withoutSchemaRegistry;
    private final Counter withAvroFile;

    public DeserializationMetrics(MetricGroup parentMetricGroup) {
        // Registering all three counters in the constructor makes them visible at 0 before any
        // message is read.
        final MetricGroup group = parentMetricGroup.addGroup("deserialization");
        this.withSchemaRegistry = group.counter("withSchemaRegistry");
        this.withoutSchemaRegistry = group.counter("withoutSchemaRegistry");
        this.withAvroFile = group.counter("withAvroFile");
    }

    public void deserializationWithSchemaRegistry() {
        withSchemaRegistry.inc();
    }

    public void deserializationWithoutSchemaRegistry() {
        withoutSchemaRegistry.inc();
    }

    public void deserializationWithAvroFile() {
        withAvroFile.inc();
    }
}
