/*
 * Bundles what is needed to turn messages written under one registered Avro schema into Flink
 * rows: the schema id, the reader schema, an optional writer schema, a GenericDatumReader on the
 * reader schema and a converter into RowData. All of these are built once in the constructor and
 * reused for every message through the getters. When the reader schema is not a record, the
 * converter first wraps each decoded value in a one-field record before Flink's row converter sees
 * it.
 */
package io.confluent.flink.formats.registry.avro;

import io.confluent.flink.formats.registry.DeserializationContext;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericData;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericDatumReader;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericRecord;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.flink.formats.avro.AvroToRowDataConverters;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.flink.formats.avro.AvroToRowDataConverters.AvroToRowDataConverter;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.flink.formats.converters.avro.AvroToFlinkSchemaConverter;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.flink.table.types.logical.RowType;

/** What reading with one registered Avro schema needs: the schema, a reader and a row converter. */
public class AvroDeserializationContext implements DeserializationContext {

    private final int schemaId;
    private final Schema readerSchema;
    private final @Nullable Schema writerSchema;
    private final GenericDatumReader<GenericRecord> datumReader;
    private final AvroToRowDataConverter runtimeConverter;

    /**
     * @param writerSchema the schema messages were written with, when it is fixed; null when each
     *     message names its own
     */
    public AvroDeserializationContext(
            int schemaId, Schema readerSchema, @Nullable Schema writerSchema, RowType rowType) {
        this.schemaId = schemaId;
        this.readerSchema = readerSchema;
        this.writerSchema = writerSchema;
        // The single-schema GenericDatumReader constructor uses the reader schema as the writer
        // schema too.
        this.datumReader = new GenericDatumReader<>(readerSchema);
        final AvroToRowDataConverter rowConverter = AvroToRowDataConverters.createRowConverter(rowType);
        if (AvroToFlinkSchemaConverter.shouldWrapWithSingleField(readerSchema)) {
            // A value that is not a record becomes the single column of the row.
            final Schema wrapper = Schema.createRecord("Wrapper", null, "", false,
                    List.of(new Schema.Field(rowType.getFieldNames().get(0), readerSchema)));
            this.runtimeConverter = value -> {
                // A new record is made on each call, so no two conversions share a wrapper
                // instance.
                final GenericData.Record record = new GenericData.Record(wrapper);
                record.put(0, value);
                return rowConverter.convert(record);
            };
        } else {
            this.runtimeConverter = rowConverter;
        }
    }

    @Override
    public int getSchemaId() {
        return schemaId;
    }

    public Schema getReaderSchema() {
        return readerSchema;
    }

    public @Nullable Schema getWriterSchema() {
        return writerSchema;
    }

    public GenericDatumReader<GenericRecord> getDatumReader() {
        return datumReader;
    }

    public AvroToRowDataConverter getRuntimeConverter() {
        return runtimeConverter;
    }
}
