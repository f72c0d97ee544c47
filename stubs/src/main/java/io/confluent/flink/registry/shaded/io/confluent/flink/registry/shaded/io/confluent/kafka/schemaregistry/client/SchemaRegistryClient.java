/* Stand-in for the schema registry client (the registry client is not served). */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.Closeable;
import java.io.IOException;

/** Reads and registers schemas of one registry. */
public interface SchemaRegistryClient extends Closeable {

    ParsedSchema getSchemaById(int id) throws IOException, RestClientException;

    /** Registers a schema under a subject; a schema registered before keeps its id. */
    int register(String subject, ParsedSchema schema) throws IOException, RestClientException;

    @Override
    default void close() throws IOException {}
}
