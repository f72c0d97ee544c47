/* Stand-in for the schema registry serializers' result of a read (not served). */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.serializers;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericContainer;

/** A value that was read, with the registered schema it was written with. */
public class GenericContainerWithVersion {

    private final GenericContainer container;
    private final ParsedSchema schema;

    public GenericContainerWithVersion(GenericContainer container, ParsedSchema schema) {
        this.container = container;
        this.schema = schema;
    }

    public ParsedSchema getSchema() {
        return schema;
    }

    public GenericContainer getValue() {
        return container;
    }
}
