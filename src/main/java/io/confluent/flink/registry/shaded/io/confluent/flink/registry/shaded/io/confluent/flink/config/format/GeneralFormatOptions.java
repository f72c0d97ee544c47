/*
 * Defines one boolean format option, off by default, which the avro-registry factory accepts as an
 * optional option.
 */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.flink.config.format;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options that every registry format has. */
public final class GeneralFormatOptions {

    /**
     * Read as a boolean; when the option is unset, its value is false.
     */
    public static final ConfigOption<Boolean> USE_SCHEMA_REGISTRY_DESERIALIZER =
            ConfigOptions.key("use-schema-registry-deserializer")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription("Read with the schema registry's deserializer instead of Flink's reader.");

    private GeneralFormatOptions() {}
}
