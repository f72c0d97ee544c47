/*
 * Turns Avro bytes into Flink RowData by two routes: direct decoding with a context's
 * GenericDatumReader, or decoding through a cached registry KafkaAvroDeserializer. The strict
 * paths pick the context whose schema matches the message's writer schema. The lenient paths
 * decode with one fixed context's reader schema and, unless the file-reader option disables it,
 * fall back to parsing the bytes as an Avro container file that holds one record. Every decoded
 * value passes through convertToRowData, which applies the chosen context's runtime converter.
 * close releases the deserializer cache and then the base class.
 */
package io.confluent.flink.formats.registry.avro;

import io.confluent.flink.formats.registry.BaseDeserializer;
import io.confluent.flink.formats.registry.RegistryDeserializerCache;
import io.confluent.flink.formats.registry.RowDataWithContextIndex;
import io.confluent.flink.formats.registry.SchemaRegistryConfig;
import io.confluent.flink.formats.registry.utils.FormatExceptionUtils;
import io.confluent.flink.formats.registry.utils.MutableByteArrayInputStream;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.flink.config.format.registry.AvroFormatOptions;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.serializers.GenericContainerWithVersion;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.serializers.KafkaAvroDeserializer;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.serializers.NonRecordContainer;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.file.DataFileStream;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericDatumReader;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericRecord;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.io.BinaryDecoder;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.io.Decoder;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.io.DecoderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.header.Headers;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.IOUtils;
import org.apache.flink.util.InvalidSchemaRegistryInputException;

/** Deserializes Avro messages in a Flink runtime compatible way. */
public class AvroRegistryDeserializer extends BaseDeserializer<AvroDeserializationContext> {

    /**
     * Shared message for read failures; these exceptions are created without a cause, so the
     * underlying Avro error is not attached.
     */
    private static final String CANNOT_READ_AVRO_RECORD = "Cannot read AVRO record.";

    /**
     * When true, the lenient paths skip the container-file fallback and fail on the first decoding
     * error.
     */
    private final boolean disableAvroFileReader;

    private final RegistryDeserializerCache<KafkaAvroDeserializer> deserializerCache;

    public AvroRegistryDeserializer(
            List<AvroDeserializationContext> contexts,
            SchemaRegistryConfig schemaRegistryConfig,
            SchemaRegistryClient schemaRegistryClient,
            MetricGroup parentMetricGroup,
            boolean isKey,
            ReadableConfig formatOptions) {
        super(
                contexts,
                schemaRegistryConfig,
                schemaRegistryClient,
                parentMetricGroup,
                isKey,
                formatOptions);
        this.disableAvroFileReader = formatOptions.get(AvroFormatOptions.DISABLE_AVRO_FILE_READER);
        // Each cached KafkaAvroDeserializer is built on the same registry client, and with
        // avro.fail.on.trailing.data set to true, bytes left after the record make registry-based
        // decoding fail instead of being ignored.
        this.deserializerCache =
                new RegistryDeserializerCache<>(
                        isKey,
                        subjectNames,
                        () -> new KafkaAvroDeserializer(schemaRegistryClient),
                        Map.of("avro.fail.on.trailing.data", "true"),
                        Collections.emptyMap());
    }

    /**
     * Casts the converter output to RowData inside the try, so a converter failure or a
     * non-RowData result both surface as InvalidSchemaRegistryInputException.
     */
    private RowData convertToRowData(
            Object avroRecord, AvroDeserializationContext deserializationContext) {
        try {
            return (RowData) deserializationContext.getRuntimeConverter().convert(avroRecord);
        } catch (Exception e) {
            throw new InvalidSchemaRegistryInputException(
                    "Could not convert AVRO record to an internal representation.", e);
        }
    }

    @Override
    protected RowData readStrict(
            ParsedSchema parsedSchema,
            AvroDeserializationContext context,
            MutableByteArrayInputStream mutableByteArrayInputStream) {

        // Prefers the writer schema fixed on the context; the schema fetched from the registry for
        // this message is used only when the context has none.
        final Schema writerSchema;
        // The caller has already read the 5-byte registry header (one magic byte plus a 4-byte
        // schema id), so decoding starts at the Avro payload on both branches.
        if (context.getWriterSchema() == null) {
            writerSchema = (Schema) parsedSchema.rawSchema();
        } else {
            writerSchema = context.getWriterSchema();
        }

        // Passing null as the reuse argument creates a new decoder for each message; unlike
        // readSchemalessMessage, no end-of-input check follows the read.
        final BinaryDecoder binaryDecoder =
                DecoderFactory.get().binaryDecoder(mutableByteArrayInputStream, null);
        final GenericDatumReader<GenericRecord> genericDatumReader = context.getDatumReader();
        // setSchema changes the writer schema of the reader that the context shares, so reads
        // through one context must not overlap; readSchemalessMessage later sets it to the reader
        // schema again.
        genericDatumReader.setSchema(writerSchema);
        final Object valueObject = readSafely(genericDatumReader, binaryDecoder);
        return convertToRowData(valueObject, context);
    }

    @Override
    protected RowDataWithContextIndex readStrictWithSRDeserializer(
            String topic, Headers headers, byte[] message) {
        // The read runs inside a supplier so that connection errors to the registry are rethrown
        // as categorized exceptions rather than plain read failures.
        final GenericContainerWithVersion containerWithVersion =
                FormatExceptionUtils.rethrowCategorizedExceptionOnConnectionErrorDuringDeserialization(
                        readStrictWithSrSupplier(topic, headers, message), CANNOT_READ_AVRO_RECORD);

        // Repeats the writer-schema-to-context lookup done in the resolution callback, this time
        // to pick the converter that matches the reader schema used for decoding.
        int index = getContextIndex(containerWithVersion.getSchema());
        final AvroDeserializationContext context = deserializationContexts.get(index);
        // Non-record values such as primitives come back wrapped in NonRecordContainer and must be
        // unwrapped before conversion.
        final Object rawValue = unpackAvroValue(containerWithVersion.getValue());

        return new RowDataWithContextIndex(convertToRowData(rawValue, context), index);
    }

    @Override
    protected RowData readLenientWithSRDeserializer(
            AvroDeserializationContext context, String topic, byte[] message) {
        // Registry-based decoding against the context's fixed schema id is tried first; any
        // failure leads to the container-file attempt, unless that fallback is disabled.
        try {
            final GenericContainerWithVersion containerWithVersion =
                    FormatExceptionUtils.rethrowCategorizedExceptionOnConnectionErrorDuringDeserialization(
                            readLenientWithSrSupplier(context, topic, message),
                            CANNOT_READ_AVRO_RECORD);
            return convertToRowData(
                    unpackAvroValue(containerWithVersion.getValue()),
                    context);
        } catch (Exception e1) {
            if (disableAvroFileReader) {
                throw e1;
            }
            // A fresh stream over the raw message is used because the registry path consumed the
            // byte array directly and left no stream to rewind.
            try (MutableByteArrayInputStream inputStream = new MutableByteArrayInputStream()) {
                inputStream.setBuffer(message);
                RowData data = readAvroFile(context, inputStream, context.getDatumReader());
                // Counted only when the file fallback succeeds, which shows how often messages
                // arrive as Avro files.
                getMetrics().deserializationWithAvroFile();
                return data;
            } catch (Exception e2) {
                e1.addSuppressed(e2);
            }
            // The original registry error is rethrown, with the file-reader failure attached as
            // suppressed, so the first cause stays primary.
            throw e1;
        }
    }

    @Override
    protected RowData readLenient(
            AvroDeserializationContext context, MutableByteArrayInputStream inputStream) {
        final GenericDatumReader<GenericRecord> genericDatumReader = context.getDatumReader();

        final List<Exception> suppressed = new ArrayList<>();

        try {
            return readSchemalessMessage(context, inputStream, genericDatumReader);
        } catch (Exception e) {
            suppressed.add(e);
        }

        // The stream is rewound with reset before the second attempt, because the schemaless
        // attempt has already consumed some of its bytes.
        if (!disableAvroFileReader) {
            try {
                inputStream.reset();
                final RowData result =
                        readAvroFile(context, inputStream, genericDatumReader);
                getMetrics().deserializationWithAvroFile();
                return result;
            } catch (Exception e) {
                suppressed.add(e);
            }
        }

        // The thrown exception has no cause; each failed attempt is attached as suppressed in the
        // order it was tried, schemaless first and then file.
        final InvalidSchemaRegistryInputException e =
                new InvalidSchemaRegistryInputException("Failed to deserialize AVRO record.");
        for (Exception exception : suppressed) {
            e.addSuppressed(exception);
        }
        throw e;
    }

    /**
     * Unpacks a {@link NonRecordContainer} until the given object is not a wrapped value anymore.
     */
    private static Object unpackAvroValue(Object o) {
        // Loops rather than unwrapping once, so a container nested inside another container is
        // also fully unwrapped.
        while (o instanceof NonRecordContainer) {
            o = ((NonRecordContainer) o).getValue();
        }
        return o;
    }

    /**
     * Decodes with the context's fixed schema id and reader schema, passing empty RecordHeaders
     * instead of any record headers.
     */
    private Supplier<GenericContainerWithVersion> readLenientWithSrSupplier(
            AvroDeserializationContext context, String topic, byte[] message) {
        return () ->
                deserializerCache
                        .getWithFixedSchemaId(context.getSchemaId(), topic)
                        .deserializeWithSchema(
                                topic,
                                new RecordHeaders(),
                                message,
                                context.getReaderSchema());
    }

    /**
     * The schema id comes from the record; the callback maps the writer schema to a context and
     * resolves it against that context's reader schema.
     */
    private Supplier<GenericContainerWithVersion> readStrictWithSrSupplier(
            String topic, Headers headers, byte[] message) {
        return () ->
                deserializerCache
                        .getWithRecordBasedSchemaId(topic)
                        .deserializeWithSchema(
                                topic,
                                headers,
                                message,
                                writerSchema -> {
                                    int index =
                                            getContextIndex(
                                                    writerSchema);
                                    return new AvroSchema(
                                            deserializationContexts
                                                    .get(index)
                                                    .getReaderSchema());
                                });
    }

    private RowData readSchemalessMessage(
            AvroDeserializationContext context,
            InputStream inputStream,
            GenericDatumReader<GenericRecord> genericDatumReader)
            throws IOException {
        // Unlike readStrict, decoding uses the reader schema for both writer and reader, so the
        // bytes must be exactly in that layout.
        final BinaryDecoder binaryDecoder = DecoderFactory.get().binaryDecoder(inputStream, null);
        genericDatumReader.setSchema(context.getReaderSchema());
        final Object record = readSafely(genericDatumReader, binaryDecoder);
        // A leftover byte means the schema did not match. For example, an int field holding 1
        // encodes as the single byte 0x02; read with a zero-field record schema, nothing is
        // consumed, isEnd is false, and the method throws.
        if (binaryDecoder.isEnd()) {
            return convertToRowData(record, context);
        }
        throw new InvalidSchemaRegistryInputException(
                "The provided schema does not match the schema of the record.");
    }

    private RowData readAvroFile(
            AvroDeserializationContext context,
            InputStream inputStream,
            GenericDatumReader<GenericRecord> genericDatumReader)
            throws IOException {
        // DataFileStream reads the file header on construction and decodes with the schema
        // embedded in the file, so a non-file payload fails here with an IOException.
        final DataFileStream<GenericRecord> reader =
                new DataFileStream<>(inputStream, genericDatumReader);
        // A file with a header but no records yields a null row, not an error.
        if (!reader.hasNext()) {
            return null;
        }

        final GenericRecord avroRecord;
        try {
            avroRecord = reader.next();
        } catch (Exception e) {
            throw new InvalidSchemaRegistryInputException(CANNOT_READ_AVRO_RECORD);
        }
        // The first record is converted before the check for a second one, so a multi-record file
        // is rejected only after that conversion has run.
        final RowData row = convertToRowData(avroRecord, context);
        if (reader.hasNext()) {
            throw new InvalidSchemaRegistryInputException(
                    "Avro file contains more than one record.");
        }
        return row;
    }

    private static Object readSafely(
            GenericDatumReader<GenericRecord> datumReader, Decoder decoder) {
        try {
            // Passing null as the reuse object makes the reader allocate a new datum each time, so
            // no state carries over between messages.
            return datumReader.read(null, decoder);
        } catch (Exception e) {
            throw new InvalidSchemaRegistryInputException(CANNOT_READ_AVRO_RECORD);
        }
    }

    @Override
    protected String getFormatName() {
        return "Avro";
    }

    @Override
    public void close() throws Exception {
        // closeAll closes the deserializer cache first and the base deserializer second.
        IOUtils.closeAll(deserializerCache, super::close);
    }
}
