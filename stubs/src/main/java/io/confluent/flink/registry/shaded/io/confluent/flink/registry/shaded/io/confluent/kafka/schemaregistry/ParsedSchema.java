/* Stand-in for the schema registry client's parsed schema (the registry client is not served). */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry;

/** A schema as the registry holds it. */
public interface ParsedSchema {

    /** The schema in its own library's form, e.g. an Avro Schema. */
    Object rawSchema();

    String name();
}
