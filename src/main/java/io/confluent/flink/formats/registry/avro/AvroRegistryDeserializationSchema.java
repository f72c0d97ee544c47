/*
 * Reads Avro registry messages into rows on top of the base registry deserialization schema. For a
 * schema id, getDeserializationContext fetches the schema from the registry and wraps it in an
 * AvroDeserializationContext with no fixed writer schema. open then builds an
 * AvroRegistryDeserializer from the contexts, the config, a registry client, the metric group, the
 * key-or-value flag and the format options. getDeserializer hands out that deserializer, so open
 * must run before it.
 */
package io.confluent.flink.formats.registry.avro;

import io.confluent.flink.formats.registry.BaseDeserializer;
import io.confluent.flink.formats.registry.BaseRegistryDeserializationSchema;
import io.confluent.flink.formats.registry.SchemaRegistryConfig;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.flink.annotation.Confluent;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;

/** Reads the key or value of Kafka records in the Avro registry format into rows. */
@Confluent
public class AvroRegistryDeserializationSchema
        extends BaseRegistryDeserializationSchema<AvroDeserializationContext> {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized; it stays null until open builds it.
     */
    private transient AvroRegistryDeserializer deserializer;

    public AvroRegistryDeserializationSchema(
            SchemaRegistryConfig schemaRegistryConfig,
            RowType rowType,
            @Nullable TypeInformation<RowData> producedType,
            ReadableConfig formatOptions) {
        super(schemaRegistryConfig, rowType, producedType, formatOptions);
    }

    @Override
    protected AvroDeserializationContext getDeserializationContext(
            int schemaId, SchemaRegistryClient schemaRegistryClient, RowType rowType)
            throws RestClientException, IOException {
        // The cast expects the registry to hold an Avro schema under this id; a schema of any
        // other kind fails with ClassCastException.
        final Schema readerSchema = (Schema) schemaRegistryClient.getSchemaById(schemaId).rawSchema();
        return new AvroDeserializationContext(schemaId, readerSchema, null, rowType);
    }

    @Override
    public void open(DeserializationSchema.InitializationContext context, boolean isKey) throws Exception {
        // The base class is opened first, and only then are its contexts and client read for the
        // new deserializer.
        super.open(context, isKey);
        deserializer = new AvroRegistryDeserializer(
                getDeserializationContexts(context),
                getSchemaRegistryConfig(),
                getSchemaRegistryClient(context),
                context.getMetricGroup(),
                isKey,
                formatOptions);
    }

    @Override
    protected BaseDeserializer<?> getDeserializer() {
        return deserializer;
    }
}
