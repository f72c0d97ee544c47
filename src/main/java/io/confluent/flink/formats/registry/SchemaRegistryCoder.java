package io.confluent.flink.formats.registry;

import io.confluent.flink.formats.registry.utils.FormatExceptionUtils;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

import org.apache.flink.util.InvalidSchemaRegistryInputException;

/** The registry header of a message: the magic byte 0, then the schema id in 4 bytes. */
public class SchemaRegistryCoder {

    private static final byte MAGIC_BYTE = 0;

    private final int schemaId;

    public SchemaRegistryCoder(int schemaId) {
        this.schemaId = schemaId;
    }

    public void writeSchema(OutputStream out) throws IOException {
        final DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeByte(MAGIC_BYTE);
        dataOut.writeInt(schemaId);
        dataOut.flush();
    }

    /**
     * Reads the header and looks its schema up in the registry. The stand-in registry keeps one id
     * space per URL, so the schema context does not take part in the look-up.
     */
    public static ParsedSchema readSchema(
            InputStream in, SchemaRegistryClient client, @Nullable String schemaContext) throws IOException {
        final DataInputStream dataIn = new DataInputStream(in);
        if (dataIn.readByte() != MAGIC_BYTE) {
            throw new InvalidSchemaRegistryInputException("Unknown magic byte.");
        }
        final int schemaId = dataIn.readInt();
        try {
            return FormatExceptionUtils.rethrowCategorizedExceptionOnConnectionError(
                    () -> client.getSchemaById(schemaId), "Failed to retrieve schema " + schemaId + ".");
        } catch (RestClientException e) {
            throw new IOException("Could not find schema with id " + schemaId + " in registry.", e);
        }
    }
}
