/*
 * Serializes Flink RowData into registry-framed Avro bytes. open fetches each configured schema id
 * with a short-lived registry client and builds, for each schema, a converter, a
 * GenericDatumWriter and a SchemaRegistryCoder, kept in three lists that share one index;
 * serialize relies on open having run first. With the topic-name strategy only the first schema id
 * is used, and the whole row is converted. With the record-name strategy each top-level field is a
 * nested row with its own schema, and the first non-null field chooses which schema encodes the
 * message. Each call resets one shared buffer and writes the coder's header followed by the Avro
 * body.
 */
package io.confluent.flink.formats.registry.avro;

import io.confluent.flink.formats.registry.SchemaRegistryCoder;
import io.confluent.flink.formats.registry.SchemaRegistryConfig;
import io.confluent.flink.formats.registry.avro.converters.RowDataToAvroConverters;
import io.confluent.flink.formats.registry.avro.converters.RowDataToAvroConverters.RowDataToAvroConverter;
import io.confluent.flink.formats.registry.utils.FormatExceptionUtils;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.flink.formats.converters.avro.AvroToFlinkSchemaConverter;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericData;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericDatumWriter;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.io.BinaryEncoder;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.io.EncoderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.flink.annotation.Confluent;
import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.InvalidSchemaRegistryInputException;

/** Serializer for an Avro SchemaRegistry. */
@Confluent
public class AvroRegistrySerializationSchema implements SerializationSchema<RowData> {

    private static final long serialVersionUID = 1L;

    private final SchemaRegistryConfig schemaRegistryConfig;
    private final RowType rowType;

    /**
     * Chooses between one schema for the whole row and one schema per top-level row field.
     */
    private final boolean isRecordNameStrategy;

    // runtime state
    private transient List<RowDataToAvroConverters.RowDataToAvroConverter> runtimeConverters;
    /**
     * Position i in datumWriters, runtimeConverters and schemaCoders always refers to schema id i
     * and, under the record-name strategy, to row field i.
     */
    private transient List<GenericDatumWriter<Object>> datumWriters;
    /**
     * Reused by every call, so serialize is not reentrant; toByteArray hands each caller its own
     * copy.
     */
    private transient ByteArrayOutputStream arrayOutputStream;
    /**
     * directBinaryEncoder writes straight to the stream without its own buffer, and is bound once
     * to arrayOutputStream.
     */
    private transient BinaryEncoder encoder;
    private transient List<SchemaRegistryCoder> schemaCoders;

    public AvroRegistrySerializationSchema(
            SchemaRegistryConfig schemaRegistryConfig,
            RowType rowType,
            boolean isRecordNameStrategy) {
        this.schemaRegistryConfig = schemaRegistryConfig;
        this.rowType = rowType;
        this.isRecordNameStrategy = isRecordNameStrategy;
    }

    @Override
    public void open(InitializationContext context) throws Exception {
        // The client is needed only to fetch schemas and is closed when open returns; the job id,
        // if there is one, goes into client creation.
        try (SchemaRegistryClient client =
                schemaRegistryConfig.createClient(context.getJobID().orElse(null))) {
            final List<Integer> schemaIds = schemaRegistryConfig.getSchemaIds();

            if (isRecordNameStrategy) {
                openRecordNameStrategy(client, schemaIds, rowType);
            } else {
                // Only the first configured id is used here; an empty id list makes get(0) throw.
                openTopicNameStrategy(client, schemaIds.get(0), rowType);
            }

            // initialize some serialization state for a reusable record
            arrayOutputStream = new ByteArrayOutputStream();
            encoder = EncoderFactory.get().directBinaryEncoder(arrayOutputStream, null);
        }
    }

    private void openRecordNameStrategy(
            SchemaRegistryClient schemaRegistryClient, List<Integer> schemaIds, RowType rowType)
            throws RestClientException, IOException {
        // runtime converter
        runtimeConverters = new ArrayList<>();
        // cache avro schemas/coders/datum writers for each field of Rowtype
        schemaCoders = new ArrayList<>();
        datumWriters = new ArrayList<>();

        // Each schema id i is paired with row field i, and that field must be a ROW type for the
        // cast below to succeed.
        for (int i = 0; i < schemaIds.size(); ++i) {
            final int schemaId = schemaIds.get(i);
            final ParsedSchema parsedSchema =
                    FormatExceptionUtils.rethrowCategorizedExceptionOnConnectionError(
                            () -> schemaRegistryClient.getSchemaById(schemaId),
                            "Failed to retrieve table schema.");
            final Schema schema = (Schema) parsedSchema.rawSchema();
            // copy(false) makes the nested row type non-nullable, because serialize selects a
            // field only when it is non-null.
            runtimeConverters.add(
                    getRowDataToAvroConverter(schema, (RowType) rowType.getTypeAt(i).copy(false)));
            // GenericData uses the thread's context class loader for any class lookups it performs
            // while writing.
            datumWriters.add(
                    new GenericDatumWriter<>(
                            schema,
                            new GenericData(Thread.currentThread().getContextClassLoader())));
            // Each coder writes the header for its own schema id, so the output names the schema
            // that actually encoded the body.
            schemaCoders.add(new SchemaRegistryCoder(schemaId));
        }
    }

    private void openTopicNameStrategy(
            SchemaRegistryClient schemaRegistryClient, int schemaId, RowType rowType)
            throws RestClientException, IOException {
        final ParsedSchema parsedSchema =
                FormatExceptionUtils.rethrowCategorizedExceptionOnConnectionError(
                        () -> schemaRegistryClient.getSchemaById(schemaId),
                        "Failed to retrieve table schema.");
        final Schema schema = (Schema) parsedSchema.rawSchema();

        // runtime converter
        runtimeConverters = Collections.singletonList(getRowDataToAvroConverter(schema, rowType));
        // cache avro schema/coder/datum writer for RowType
        datumWriters =
                Collections.singletonList(
                        new GenericDatumWriter<>(
                                schema,
                                new GenericData(Thread.currentThread().getContextClassLoader())));
        schemaCoders = Collections.singletonList(new SchemaRegistryCoder(schemaId));
    }

    private RowDataToAvroConverter getRowDataToAvroConverter(Schema schema, RowType rowType) {
        // When the schema is represented in Flink as a row wrapping one field, only that field is
        // converted; otherwise the row maps field by field.
        if (AvroToFlinkSchemaConverter.shouldWrapWithSingleField(schema)) {
            return createSingleFieldConverter(schema, rowType);
        } else {
            return RowDataToAvroConverters.createConverter(rowType, schema);
        }
    }

    /**
     * Create a converter that converts only the first field of the Flink RowType, for schemas
     * wrapped in a single field.
     */
    private static RowDataToAvroConverter createSingleFieldConverter(
            Schema schema, RowType rowType) {
        // For an Avro string schema shown as ROW(value STRING), this converts just field 0; a null
        // field value is passed to the converter as null.
        final LogicalType singleFieldType = rowType.getTypeAt(0);
        final RowDataToAvroConverter converter =
                RowDataToAvroConverters.createConverter(singleFieldType, schema);
        final RowData.FieldGetter fieldGetter =
                RowData.createFieldGetter(singleFieldType, 0); // single field
        return object -> {
            final RowData row = (RowData) object;
            return converter.convert(fieldGetter.getFieldOrNull(row));
        };
    }

    @Override
    public byte[] serialize(RowData row) {
        try {
            // convert to record
            if (row == null) {
                return null;
            }

            // Under the topic-name strategy this is always 0, which selects the single converter,
            // writer and coder.
            final int fieldIndexForSubjectName = getFieldIndexForSubjectNameField(row);
            // Example: row (null, ROW(a, b), null) gives index 1, so the nested two-field row at
            // position 1 is converted and written with schema id 1.
            final RowData convertedRow =
                    isRecordNameStrategy
                            ? row.getRow(
                                    fieldIndexForSubjectName,
                                    ((RowType) rowType.getTypeAt(fieldIndexForSubjectName))
                                            .getFieldCount())
                            : row;
            Object record = runtimeConverters.get(fieldIndexForSubjectName).convert(convertedRow);

            // write
            arrayOutputStream.reset();

            // The registry header must precede the Avro body; the reset above keeps bytes from the
            // previous call out of this output.
            schemaCoders.get(fieldIndexForSubjectName).writeSchema(arrayOutputStream);
            datumWriters.get(fieldIndexForSubjectName).write(record, encoder);
            // Flushed before toByteArray so that every encoded byte is in the buffer.
            encoder.flush();

            return arrayOutputStream.toByteArray();
        } catch (Exception e) {
            // All failures, including the all-null-row error from
            // getFieldIndexForSubjectNameField, are replaced by this message without a cause.
            throw new InvalidSchemaRegistryInputException("Cannot write AVRO record.");
        }
    }

    private int getFieldIndexForSubjectNameField(RowData row) {
        if (isRecordNameStrategy) {
            int fieldIndex = 0;
            int arity = row.getArity();
            // Finds the first non-null field; for arity 3 with fields null, null, X the result is
            // 2.
            while (fieldIndex < arity && row.isNullAt(fieldIndex)) {
                fieldIndex++;
            }
            // An all-null row, or a row with no fields, leaves fieldIndex equal to arity and is
            // rejected.
            if (fieldIndex == arity) {
                throw new InvalidSchemaRegistryInputException(
                        "Could not serialize row <redacted>.");
            }
            return fieldIndex;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AvroRegistrySerializationSchema that = (AvroRegistrySerializationSchema) o;
        // Compares only schemaRegistryConfig and rowType, the same two fields that hashCode
        // combines, so equal objects hash alike.
        return Objects.equals(schemaRegistryConfig, that.schemaRegistryConfig)
                && Objects.equals(rowType, that.rowType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaRegistryConfig, rowType);
    }
}
