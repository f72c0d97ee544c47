/*
 * Wraps Kafka's table sink for a single topic and lets the table's changelog mode control both
 * upsert writing and the reported changelog mode. The constructor passes the topic as a
 * one-element list with no topic pattern, turns upsert mode on for UPSERT, and uses the default
 * transaction naming. The sink keeps its own topic, delivery guarantee, transactional id prefix
 * and mode, because copy rebuilds the sink through this constructor.
 */
package io.confluent.flink.table.connectors;

import io.confluent.flink.catalog.validation.table.GeneralTableOptions.ManagedChangelogMode;

import java.util.List;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.flink.annotation.Confluent;
import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.connector.base.DeliveryGuarantee;
import org.apache.flink.connector.kafka.sink.KafkaPartitioner;
import org.apache.flink.connector.kafka.sink.TransactionNamingStrategy;
import org.apache.flink.streaming.connectors.kafka.table.KafkaDynamicSink;
import org.apache.flink.streaming.connectors.kafka.table.SinkBufferFlushMode;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.format.EncodingFormat;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;

/** Sink of a table on the {@code confluent} connector: a Kafka sink that takes the table's changelog mode. */
@Confluent
public class ConfluentManagedTableSink extends KafkaDynamicSink {

    private final String topic;
    private final DeliveryGuarantee deliveryGuarantee;
    private final String transactionalIdPrefix;
    private final ManagedChangelogMode changelogMode;

    public ConfluentManagedTableSink(
            DataType consumedDataType,
            DataType physicalDataType,
            @Nullable EncodingFormat<SerializationSchema<RowData>> keyEncodingFormat,
            EncodingFormat<SerializationSchema<RowData>> valueEncodingFormat,
            int[] keyProjection,
            int[] valueProjection,
            @Nullable String keyPrefix,
            String topic,
            Properties properties,
            @Nullable KafkaPartitioner<RowData> partitioner,
            DeliveryGuarantee deliveryGuarantee,
            SinkBufferFlushMode flushMode,
            @Nullable Integer parallelism,
            String transactionalIdPrefix,
            ManagedChangelogMode changelogMode) {
        // List.of(topic) throws NullPointerException on a null topic, so a sink always has exactly
        // one topic.
        super(
                consumedDataType,
                physicalDataType,
                keyEncodingFormat,
                valueEncodingFormat,
                keyProjection,
                valueProjection,
                keyPrefix,
                List.of(topic),
                null,
                properties,
                partitioner,
                deliveryGuarantee,
                changelogMode == ManagedChangelogMode.UPSERT,
                flushMode,
                parallelism,
                transactionalIdPrefix,
                TransactionNamingStrategy.DEFAULT);
        this.topic = topic;
        this.deliveryGuarantee = deliveryGuarantee;
        this.transactionalIdPrefix = transactionalIdPrefix;
        this.changelogMode = changelogMode;
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
        // APPEND forces insert-only whatever mode the planner requests. UPSERT and any other mode
        // get the Kafka sink's answer, which reflects the upsert flag set in the constructor.
        return changelogMode == ManagedChangelogMode.APPEND
                ? ChangelogMode.insertOnly()
                : super.getChangelogMode(requestedMode);
    }

    @Override
    public DynamicTableSink copy() {
        // The copy goes through the constructor, so upsert mode and the topic list are derived
        // again from the stored fields.
        final ConfluentManagedTableSink copy = new ConfluentManagedTableSink(
                consumedDataType, physicalDataType, keyEncodingFormat, valueEncodingFormat, keyProjection,
                valueProjection, keyPrefix, topic, properties, partitioner, deliveryGuarantee, flushMode,
                parallelism, transactionalIdPrefix, changelogMode);
        // The constructor does not take metadata keys, so they are carried over by hand; without
        // this line the copy would not write the metadata the original writes.
        copy.metadataKeys = metadataKeys;
        return copy;
    }

    @Override
    public String asSummaryString() {
        return "Confluent table sink (" + changelogMode + ")";
    }
}
