package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.flink.formats.converters.avro;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;

/** How Avro schemas map onto Flink rows. */
public final class AvroToFlinkSchemaConverter {

    /** A schema that is not a record becomes the single column of a row. */
    public static boolean shouldWrapWithSingleField(Schema schema) {
        return schema.getType() != Schema.Type.RECORD;
    }

    private AvroToFlinkSchemaConverter() {}
}
