/*
 * Wraps Kafka's table source for either one topic or a topic pattern, and lets the table's
 * changelog mode control upsert reading and the reported changelog mode. Each decoding format is
 * wrapped in a RecordFormat, so formats whose decoders read whole Kafka records can serve where
 * the Kafka source expects a decoder of key or value bytes. Under UPSERT, the value's RecordFormat
 * is further wrapped in a DecodingFormatWrapper. Start and end offsets are converted to Kafka
 * TopicPartition keys. The unwrapped formats and the offset maps are kept, so that copy can
 * rebuild the source through the same constructor.
 */
package io.confluent.flink.table.connectors;

import io.confluent.flink.catalog.validation.table.GeneralTableOptions.ManagedChangelogMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.annotation.Confluent;
import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.connector.kafka.source.reader.deserializer.KafkaRecordDeserializationSchema;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.TopicPartition;
import org.apache.flink.streaming.connectors.kafka.config.BoundedMode;
import org.apache.flink.streaming.connectors.kafka.config.StartupMode;
import org.apache.flink.streaming.connectors.kafka.internals.KafkaTopicPartition;
import org.apache.flink.streaming.connectors.kafka.table.KafkaDynamicSource;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.format.DecodingFormat;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.util.Collector;

/**
 * Source of a table on the {@code confluent} connector: a Kafka source that reports the table's
 * changelog mode. Its formats may decode the key or value bytes, or read whole Kafka records.
 */
@Confluent
public class ConfluentManagedTableSource extends KafkaDynamicSource {

    /**
     * These fields hold the formats as given, not their RecordFormat wrappers. Because copy passes
     * them back to the constructor, each instance wraps them exactly once and the wrappers never
     * pile up.
     */
    private final DecodingFormat<?> keyFormat;
    private final DecodingFormat<?> valueFormat;
    private final Map<KafkaTopicPartition, Long> startupOffsets;
    private final Map<KafkaTopicPartition, Long> boundedOffsets;
    private final String boundedModeName;
    private final ManagedChangelogMode changelogMode;

    public ConfluentManagedTableSource(
            DataType physicalDataType,
            @Nullable DecodingFormat<?> keyDecodingFormat,
            DecodingFormat<?> valueDecodingFormat,
            int[] keyProjection,
            int[] valueProjection,
            @Nullable String keyPrefix,
            @Nullable String topic,
            @Nullable Pattern topicPattern,
            Properties properties,
            StartupMode startupMode,
            Map<KafkaTopicPartition, Long> specificStartupOffsets,
            long startupTimestampMillis,
            BoundedMode boundedMode,
            Map<KafkaTopicPartition, Long> specificBoundedOffsets,
            long boundedTimestampMillis,
            String boundedModeName,
            ManagedChangelogMode changelogMode) {
        // A null key format stays null. A null topic leaves the topic list null and passes the
        // pattern alongside it.
        super(
                physicalDataType,
                keyDecodingFormat == null ? null : new RecordFormat(keyDecodingFormat, topic, true),
                changelogMode == ManagedChangelogMode.UPSERT
                        ? new ConfluentPlatformManagedTableFactory.DecodingFormatWrapper(
                                new RecordFormat(valueDecodingFormat, topic, false))
                        : new RecordFormat(valueDecodingFormat, topic, false),
                keyProjection,
                valueProjection,
                keyPrefix,
                topic == null ? null : List.of(topic),
                topicPattern,
                properties,
                startupMode,
                toTopicPartitions(specificStartupOffsets),
                startupTimestampMillis,
                boundedMode,
                toTopicPartitions(specificBoundedOffsets),
                boundedTimestampMillis,
                changelogMode == ManagedChangelogMode.UPSERT,
                topic,
                null);
        // The stored formats are the unwrapped ones, not what was handed to the Kafka source.
        this.keyFormat = keyDecodingFormat;
        this.valueFormat = valueDecodingFormat;
        this.startupOffsets = specificStartupOffsets;
        this.boundedOffsets = specificBoundedOffsets;
        this.boundedModeName = boundedModeName;
        this.changelogMode = changelogMode;
    }

    @Override
    public ChangelogMode getChangelogMode() {
        return changelogMode == ManagedChangelogMode.APPEND ? ChangelogMode.insertOnly() : super.getChangelogMode();
    }

    @Override
    public DynamicTableSource copy() {
        // topics is either null or the one-element list built in the constructor, so its first
        // element recovers the topic.
        final ConfluentManagedTableSource copy = new ConfluentManagedTableSource(
                physicalDataType, keyFormat, valueFormat, keyProjection, valueProjection, keyPrefix,
                topics == null ? null : topics.get(0), topicPattern, properties, startupMode, startupOffsets,
                startupTimestampMillis, boundedMode, boundedOffsets, boundedTimestampMillis, boundedModeName,
                changelogMode);
        // The constructor does not take the produced type, metadata keys or watermark strategy, so
        // they are carried over by hand; without these lines the copy would lose what was set on
        // the original.
        copy.producedDataType = producedDataType;
        copy.metadataKeys = metadataKeys;
        copy.watermarkStrategy = watermarkStrategy;
        return copy;
    }

    @Override
    public String asSummaryString() {
        return "Confluent table source (" + changelogMode + ", bounded: " + boundedModeName + ")";
    }

    /**
     * Rebuilds each key as a Kafka TopicPartition with the same topic and partition and keeps the
     * offset. For example, (orders, 2) → 100 becomes TopicPartition(orders, 2) → 100. An empty map
     * gives an empty map.
     */
    private static Map<TopicPartition, Long> toTopicPartitions(Map<KafkaTopicPartition, Long> offsets) {
        return offsets.entrySet().stream().collect(Collectors.toMap(
                e -> new TopicPartition(e.getKey().getTopic(), e.getKey().getPartition()), Map.Entry::getValue));
    }

    /**
     * Hands a format's decoder to the Kafka source. A decoder of whole Kafka records is opened for
     * its side of the record and given the key or the value.
     */
    private static final class RecordFormat implements DecodingFormat<DeserializationSchema<RowData>> {
        private final DecodingFormat<?> format;
        private final String topic;
        /**
         * Decides which side of the record the bytes are put on and which side the inner decoder
         * is opened for.
         */
        private final boolean isKey;

        RecordFormat(DecodingFormat<?> format, String topic, boolean isKey) {
            this.format = format;
            this.topic = topic;
            this.isKey = isKey;
        }

        @Override
        @SuppressWarnings("unchecked")
        public DeserializationSchema<RowData> createRuntimeDecoder(
                DynamicTableSource.Context context, DataType physicalDataType) {
            // The decoder's type is known only at run time: the avro-registry format returns a
            // KafkaRecordDeserializationSchema, while other formats may return a plain
            // DeserializationSchema.
            final Object decoder = format.createRuntimeDecoder(context, physicalDataType);
            if (decoder instanceof KafkaRecordDeserializationSchema) {
                return new RecordDeserializer((KafkaRecordDeserializationSchema<RowData>) decoder, topic, isKey);
            }
            // Any decoder that is not a Kafka-record decoder is taken as a plain
            // DeserializationSchema of rows; a decoder of neither kind fails this cast with
            // ClassCastException.
            return (DeserializationSchema<RowData>) decoder;
        }

        @Override
        public ChangelogMode getChangelogMode() {
            return format.getChangelogMode();
        }

        @Override
        public boolean equals(Object o) {
            // Equal only for the same inner format, side and topic. The topic is compared
            // null-safely because it is null when a pattern is used.
            return o instanceof RecordFormat
                    && format.equals(((RecordFormat) o).format)
                    && isKey == ((RecordFormat) o).isKey
                    && Objects.equals(topic, ((RecordFormat) o).topic);
        }

        @Override
        public int hashCode() {
            return Objects.hash(format, topic, isKey);
        }
    }

    /**
     * Adapts a Kafka-record decoder to the DeserializationSchema interface by packing each byte
     * array into a ConsumerRecord built for that purpose.
     */
    private static final class RecordDeserializer implements DeserializationSchema<RowData> {
        private static final long serialVersionUID = 1L;

        private final KafkaRecordDeserializationSchema<RowData> schema;
        private final String topic;
        private final boolean isKey;

        RecordDeserializer(KafkaRecordDeserializationSchema<RowData> schema, String topic, boolean isKey) {
            this.schema = schema;
            this.topic = topic;
            this.isKey = isKey;
        }

        @Override
        public void open(InitializationContext context) throws Exception {
            // Opens the inner schema for this side, so it reads either the key or the value.
            schema.open(context, isKey);
        }

        @Override
        public RowData deserialize(byte[] message) throws IOException {
            // Goes through the collector form. It returns the first row, returns null when the
            // message produced none, and drops any further rows.
            final List<RowData> rows = new ArrayList<>(1);
            deserialize(message, new ListCollector<>(rows));
            return rows.isEmpty() ? null : rows.get(0);
        }

        @Override
        public void deserialize(byte[] message, Collector<RowData> out) throws IOException {
            // The record carries the topic but partition -1 and offset -1. The bytes go into the
            // key slot on the key side and into the value slot otherwise, with the other slot
            // null. For example, a value message becomes a record with a null key and the message
            // as its value.
            schema.deserialize(
                    new ConsumerRecord<>(topic, -1, -1L, isKey ? message : null, isKey ? null : message), out);
        }

        @Override
        public boolean isEndOfStream(RowData nextElement) {
            // No row ever ends the stream.
            return false;
        }

        @Override
        public TypeInformation<RowData> getProducedType() {
            return schema.getProducedType();
        }
    }
}
