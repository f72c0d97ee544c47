/*
 * Declares the options of the registry formats under relative keys, which a table writes under a
 * prefix, as in 'value.avro-registry.url'. It also gathers one format's options into a single
 * SchemaRegistryConfig.
 */
package io.confluent.flink.formats.registry;

import java.util.List;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;

/** Options of the schema registry formats. */
public class RegistryFormatOptions {

    public static final ConfigOption<String> URL =
            ConfigOptions.key("url").stringType().noDefaultValue()
                    .withDescription("URL of the schema registry.");

    /**
     * Parsed as a list of ints, such as '7', or '7;8' for two subject names, with ids matched to
     * subjects by position.
     */
    public static final ConfigOption<List<Integer>> SCHEMA_IDS =
            ConfigOptions.key("schema-ids").intType().asList().noDefaultValue()
                    .withDescription("Registered schema id, or one per subject name, in the same order.");

    /**
     * defaultValues() with no arguments makes the default an empty list, so reading this option
     * never yields null.
     */
    public static final ConfigOption<List<String>> SUBJECT_NAMES =
            ConfigOptions.key("subject-names").stringType().asList().defaultValues()
                    .withDescription("Subjects of the record name strategy, one per ROW column.");

    /**
     * AUTOMATIC is the default, and it covers messages both with and without the registry header.
     */
    public static final ConfigOption<WireEncodingMode> WIRE_ENCODING =
            ConfigOptions.key("wire-encoding").enumType(WireEncodingMode.class)
                    .defaultValue(WireEncodingMode.AUTOMATIC)
                    .withDescription("Whether messages carry the registry header.");

    public static final ConfigOption<String> SCHEMA_CONTEXT =
            ConfigOptions.key("schema-context").stringType().noDefaultValue()
                    .withDescription("Schema context of the subjects.");

    /** The registry configuration that the format's options describe. */
    public static SchemaRegistryConfig toSchemaRegistryConfig(ReadableConfig formatOptions) {
        // URL and SCHEMA_IDS have no default, so get yields null for them when unset, while a
        // missing schema context is passed as an explicit null.
        return new SchemaRegistryConfig(
                formatOptions.get(URL),
                formatOptions.get(SCHEMA_IDS),
                formatOptions.get(SUBJECT_NAMES),
                formatOptions.get(WIRE_ENCODING),
                formatOptions.getOptional(SCHEMA_CONTEXT).orElse(null));
    }

    /** How a message is framed: with the registry header, without it, or either. */
    public enum WireEncodingMode {
        AUTOMATIC,
        PREFIXED,
        UNPREFIXED
    }

    private RegistryFormatOptions() {}
}
