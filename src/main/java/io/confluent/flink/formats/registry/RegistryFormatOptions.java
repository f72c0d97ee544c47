package io.confluent.flink.formats.registry;

/** Options of the schema registry formats. */
public class RegistryFormatOptions {

    /** How a message is framed: with the registry header, without it, or either. */
    public enum WireEncodingMode {
        AUTOMATIC,
        PREFIXED,
        UNPREFIXED
    }

    private RegistryFormatOptions() {}
}
