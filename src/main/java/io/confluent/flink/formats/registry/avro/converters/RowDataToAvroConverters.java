package io.confluent.flink.formats.registry.avro.converters;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;

import java.io.Serializable;

import org.apache.flink.table.types.logical.LogicalType;

/** Converters of Flink's internal data into Avro data of a given schema. */
public final class RowDataToAvroConverters {

    /** Converts one Flink value into its Avro form. */
    @FunctionalInterface
    public interface RowDataToAvroConverter extends Serializable {
        Object convert(Object object);
    }

    /** A converter of values of the type into the schema, handed on to Flink's Avro converters. */
    public static RowDataToAvroConverter createConverter(LogicalType type, Schema schema) {
        final io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.flink
                        .formats.avro.RowDataToAvroConverters.RowDataToAvroConverter
                converter =
                        io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache
                                .flink.formats.avro.RowDataToAvroConverters.createConverter(type);
        return object -> converter.convert(schema, object);
    }

    private RowDataToAvroConverters() {}
}
