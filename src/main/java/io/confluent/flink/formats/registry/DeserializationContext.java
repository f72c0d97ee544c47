package io.confluent.flink.formats.registry;

/**
 * Deserialization context that knows the id of the schema it reads with.
 */
public interface DeserializationContext {
    /**
     * Registry id of the schema this context was created for.
     */
    int getSchemaId();
}
