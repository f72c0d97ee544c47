/*
 * Builds Flink table sources and sinks that read or write a single Kafka topic, driven by the
 * table's options and a changelog mode option that defaults to APPEND and may be APPEND, UPSERT or
 * RETRACT. Both create methods take the same path: build a FactoryUtil helper, read and check the
 * changelog mode, then hand off to a private builder. Each builder resolves the topic, the key and
 * value formats, the key and value field projections and the Kafka client properties, then
 * constructs the source or sink. Key fields come from bucket keys or the primary key, and the
 * value projection is computed from the key projection, so the key side must be resolved first. No
 * mutable state is shared between calls, and each call returns a new source or sink.
 */
package io.confluent.flink.table.connectors;

import io.confluent.flink.catalog.validation.table.GeneralTableOptions;
import io.confluent.flink.catalog.validation.table.GeneralTableOptions.ManagedChangelogMode;
import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.flink.annotation.Confluent;
import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.base.DeliveryGuarantee;
import org.apache.flink.connector.kafka.sink.KafkaPartitioner;
import org.apache.flink.connector.kafka.source.reader.deserializer.KafkaReaderFormatFactory;
import org.apache.flink.streaming.connectors.kafka.config.BoundedMode;
import org.apache.flink.streaming.connectors.kafka.config.StartupMode;
import org.apache.flink.streaming.connectors.kafka.internals.KafkaTopicPartition;
import org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorOptions;
import org.apache.flink.streaming.connectors.kafka.table.SinkBufferFlushMode;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.catalog.TableDistribution;
import org.apache.flink.table.catalog.UniqueConstraint;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.format.DecodingFormat;
import org.apache.flink.table.connector.format.EncodingFormat;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.factories.DeserializationFormatFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.factories.SerializationFormatFactory;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for {@link ConfluentManagedTableSource} and {@link ConfluentManagedTableSink}.
 *
 * <p>It considers an additional changelog mode option and sets the specified changelog mode on the source/sink.
 * Supports APPEND, UPSERT and RETRACT changelog modes for Confluent Managed Tables.</p>
 */
@Confluent
public class ConfluentPlatformManagedTableFactory implements DynamicTableSourceFactory, DynamicTableSinkFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfluentPlatformManagedTableFactory.class);
    /**
     * Returned by factoryIdentifier; this is the connector name under which the factory is
     * selected.
     */
    public static final String IDENTIFIER = "confluent";
    /**
     * Stripped from option keys by extractKafkaProperties, so "properties.bootstrap.servers"
     * becomes the Kafka property "bootstrap.servers".
     */
    public static final String PROPERTIES_PREFIX = "properties.";

    /**
     * extractKafkaProperties copies this option into the Kafka property "transaction.timeout.ms".
     * It reads the raw string from the option map rather than through this typed option.
     */
    public static final ConfigOption<Long> TRANSACTION_TIMEOUT =
            ConfigOptions.key("kafka.producer.transaction.timeout.ms")
                    .longType()
                    .noDefaultValue()
                    .withDescription(
                            "The maximum amount of time in milliseconds that a transaction will remain open before the Kafka's coordinator proactively aborts it.");

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // The factory declares no required or optional options of its own; every option below is
        // looked up directly from the helper's options.
        return Set.of();
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        return Set.of();
    }

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        LOGGER.info("Creating dynamic table source for connector: {}", IDENTIFIER);
        
        // The helper supplies both the table options and the format discovery that every later
        // lookup in the builders uses.
        final FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        
        // Get the changelog mode from options
        GeneralTableOptions.ManagedChangelogMode changelogMode = getChangelogModeFromOptions(helper.getOptions());
        
        // Only support APPEND, UPSERT and RETRACT modes
        if (!GeneralTableOptions.ManagedChangelogMode.APPEND.equals(changelogMode) && 
            !GeneralTableOptions.ManagedChangelogMode.UPSERT.equals(changelogMode) &&
            !GeneralTableOptions.ManagedChangelogMode.RETRACT.equals(changelogMode)) {
            // Any ManagedChangelogMode constant other than the three accepted ones ends creation
            // here, before any topic or format lookup.
            throw new IllegalStateException("Unsupported changelog mode: " + changelogMode);
        }
        
        LOGGER.info("Creating ConfluentManagedTableSource for changelog mode: {}", changelogMode);
        // Passes the same helper on so that the builder reads the same option view and discovers
        // formats through it.
        return createKafkaDynamicSource(context, helper, changelogMode);
    }

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        LOGGER.info("Creating dynamic table sink for connector: {}", IDENTIFIER);
        
        // Same setup and mode check as the source path, so a table definition that fails the check
        // fails for both reading and writing.
        final FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, context);
        
        // Get the changelog mode from options
        GeneralTableOptions.ManagedChangelogMode changelogMode = getChangelogModeFromOptions(helper.getOptions());
        
        // Only support APPEND, UPSERT and RETRACT modes
        if (!GeneralTableOptions.ManagedChangelogMode.APPEND.equals(changelogMode) && 
            !GeneralTableOptions.ManagedChangelogMode.UPSERT.equals(changelogMode) &&
            !GeneralTableOptions.ManagedChangelogMode.RETRACT.equals(changelogMode)) {
            throw new IllegalStateException("Unsupported changelog mode: " + changelogMode);
        }
        
        LOGGER.info("Creating ConfluentManagedTableSink for changelog mode: {}", changelogMode);
        return createKafkaDynamicSink(context, helper, changelogMode);
    }

    private ManagedChangelogMode getChangelogModeFromOptions(ReadableConfig options) {
        // An absent changelog mode option resolves to APPEND, so tables without it behave as plain
        // append-only streams.
        return options.getOptional(GeneralTableOptions.CHANGELOG_MODE).orElse(ManagedChangelogMode.APPEND);
    }

    private SinkBufferFlushMode getSinkBufferFlushMode(ReadableConfig tableOptions) {
        // Missing options become 0 rows and Duration.ZERO, so leaving both unset is the same as
        // setting them to zero.
        int bufferFlushMaxRows = tableOptions.getOptional(KafkaConnectorOptions.SINK_BUFFER_FLUSH_MAX_ROWS).orElse(0);
        long bufferFlushIntervalMillis = tableOptions.getOptional(KafkaConnectorOptions.SINK_BUFFER_FLUSH_INTERVAL).orElse(Duration.ZERO).toMillis();

        // Buffering is enabled only when both limits are positive; for example max-rows 100 with
        // interval 1s yields new SinkBufferFlushMode(100, 1000).
        if (bufferFlushMaxRows > 0 && bufferFlushIntervalMillis > 0) {
            return new SinkBufferFlushMode(bufferFlushMaxRows, bufferFlushIntervalMillis);
        }
        
        // Exactly one limit set, for example max-rows 100 with no interval, only logs a warning
        // and falls through to DISABLED.
        if (bufferFlushMaxRows > 0 || bufferFlushIntervalMillis > 0) {
            LOGGER.warn("Both 'sink.buffer-flush.max-rows' and 'sink.buffer-flush.interval' must be set to be greater than zero to enable sink buffer flushing.");
        }
        return SinkBufferFlushMode.DISABLED;
    }

    private DynamicTableSource createKafkaDynamicSource(
            Context context,
            FactoryUtil.TableFactoryHelper helper,
            ManagedChangelogMode changelogMode) {
        
        final ReadableConfig options = helper.getOptions();
        final DataType producedDataType = context.getPhysicalRowDataType();
        
        // Extract required configuration parameters
        final String topic = extractTopic(options);
        // A topic is mandatory for both builders; an absent or blank topic option stops creation
        // with a ValidationException.
        if (topic == null || topic.trim().isEmpty()) {
            throw new ValidationException("Topic extraction failed. 'topic' option is present but could not be extracted from configuration.");
        }

        // Null when key.format is absent. A present key format must be INSERT-only, which
        // getKeyDecodingFormat checks.
        final DecodingFormat<?> keyDecodingFormat = getKeyDecodingFormat(helper);
        if (ManagedChangelogMode.UPSERT.equals(changelogMode) && keyDecodingFormat == null) {
            throw new ValidationException("UPSERT mode requires a key format to be defined. Please specify a key format using the 'key.format' option.");
        }
        // Bucket keys win over the primary key, and the primary key counts only when key.format is
        // set; see getKeyFields.
        final List<String> keyFields = getKeyFields(context, options);
        final int[] keyProjection = createKeyFormatProjection(options, producedDataType, keyFields);
        if (ManagedChangelogMode.UPSERT.equals(changelogMode) && keyProjection.length == 0) {
            throw new ValidationException("UPSERT mode requires at least one key field to be defined. Please specify key fields using the 'key.fields' option.");
        }
        final DecodingFormat<?> valueDecodingFormat = getValueDecodingFormat(helper);
        // Built from the full option map, so both prefixed property styles and the few mapped
        // options reach the Kafka client.
        final Properties kafkaProperties = extractKafkaProperties(options.toMap());
        final StartupMode startupOptions = extractStartupMode(options);
        final Map<KafkaTopicPartition, Long> specificStartupOffsets = extractSpecificStartupOffsets(options);
        // 0 when the timestamp option is absent; the value is passed whatever startup mode is
        // chosen.
        final long startupTimestampMillis = extractStartupTimestampMillis(options);
        final BoundedMode boundedOptions = extractBoundedMode(options);
        final Map<KafkaTopicPartition, Long> specificBoundedOffsets = extractSpecificBoundedOffsets(options);
        // 0 when absent, just like the startup timestamp.
        final long boundedTimestampMillis = extractBoundedTimestampMillis(options);
        final String boundedMode = extractBoundedModeString(options);
        // Passed on as null when unset, whereas both projection helpers treat an unset prefix as
        // the empty string.
        final String keyPrefix = options.getOptional(ConfluentTableOptions.KEY_FIELDS_PREFIX).orElse(null);
        // Depends on keyProjection, so it must come after the key projection. With the default
        // EXCEPT_KEY strategy the key columns are left out of the value.
        final int[] valueProjection = createValueFormatProjection(options, producedDataType, keyProjection);

        return new ConfluentManagedTableSource(
                producedDataType,
                keyDecodingFormat,
                valueDecodingFormat,
                keyProjection,
                valueProjection,
                keyPrefix,
                topic,
                null, // topicPattern
                kafkaProperties,
                startupOptions,
                specificStartupOffsets,
                startupTimestampMillis,
                boundedOptions,
                specificBoundedOffsets,
                boundedTimestampMillis,
                boundedMode,
                changelogMode);
    }

    private DynamicTableSink createKafkaDynamicSink(
            Context context,
            FactoryUtil.TableFactoryHelper helper,
            ManagedChangelogMode changelogMode) {
        
        final ReadableConfig options = helper.getOptions();
        final DataType physicalDataType = context.getPhysicalRowDataType();

        // Extract required configuration parameters
        final String topic = extractTopic(options);
        if (topic == null || topic.trim().isEmpty()) {
            throw new ValidationException("Topic extraction failed. 'topic' option is present but could not be extracted from configuration.");
        }

        // Null when key.format is absent. A present format must declare an INSERT-only changelog
        // mode, or getKeyEncodingFormat throws.
        final EncodingFormat<SerializationSchema<RowData>> keyEncodingFormat = getKeyEncodingFormat(helper);
        if (ManagedChangelogMode.UPSERT.equals(changelogMode) && keyEncodingFormat == null) {
            throw new ValidationException("UPSERT mode requires a key format to be defined. Please specify a key format using the 'key.format' option.");
        }
        // Same key field and projection rules as the source, so a table maps its key columns
        // identically on read and write.
        final List<String> keyFields = getKeyFields(context, options);
        final int[] keyProjection = createKeyFormatProjection(options, physicalDataType, keyFields);
        if (ManagedChangelogMode.UPSERT.equals(changelogMode) && keyProjection.length == 0) {
            throw new ValidationException("UPSERT mode requires at least one key field to be defined. Please specify key fields using the 'key.fields' option.");
        }
        final EncodingFormat<SerializationSchema<RowData>> valueEncodingFormat = getValueEncodingFormat(helper);
        final Properties kafkaProperties = extractKafkaProperties(options.toMap());
        // The guarantee is fixed here and not read from any table option.
        final DeliveryGuarantee deliveryGuarantee = DeliveryGuarantee.EXACTLY_ONCE;
        // A fresh random UUID on every sink creation, so two sinks built for the same table get
        // different transactional id prefixes.
        final String transactionalIdPrefix = UUID.randomUUID().toString();
        final String keyPrefix = options.getOptional(ConfluentTableOptions.KEY_FIELDS_PREFIX).orElse(null);
        final int[] valueProjection = createValueFormatProjection(options, physicalDataType, keyProjection);

        // No explicit parallelism or partitioner for the sink
        Integer parallelism = null;
        // Null parallelism and partitioner are passed straight to the sink constructor.
        KafkaPartitioner<RowData> partitioner = null;

        // For APPEND mode in the sink, we don't use upsert so use disabled flush mode
        SinkBufferFlushMode flushMode = ManagedChangelogMode.APPEND.equals(changelogMode)
            ? SinkBufferFlushMode.DISABLED
            : getSinkBufferFlushMode(helper.getOptions());

        // The physical row type fills both data type arguments of the sink constructor.
        return new ConfluentManagedTableSink(
                physicalDataType,
                physicalDataType,
                keyEncodingFormat,
                // Use EncodingFormatWrapper for UPSERT, but use the original valueEncodingFormat for RETRACT
                // to preserve its native changelog mode (which might include UPDATE_BEFORE)
                ManagedChangelogMode.UPSERT.equals(changelogMode) 
                    ? new EncodingFormatWrapper(valueEncodingFormat) 
                    : valueEncodingFormat,
                keyProjection,
                valueProjection,
                keyPrefix,
                topic,
                kafkaProperties,
                partitioner,
                deliveryGuarantee,
                flushMode,
                parallelism,
                transactionalIdPrefix,
                changelogMode);
    }

    private String extractTopic(ReadableConfig options) {
        // Null when absent; both builders reject null or blank topics right after this call.
        return options.getOptional(ConfluentTableOptions.CONFLUENT_KAFKA_TOPIC).orElse(null);
    }

    @VisibleForTesting
    protected Properties extractKafkaProperties(Map<String, String> tableOptions) {
        // Three passes fill the properties, and a later pass overwrites an earlier one on the same
        // Kafka key. For example, "properties.compression.type=gzip" plus the compression type
        // option "lz4" ends as compression.type=lz4.
        final Properties properties = new Properties();

        // Support properties prefix (existing Flink Kafka connector style)
        for (Map.Entry<String, String> entry : tableOptions.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(PROPERTIES_PREFIX)) {
                // Only the prefix is removed; the rest of the key is kept verbatim, including any
                // further dots.
                String newKey = key.substring(PROPERTIES_PREFIX.length());
                properties.setProperty(newKey, entry.getValue());
            }
        }

        // Support CFTL style properties prefix
        String prefix = ConfluentTableOptions.CONFLUENT_KAFKA_PROPERTIES.key() + ".";
        int prefixLength = prefix.length();
        for (Map.Entry<String, String> entry : tableOptions.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                String newKey = key.substring(prefixLength);
                properties.setProperty(newKey, entry.getValue());
            }
        }

        // Map a few selected table options to their Kafka property names
        if (tableOptions.containsKey(ConfluentTableOptions.ISOLATION_LEVEL.key())) {
            properties.setProperty("isolation.level", tableOptions.get(ConfluentTableOptions.ISOLATION_LEVEL.key()));
        }

        if (tableOptions.containsKey(ConfluentTableOptions.COMPRESSION_TYPE.key())) {
            properties.setProperty("compression.type", tableOptions.get(ConfluentTableOptions.COMPRESSION_TYPE.key()));
        }

        if (tableOptions.containsKey(TRANSACTION_TIMEOUT.key())) {
            properties.setProperty("transaction.timeout.ms", tableOptions.get(TRANSACTION_TIMEOUT.key()));
        }

        return properties;
    }

    private StartupMode extractStartupMode(ReadableConfig options) {
        // Maps each option enum value one-to-one onto Flink's StartupMode. Any other value throws
        // TableException rather than falling back to a default.
        ConfluentTableOptions.ScanStartupMode optionValue = options.get(ConfluentTableOptions.SCAN_STARTUP_MODE);
        
        switch (optionValue) {
            case EARLIEST_OFFSET:
                return StartupMode.EARLIEST;
            case LATEST_OFFSET:
                return StartupMode.LATEST;
            case GROUP_OFFSETS:
                return StartupMode.GROUP_OFFSETS;
            case SPECIFIC_OFFSETS:
                return StartupMode.SPECIFIC_OFFSETS;
            case TIMESTAMP:
                return StartupMode.TIMESTAMP;
            default:
                throw new TableException("Unsupported startup mode. Validator should have checked that.");
        }
    }

    private Map<KafkaTopicPartition, Long> extractSpecificStartupOffsets(ReadableConfig options) {
        // Yields an empty map when the option is absent or empty, so the result is never null.
        return extractSpecificOffsets(options, ConfluentTableOptions.SCAN_STARTUP_SPECIFIC_OFFSETS);
    }

    private Map<KafkaTopicPartition, Long> extractSpecificBoundedOffsets(ReadableConfig options) {
        return extractSpecificOffsets(options, ConfluentTableOptions.SCAN_BOUNDED_SPECIFIC_OFFSETS);
    }

    /**
     * Converts the parsed option, one map per entry, into offsets for the table's topic. For
     * example, "partition:0,offset:42;partition:1,offset:300" gives {(topic,0)=42, (topic,1)=300}.
     * A repeated partition keeps its last offset, because HashMap.put overwrites.
     */
    private Map<KafkaTopicPartition, Long> extractSpecificOffsets(
            ReadableConfig options,
            ConfigOption<List<Map<String, String>>> option) {
        
        final String optionName = option.key();
        final String invalidMessage = String.format(
                "Invalid value for key '%s'. Specific offsets should follow the format 'partition:0,offset:42;partition:1,offset:300'.",
                optionName);

        final List<Map<String, String>> specificOffsetConfigs = options.get(option);
        if (specificOffsetConfigs == null || specificOffsetConfigs.isEmpty()) {
            return Collections.emptyMap();
        }

        // Every partition is keyed on the table's single topic, read from the same option as
        // extractTopic.
        final String topic = options.get(ConfluentTableOptions.CONFLUENT_KAFKA_TOPIC);
        final Map<KafkaTopicPartition, Long> offsetMap = new HashMap<>();

        for (Map<String, String> offsetConfig : specificOffsetConfigs) {
            final String unparsedPartition = offsetConfig.get("partition");
            final String unparsedOffset = offsetConfig.get("offset");

            // An entry missing either the "partition" or the "offset" key fails with a
            // TableException carrying the format hint.
            if (unparsedPartition == null || unparsedOffset == null) {
                throw new TableException(invalidMessage);
            }

            // A non-numeric partition or offset, for example "offset:abc", fails with a
            // ValidationException that wraps the NumberFormatException.
            try {
                final int partition = Integer.parseInt(unparsedPartition);
                final Long offset = Long.valueOf(unparsedOffset);
                offsetMap.put(new KafkaTopicPartition(topic, partition), offset);
            } catch (NumberFormatException e) {
                throw new ValidationException(invalidMessage, e);
            }
        }

        return offsetMap;
    }

    private long extractStartupTimestampMillis(ReadableConfig options) {
        // 0 when the option is absent.
        return options.getOptional(ConfluentTableOptions.SCAN_STARTUP_TIMESTAMP_MILLIS).orElse(0L);
    }

    private BoundedMode extractBoundedMode(ReadableConfig options) {
        // Maps each bounded-mode option value one-to-one onto Flink's BoundedMode; any other value
        // throws TableException.
        ConfluentTableOptions.ScanBoundedMode optionValue = options.get(ConfluentTableOptions.SCAN_BOUNDED_MODE);
        switch (optionValue) {
            case UNBOUNDED:
                return BoundedMode.UNBOUNDED;
            case LATEST_OFFSET:
                return BoundedMode.LATEST;
            case GROUP_OFFSETS:
                return BoundedMode.GROUP_OFFSETS;
            case TIMESTAMP:
                return BoundedMode.TIMESTAMP;
            case SPECIFIC_OFFSETS:
                return BoundedMode.SPECIFIC_OFFSETS;
            default:
                throw new TableException("Unsupported bounded mode. Validator should have checked that.");
        }
    }

    private long extractBoundedTimestampMillis(ReadableConfig options) {
        // 0 when the option is absent.
        return options.getOptional(ConfluentTableOptions.SCAN_BOUNDED_TIMESTAMP_MILLIS).orElse(0L);
    }

    private String extractBoundedModeString(ReadableConfig options) {
        // The string form of the same option that extractBoundedMode maps; the source receives
        // both forms.
        return options.get(ConfluentTableOptions.SCAN_BOUNDED_MODE).toString();
    }


    private DataType extractKeyDataType(ResolvedSchema schema, DataType physicalType) {
        return physicalType; // Just return the physical type as a simplification
    }

    private DeliveryGuarantee extractDeliveryGuarantee(Map<String, String> tableOptions) {
        // Missing options and any unrecognized text both give NONE. Matching ignores case, so
        // "AT-LEAST-ONCE" gives AT_LEAST_ONCE.
        String guaranteeText = tableOptions.getOrDefault("sink.delivery-guarantee", "none");
        switch (guaranteeText.toLowerCase()) {
            case "exactly-once":
                return DeliveryGuarantee.EXACTLY_ONCE;
            case "at-least-once":
                return DeliveryGuarantee.AT_LEAST_ONCE;
            case "none":
            default:
                return DeliveryGuarantee.NONE;
        }
    }

    /**
     * Key column names.
     *
     * <p>If the table declares bucket keys, they are used as key fields. Otherwise the primary key fields
     * are used when a key format is configured, else no key fields.
     */
    private List<String> getKeyFields(Context context, ReadableConfig options) {
        // The distribution is read from the table as originally declared, while the primary key
        // below comes from the resolved schema.
        final CatalogTable catalogTable = context.getCatalogTable().getOrigin();
        final Optional<TableDistribution> distribution = catalogTable.getDistribution();

        // Bucket keys are returned even without a key format. In that case
        // createKeyFormatProjection still returns an empty projection, so bucket keys alone put no
        // columns into the key.
        if (distribution.isPresent() && !distribution.get().getBucketKeys().isEmpty()) {
            // Example: DISTRIBUTED BY (id) together with PRIMARY KEY (user_id) yields [id].
            return distribution.get().getBucketKeys();
        } else {
            // use primary key fields if key format is explicitly configured, otherwise keep it empty.
            final boolean hasKeyFormat = options.getOptional(KafkaConnectorOptions.KEY_FORMAT).isPresent();
            if (hasKeyFormat) {
                final ResolvedSchema schema = context.getCatalogTable().getResolvedSchema();
                // A key format on a table with no primary key yields an empty list, which
                // createKeyFormatProjection then rejects.
                return schema.getPrimaryKey().map(UniqueConstraint::getColumns).orElse(Collections.emptyList());
            }
            return Collections.emptyList();
        }
    }

    /**
     * Creates an array of indices that determine which physical fields of the table schema to include
     * in the key format and the order in which those fields are included.
     */
    private int[] createKeyFormatProjection(
            ReadableConfig options, DataType physicalDataType, List<String> physicalKeyFields) {
        final LogicalType physicalType = physicalDataType.getLogicalType();
        // Field indices are positions in the physical row, so the physical type has to be a ROW.
        Preconditions.checkArgument(
                physicalType.is(LogicalTypeRoot.ROW), "Row data type expected.");

        final Optional<String> optionalKeyFormat = options.getOptional(KafkaConnectorOptions.KEY_FORMAT);

        if (!optionalKeyFormat.isPresent()) {
            // Without key.format no column is encoded in the key, whatever key fields were found.
            return new int[0];
        }
        // A key format with no key fields is a configuration error, not an empty key.
        if (physicalKeyFields.isEmpty()) {
            throw new ValidationException(
                    String.format("A key format '%s' requires the declaration of one or more "
                            + "key fields via DISTRIBUTED BY or a primary key.",
                            KafkaConnectorOptions.KEY_FORMAT.key()));
        }

        final String keyPrefix = options.getOptional(ConfluentTableOptions.KEY_FIELDS_PREFIX)
                .orElse("");
        final List<String> physicalFields = LogicalTypeChecks.getFieldNames(physicalType);
        // Keeps the declared key order. Example: physical fields [k_id, name, k_region], key
        // fields [k_region, k_id] and prefix "k_" give [2, 0].
        return physicalKeyFields.stream()
                .mapToInt(keyField -> {
                    // When a prefix is set, every key field must carry it; with prefix "k_", the
                    // key field "name" is rejected.
                    if (!keyPrefix.isEmpty() && !keyField.startsWith(keyPrefix)) {
                        throw new ValidationException(
                                String.format(
                                        "All key fields must be prefixed with '%s' when option '%s' is set but "
                                                + "field '%s' is not prefixed.",
                                        keyPrefix,
                                        ConfluentTableOptions.KEY_FIELDS_PREFIX.key(),
                                        keyField));
                    }
                    // The lookup is exact-name, so a key field must match a physical column name
                    // exactly, prefix included.
                    final int pos = physicalFields.indexOf(keyField);
                    // check that field name exists
                    if (pos < 0) {
                        throw new ValidationException(
                                String.format(
                                        "Could not find the field '%s' in the table schema for usage in the key format. "
                                                + "A key field must be a regular, physical column. "
                                                + "The following columns can be selected:\n"
                                                + "%s",
                                        keyField, physicalFields));
                    }
                    return pos;
                })
                .toArray();
    }

    /**
     * Creates an array of indices that determine which physical fields of the table schema to include
     * in the value format.
     */
    private int[] createValueFormatProjection(
            ReadableConfig options, DataType physicalDataType, int[] keyProjection) {
        final LogicalType physicalType = physicalDataType.getLogicalType();
        Preconditions.checkArgument(
                physicalType.is(LogicalTypeRoot.ROW), "Row data type expected.");
        // Value indices cover 0 to fieldCount-1 of the physical row.
        final int physicalFieldCount = LogicalTypeChecks.getFieldCount(physicalType);
        final IntStream physicalFields = IntStream.range(0, physicalFieldCount);

        final String keyPrefix = options.getOptional(ConfluentTableOptions.KEY_FIELDS_PREFIX)
                .orElse("");

        // An unset strategy defaults to EXCEPT_KEY, which leaves key columns out of the value.
        final ConfluentTableOptions.FieldsInclude strategy = options.getOptional(ConfluentTableOptions.VALUE_FIELDS_INCLUDE)
                .orElse(ConfluentTableOptions.FieldsInclude.EXCEPT_KEY);

        // ALL puts every column in the value, key columns included, so a key prefix is rejected to
        // keep key and value field names from overlapping.
        if (strategy == ConfluentTableOptions.FieldsInclude.ALL) {
            if (!keyPrefix.isEmpty()) {
                throw new ValidationException(
                        String.format(
                                "A key prefix is not allowed when option '%s' is set to '%s'. "
                                        + "Set it to '%s' instead to avoid field overlaps.",
                                ConfluentTableOptions.VALUE_FIELDS_INCLUDE.key(),
                                ConfluentTableOptions.FieldsInclude.ALL,
                                ConfluentTableOptions.FieldsInclude.EXCEPT_KEY));
            }
            return physicalFields.toArray();
        } else if (strategy == ConfluentTableOptions.FieldsInclude.EXCEPT_KEY) {
            // Example: three fields with key projection [2, 0] give [1]; with an empty key
            // projection all fields stay.
            final Set<Integer> keyFields = IntStream.of(keyProjection).boxed().collect(Collectors.toSet());
            return physicalFields
                    .filter(
                            pos -> !keyFields.contains(pos))
                    .toArray();
        } else {
            // Only ALL and EXCEPT_KEY are handled; any other strategy value fails here.
            throw new TableException("Unknown value fields strategy:" + strategy);
        }
    }

    private EncodingFormat<SerializationSchema<RowData>> getKeyEncodingFormat(FactoryUtil.TableFactoryHelper helper) {
        // Discovery is optional, so an absent key.format yields an empty Optional instead of an
        // error.
        final Optional<EncodingFormat<SerializationSchema<RowData>>> keyEncodingFormat =
                helper.discoverOptionalEncodingFormat(SerializationFormatFactory.class, KafkaConnectorOptions.KEY_FORMAT);
        keyEncodingFormat.ifPresent(format -> {
            // A key holds just the row identity, so the key format must produce INSERT rows only;
            // a format that also emits updates or deletes is rejected with its name and mode.
            if (!format.getChangelogMode().containsOnly(RowKind.INSERT)) {
                throw new ValidationException(
                        String.format(
                                "A key format should only deal with INSERT-only records. "
                                        + "But %s has a changelog mode of %s.",
                                helper.getOptions().get(KafkaConnectorOptions.KEY_FORMAT),
                                format.getChangelogMode()));
            }
        });
        // Null signals "no key format"; callers check for null before using it, not Optional.
        return keyEncodingFormat.orElse(null);
    }

    private DecodingFormat<?> getKeyDecodingFormat(FactoryUtil.TableFactoryHelper helper) {
        // Uses the two-step discovery below, so a key format may come from a deserialization
        // factory or a Kafka reader format factory.
        final Optional<DecodingFormat<?>> keyDecodingFormat =
                discoverOptionalDecodingFormat(helper, KafkaConnectorOptions.KEY_FORMAT);
        keyDecodingFormat.ifPresent(format -> {
            // The same INSERT-only rule as on the encoding side.
            if (!format.getChangelogMode().containsOnly(RowKind.INSERT)) {
                throw new ValidationException(
                        String.format(
                                "A key format should only deal with INSERT-only records. "
                                        + "But %s has a changelog mode of %s.",
                                helper.getOptions().get(KafkaConnectorOptions.KEY_FORMAT),
                                format.getChangelogMode()));
            }
        });
        return keyDecodingFormat.orElse(null);
    }

    private EncodingFormat<SerializationSchema<RowData>> getValueEncodingFormat(FactoryUtil.TableFactoryHelper helper) {
        // The generic "format" option is tried first; only when it is absent does discovery fall
        // back to value.format, which is not optional.
        return helper.discoverOptionalEncodingFormat(SerializationFormatFactory.class, FactoryUtil.FORMAT)
                .orElseGet(
                        () ->
                                helper.discoverEncodingFormat(
                                        SerializationFormatFactory.class, KafkaConnectorOptions.VALUE_FORMAT));
    }

    private DecodingFormat<?> getValueDecodingFormat(FactoryUtil.TableFactoryHelper helper) {
        // Only value.format is consulted when reading, and a missing one fails with "Could not
        // find required scan format".
        return discoverOptionalDecodingFormat(helper, KafkaConnectorOptions.VALUE_FORMAT)
                .orElseThrow(
                        () ->
                                new ValidationException(
                                        String.format(
                                                "Could not find required scan format '%s'.",
                                                KafkaConnectorOptions.VALUE_FORMAT.key())));
    }

    private static Optional<DecodingFormat<?>> discoverOptionalDecodingFormat(
            FactoryUtil.TableFactoryHelper helper, ConfigOption<String> formatOption) {
        // Try deserialization format factory first
        try {
            final Optional<DecodingFormat<DeserializationSchema<RowData>>> format =
                    helper.discoverOptionalDecodingFormat(DeserializationFormatFactory.class, formatOption);
            if (format.isPresent()) {
                return Optional.of(format.get());
            }
        } catch (ValidationException e) {
            // Ignore and try next format type
        }

        // Try reader format factory
        return helper.discoverOptionalDecodingFormat(KafkaReaderFormatFactory.class, formatOption)
                .map(f -> f);
    }

    /**
     * Delegates decoder creation to the wrapped format but reports a fixed changelog mode,
     * whatever the inner format declares.
     */
    protected static class DecodingFormatWrapper
            implements DecodingFormat<DeserializationSchema<RowData>> {
        private final DecodingFormat<DeserializationSchema<RowData>> innerDecodingFormat;

        public DecodingFormatWrapper(
                final DecodingFormat<DeserializationSchema<RowData>> innerDecodingFormat) {
            this.innerDecodingFormat = innerDecodingFormat;
        }

        @Override
        public DeserializationSchema<RowData> createRuntimeDecoder(
                final DynamicTableSource.Context context, final DataType producedDataType) {
            return innerDecodingFormat.createRuntimeDecoder(context, producedDataType);
        }

        @Override
        public ChangelogMode getChangelogMode() {
            // Always UPDATE_AFTER and DELETE, the upsert view of a source.
            return SOURCE_CHANGELOG_MODE;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final DecodingFormatWrapper that = (DecodingFormatWrapper) obj;
            // Two wrappers are equal exactly when their inner formats are equal, and hashCode uses
            // the same field, so the two stay consistent.
            return Objects.equals(innerDecodingFormat, that.innerDecodingFormat);
        }

        @Override
        public int hashCode() {
            return Objects.hash(innerDecodingFormat);
        }

        /**
         * Without INSERT, this mode describes upsert rows keyed by the key format.
         */
        private static final ChangelogMode SOURCE_CHANGELOG_MODE =
                ChangelogMode.newBuilder()
                        .addContainedKind(RowKind.UPDATE_AFTER)
                        .addContainedKind(RowKind.DELETE)
                        .build();
    }

    /**
     * Used by the sink builder only in UPSERT mode. It keeps the inner format's encoder but
     * replaces the changelog mode it reports.
     */
    protected static class EncodingFormatWrapper
            implements EncodingFormat<SerializationSchema<RowData>> {
        private final EncodingFormat<SerializationSchema<RowData>>
                innerEncodingFormat;

        public EncodingFormatWrapper(
                final EncodingFormat<SerializationSchema<RowData>> innerEncodingFormat) {
            this.innerEncodingFormat = innerEncodingFormat;
        }

        @Override
        public SerializationSchema<RowData> createRuntimeEncoder(
                final DynamicTableSink.Context context, final DataType consumedDataType) {
            return innerEncodingFormat.createRuntimeEncoder(context, consumedDataType);
        }

        @Override
        public ChangelogMode getChangelogMode() {
            // Always INSERT, UPDATE_AFTER and DELETE, never UPDATE_BEFORE, so the sink is offered
            // upsert changes even when the inner format is insert-only.
            return SINK_CHANGELOG_MODE;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final EncodingFormatWrapper that = (EncodingFormatWrapper) obj;
            // Equality and hashCode depend only on the wrapped format.
            return Objects.equals(innerEncodingFormat, that.innerEncodingFormat);
        }

        @Override
        public int hashCode() {
            return Objects.hash(innerEncodingFormat);
        }

        /**
         * Public and static, so other code can compare against the exact mode this wrapper
         * reports.
         */
        public static final ChangelogMode SINK_CHANGELOG_MODE =
                ChangelogMode.newBuilder()
                        .addContainedKind(RowKind.INSERT)
                        .addContainedKind(RowKind.UPDATE_AFTER)
                        .addContainedKind(RowKind.DELETE)
                        .build();
    }

}
