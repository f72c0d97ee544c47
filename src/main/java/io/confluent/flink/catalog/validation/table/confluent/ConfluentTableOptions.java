/*
 * Declares the options of tables on this connector: the topic and its partition count, client
 * properties, key and value formats, the key column prefix, which columns the value holds, and
 * where a source starts and stops reading. Besides these fixed options, it builds per-table
 * options whose keys depend on the chosen format. It does this by joining the side of a format
 * option ('key.' or 'value.') with that option's current value in the given options. The two mode
 * enums print as lower-case, hyphenated names.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options of tables on the {@code confluent} connector. */
public class ConfluentTableOptions {

    /** Formats whose schemas live in the schema registry. */
    public static final Set<String> SCHEMA_REGISTRY_FORMATS = Set.of("avro-registry", "json-registry");

    public static final ConfigOption<String> CONFLUENT_KAFKA_TOPIC =
            ConfigOptions.key("kafka.topic").stringType().noDefaultValue()
                    .withDescription("Kafka topic of the table.");

    public static final ConfigOption<Integer> CONFLUENT_KAFKA_PARTITIONS =
            ConfigOptions.key("kafka.partitions").intType().noDefaultValue()
                    .withDescription("Number of partitions of the table's topic.");

    /** A prefix: every option under it is passed on as a Kafka client property. */
    public static final ConfigOption<String> CONFLUENT_KAFKA_PROPERTIES =
            ConfigOptions.key("kafka.properties").stringType().noDefaultValue()
                    .withDescription("Prefix of Kafka client properties.");

    public static final ConfigOption<String> ISOLATION_LEVEL =
            ConfigOptions.key("kafka.consumer.isolation-level").stringType().noDefaultValue()
                    .withDescription("Kafka 'isolation.level' of the source.");

    public static final ConfigOption<String> COMPRESSION_TYPE =
            ConfigOptions.key("kafka.producer.compression.type").stringType().noDefaultValue()
                    .withDescription("Kafka 'compression.type' of the sink.");

    /**
     * Its value also selects the prefix of the format's own options, so 'avro-registry' puts them
     * under 'key.avro-registry.'.
     */
    public static final ConfigOption<String> KEY_FORMAT =
            ConfigOptions.key("key.format").stringType().noDefaultValue()
                    .withDescription("Format of the Kafka record key.");

    public static final ConfigOption<String> VALUE_FORMAT =
            ConfigOptions.key("value.format").stringType().noDefaultValue()
                    .withDescription("Format of the Kafka record value.");

    public static final ConfigOption<String> KEY_FIELDS_PREFIX =
            ConfigOptions.key("key.fields-prefix").stringType().noDefaultValue()
                    .withDescription("Prefix of the key columns, stripped for the key format.");

    /**
     * There is no default here, so an unset value leaves the choice between ALL and EXCEPT_KEY to
     * whatever reads this option.
     */
    public static final ConfigOption<FieldsInclude> VALUE_FIELDS_INCLUDE =
            ConfigOptions.key("value.fields-include").enumType(FieldsInclude.class).noDefaultValue()
                    .withDescription("Whether the value format also holds the key columns.");

    /**
     * Defaults to the earliest offset. SPECIFIC_OFFSETS and TIMESTAMP pair with the
     * specific-offsets and timestamp-millis options below.
     */
    public static final ConfigOption<ScanStartupMode> SCAN_STARTUP_MODE =
            ConfigOptions.key("scan.startup.mode").enumType(ScanStartupMode.class)
                    .defaultValue(ScanStartupMode.EARLIEST_OFFSET)
                    .withDescription("Where the source starts reading.");

    /**
     * Parsed as a list of maps: 'partition:0,offset:42;partition:1,offset:300' gives two maps,
     * each with the keys partition and offset.
     */
    public static final ConfigOption<List<Map<String, String>>> SCAN_STARTUP_SPECIFIC_OFFSETS =
            ConfigOptions.key("scan.startup.specific-offsets").mapType().asList().noDefaultValue()
                    .withDescription("Offsets per partition, e.g. 'partition:0,offset:42;partition:1,offset:300'.");

    public static final ConfigOption<Long> SCAN_STARTUP_TIMESTAMP_MILLIS =
            ConfigOptions.key("scan.startup.timestamp-millis").longType().noDefaultValue()
                    .withDescription("Start timestamp for the 'timestamp' startup mode.");

    /**
     * Defaults to UNBOUNDED, so a source keeps reading unless a bounded mode is set.
     */
    public static final ConfigOption<ScanBoundedMode> SCAN_BOUNDED_MODE =
            ConfigOptions.key("scan.bounded.mode").enumType(ScanBoundedMode.class)
                    .defaultValue(ScanBoundedMode.UNBOUNDED)
                    .withDescription("Where the source stops reading.");

    public static final ConfigOption<List<Map<String, String>>> SCAN_BOUNDED_SPECIFIC_OFFSETS =
            ConfigOptions.key("scan.bounded.specific-offsets").mapType().asList().noDefaultValue()
                    .withDescription("End offsets per partition, e.g. 'partition:0,offset:42;partition:1,offset:300'.");

    public static final ConfigOption<Long> SCAN_BOUNDED_TIMESTAMP_MILLIS =
            ConfigOptions.key("scan.bounded.timestamp-millis").longType().noDefaultValue()
                    .withDescription("End timestamp for the 'timestamp' bounded mode.");

    /** Which columns the value format holds. */
    public enum FieldsInclude {
        ALL,
        EXCEPT_KEY
    }

    /** Startup modes of the source, written as in Flink's Kafka connector. */
    public enum ScanStartupMode {
        EARLIEST_OFFSET("earliest-offset"),
        LATEST_OFFSET("latest-offset"),
        GROUP_OFFSETS("group-offsets"),
        SPECIFIC_OFFSETS("specific-offsets"),
        TIMESTAMP("timestamp");

        private final String value;

        ScanStartupMode(String value) {
            this.value = value;
        }

        /**
         * Returns the hyphenated spelling, so EARLIEST_OFFSET gives 'earliest-offset' rather than
         * its constant name.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /** Bounded modes of the source, written as in Flink's Kafka connector. */
    public enum ScanBoundedMode {
        UNBOUNDED("unbounded"),
        LATEST_OFFSET("latest-offset"),
        GROUP_OFFSETS("group-offsets"),
        TIMESTAMP("timestamp"),
        SPECIFIC_OFFSETS("specific-offsets");

        private final String value;

        ScanBoundedMode(String value) {
            this.value = value;
        }

        /**
         * Same spelling rule as the startup modes: SPECIFIC_OFFSETS gives 'specific-offsets'.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /** The schema context of a key or value registry format: '[key|value].[format].schema-context'. */
    public static ConfigOption<String> getSchemaContextOption(
            ParsedOptions options, ConfigOption<String> formatOption) {
        // With 'value.format' = 'json-registry', this builds the key
        // 'value.json-registry.schema-context'. A new option object is created on each call.
        return ConfigOptions.key(formatOptionPrefix(options, formatOption) + "schema-context")
                .stringType()
                .noDefaultValue();
    }

    /** The subject names of a key or value registry format: '[key|value].[format].subject-names'. */
    public static ConfigOption<List<String>> getSubjectNameOption(
            ParsedOptions options, ConfigOption<String> formatOption) {
        // As a list option, the value is split on ';', so 'a;b' under
        // 'key.avro-registry.subject-names' gives two subjects.
        return ConfigOptions.key(formatOptionPrefix(options, formatOption) + "subject-names")
                .stringType()
                .asList()
                .noDefaultValue();
    }

    /** The explicit subject names of a key or value format; empty when none are set. */
    public static List<String> getSubjectNames(ParsedOptions options, ConfigOption<String> formatOption) {
        // An unset option gives an empty list instead of null, so callers can simply test isEmpty.
        return options.getOptional(getSubjectNameOption(options, formatOption)).orElse(List.of());
    }

    /** A subject qualified by a schema context, in the registry's form ':.context:subject'. */
    public static String asQualifiedSubject(String context, String subject) {
        // A dot is added only when the context lacks one, so both ('ctx', 's') and ('.ctx', 's')
        // give ':.ctx:s'.
        return ":" + (context.startsWith(".") ? context : "." + context) + ":" + subject;
    }

    /** 'key.format' = 'avro-registry' gives 'key.avro-registry.'. */
    private static String formatOptionPrefix(ParsedOptions options, ConfigOption<String> formatOption) {
        // Keeps the key up to and including its first dot, so 'key.format' gives 'key.'. A key
        // without a dot gives an empty side, because indexOf returns -1 and substring(0, 0) is
        // empty.
        final String side = formatOption.key().substring(0, formatOption.key().indexOf('.') + 1);
        // Reads the format's current value, so the prefix follows whatever format the options hold
        // at call time.
        return side + options.get(formatOption) + ".";
    }

    /**
     * Private, because the class holds only constants and static helpers.
     */
    private ConfluentTableOptions() {}
}
