/*
 * Defines one boolean option of the Avro registry format, off by default, which the avro-registry
 * factory accepts as an optional option.
 */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.flink.config.format.registry;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options of the Avro registry format. */
public final class AvroFormatOptions {

    /**
     * When the option is unset, its value is false, so the container-file fallback stays enabled.
     */
    public static final ConfigOption<Boolean> DISABLE_AVRO_FILE_READER =
            ConfigOptions.key("disable-avro-file-reader")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription("Do not fall back to reading a message as an Avro container file.");

    private AvroFormatOptions() {}
}
