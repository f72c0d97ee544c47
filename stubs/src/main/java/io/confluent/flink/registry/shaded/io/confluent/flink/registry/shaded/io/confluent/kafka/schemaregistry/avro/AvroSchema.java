/* Stand-in for the schema registry client's Avro schema (the registry client is not served). */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.avro;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;

import java.util.Objects;

/** An Avro schema held by the registry. */
public class AvroSchema implements ParsedSchema {

    private final Schema schema;

    public AvroSchema(Schema schema) {
        this.schema = Objects.requireNonNull(schema);
    }

    @Override
    public Schema rawSchema() {
        return schema;
    }

    @Override
    public String name() {
        return schema.getFullName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AvroSchema && schema.equals(((AvroSchema) o).schema);
    }

    @Override
    public int hashCode() {
        return schema.hashCode();
    }
}
