/*
 * Stand-in for the schema registry's Avro deserializer (not served): reads the registry header,
 * looks the writer schema up by its id (or by a fixed id for messages without header) and decodes
 * the Avro payload into the reader schema.
 */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.serializers;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericContainer;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericDatumReader;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.io.BinaryDecoder;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.io.DecoderFactory;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.function.Function;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.errors.SerializationException;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.header.Headers;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.serialization.Deserializer;

/** Reads registry-framed Avro messages. */
public class KafkaAvroDeserializer implements Deserializer<Object> {

    /** Fails a read that leaves bytes after the record. */
    public static final String FAIL_ON_TRAILING_DATA = "avro.fail.on.trailing.data";
    /** Reads messages without header, written with the schema of this id. */
    public static final String USE_SCHEMA_ID = "use.schema.id";

    private final SchemaRegistryClient client;
    private boolean failOnTrailingData;
    private Integer fixedSchemaId;

    public KafkaAvroDeserializer(SchemaRegistryClient client) {
        this.client = client;
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        failOnTrailingData = Boolean.parseBoolean(String.valueOf(configs.get(FAIL_ON_TRAILING_DATA)));
        final Object schemaId = configs.get(USE_SCHEMA_ID);
        fixedSchemaId = schemaId == null ? null : Integer.valueOf(schemaId.toString());
    }

    @Override
    public Object deserialize(String topic, byte[] data) {
        // Null data is not checked here: ByteBuffer.wrap(null) fails and the catch below turns
        // that into a SerializationException, unlike the library deserializer, which returns null
        // for a null payload.
        return deserializeWithSchema(topic, null, data, (Schema) null).getValue();
    }

    public GenericContainerWithVersion deserializeWithSchema(
            String topic, Headers headers, byte[] data, Schema readerSchema) {
        return deserializeWithSchema(
                topic, headers, data, writer -> readerSchema == null ? writer : new AvroSchema(readerSchema));
    }

    public GenericContainerWithVersion deserializeWithSchema(
            String topic, Headers headers, byte[] data, Function<ParsedSchema, ParsedSchema> readerSchemaFor) {
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            final int schemaId;
            if (fixedSchemaId != null) {
                schemaId = fixedSchemaId;
            } else {
                if (buffer.get() != 0) {
                    throw new SerializationException("Unknown magic byte!");
                }
                schemaId = buffer.getInt();
            }
            final ParsedSchema writer = client.getSchemaById(schemaId);
            final Schema writerSchema = (Schema) writer.rawSchema();
            final Schema readerSchema = (Schema) readerSchemaFor.apply(writer).rawSchema();
            final BinaryDecoder decoder = DecoderFactory.get()
                    .binaryDecoder(data, buffer.position(), buffer.remaining(), null);
            final Object value = new GenericDatumReader<>(writerSchema, readerSchema).read(null, decoder);
            if (failOnTrailingData && !decoder.isEnd()) {
                throw new SerializationException("Trailing data after the Avro record of schema " + schemaId);
            }
            final GenericContainer container = readerSchema.getType() == Schema.Type.RECORD
                    ? (GenericContainer) value
                    : new NonRecordContainer(readerSchema, value);
            return new GenericContainerWithVersion(container, writer);
        } catch (SerializationException e) {
            throw e;
        } catch (Exception e) {
            throw new SerializationException("Error deserializing Avro message", e);
        }
    }
}
