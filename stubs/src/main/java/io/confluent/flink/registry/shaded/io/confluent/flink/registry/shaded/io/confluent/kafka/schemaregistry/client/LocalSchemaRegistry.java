/*
 * Stand-in for the schema registry service: registries kept inside the JVM, one per URL, each
 * giving ids to the schemas registered in it. Reached through SchemaRegistryClient.
 */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry behind one URL. */
public final class LocalSchemaRegistry implements SchemaRegistryClient {

    private static final Map<String, LocalSchemaRegistry> REGISTRIES = new ConcurrentHashMap<>();

    private final List<ParsedSchema> schemas = new ArrayList<>();

    private LocalSchemaRegistry() {}

    /** A client of the registry behind the URL; the registry is created on first use. */
    public static SchemaRegistryClient forUrl(String url) {
        return REGISTRIES.computeIfAbsent(url, u -> new LocalSchemaRegistry());
    }

    @Override
    public synchronized ParsedSchema getSchemaById(int id) throws RestClientException {
        if (id < 1 || id > schemas.size()) {
            throw new RestClientException("Schema " + id + " not found", 404);
        }
        return schemas.get(id - 1);
    }

    @Override
    public synchronized int register(String subject, ParsedSchema schema) {
        final int index = schemas.indexOf(schema);
        if (index >= 0) {
            return index + 1;
        }
        schemas.add(schema);
        return schemas.size();
    }
}
