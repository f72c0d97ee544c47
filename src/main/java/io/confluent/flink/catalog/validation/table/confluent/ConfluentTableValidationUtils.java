package io.confluent.flink.catalog.validation.table.confluent;

/** Shared parts of the validation of tables on the {@code confluent} connector. */
public final class ConfluentTableValidationUtils {

    /** The side of a Kafka record that a column set belongs to. */
    public enum KeyOrValue {
        KEY,
        VALUE
    }

    private ConfluentTableValidationUtils() {}
}
