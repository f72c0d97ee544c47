/*
 * A Kafka record deserialization schema for Schema Registry backed formats that leaves the byte
 * decoding to a BaseDeserializer returned by the subclass. open merges the format options with the
 * job configuration and records whether keys or values are read. deserialize then picks
 * message.key() or message.value() and passes it with the topic and headers to that deserializer.
 * Contexts are built from the configured schema ids. Topic name strategy uses the first id with
 * the whole row type. Record name strategy pairs the i-th id with the i-th field type.
 */
package io.confluent.flink.formats.registry;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.flink.annotation.Confluent;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.kafka.source.reader.deserializer.KafkaRecordDeserializationSchema;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base deserialization schema for reading records of a Schema Registry backed format.
 *
 * <p>It uses {@link SchemaRegistryConfig} to configure itself.
 *
 * <p>It supports name strategy.
 */
@Confluent
public abstract class BaseRegistryDeserializationSchema<CONTEXT>
        implements KafkaRecordDeserializationSchema<RowData> {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG =
            LoggerFactory.getLogger(BaseRegistryDeserializationSchema.class);

    private final SchemaRegistryConfig schemaRegistryConfig;
    private final RowType rowType;
    /**
     * May be null, and getProducedType returns it unchanged.
     */
    @Nullable private final TypeInformation<RowData> producedType;
    private final boolean isRecordNameStrategy;
    /**
     * Replaced in open by the merged configuration. Before open it holds only the options given to
     * the constructor.
     */
    protected ReadableConfig formatOptions;
    /**
     * Set only by open. Until then it keeps the default false, so values are read.
     */
    private boolean isKey;

    public BaseRegistryDeserializationSchema(
            SchemaRegistryConfig schemaRegistryConfig,
            RowType rowType,
            @Nullable TypeInformation<RowData> producedType,
            ReadableConfig formatOptions) {
        this.schemaRegistryConfig = Preconditions.checkNotNull(schemaRegistryConfig);
        this.rowType = Preconditions.checkNotNull(rowType);
        this.producedType = producedType;
        // Same test BaseDeserializer uses: a non-empty subject name list means record name
        // strategy.
        this.isRecordNameStrategy = !schemaRegistryConfig.getSubjectNames().isEmpty();
        this.formatOptions = formatOptions;
    }

    /**
     * Permits subclasses to return a deserialization context given a schema.
     *
     * @param schemaId id of the schema used for deserialization
     * @param schemaRegistryClient client to use for looking up the schema
     * @param rowType row type
     */
    protected abstract CONTEXT getDeserializationContext(
            int schemaId, SchemaRegistryClient schemaRegistryClient, RowType rowType)
            throws RestClientException, IOException;

    protected final List<CONTEXT> getDeserializationContexts(
            DeserializationSchema.InitializationContext context) throws RestClientException, IOException {
        // An absent job id is passed to createClient as null.
        final SchemaRegistryClient schemaRegistryClient =
                schemaRegistryConfig.createClient(context.getJobID().orElse(null));
        final List<Integer> schemaIds = schemaRegistryConfig.getSchemaIds();
        if (isRecordNameStrategy()) {
            return getContextsForRecordNameStrategy(schemaIds, schemaRegistryClient);
        } else {
            return getContextsForTopicNameStrategy(schemaIds, schemaRegistryClient);
        }
    }

    protected final List<CONTEXT> getContextsForTopicNameStrategy(
            List<Integer> schemaIds, SchemaRegistryClient schemaRegistryClient)
            throws RestClientException, IOException {
        // Only the first schema id is used, and it is paired with the full rowType. An empty id
        // list makes get(0) throw.
        return Collections.singletonList(
                getDeserializationContext(schemaIds.get(0), schemaRegistryClient, rowType));
    }

    protected final List<CONTEXT> getContextsForRecordNameStrategy(
            List<Integer> schemaIds, SchemaRegistryClient schemaRegistryClient)
            throws RestClientException, IOException {
        final List<CONTEXT> deserializationContexts = new ArrayList<>();
        // Position i links schema id i to field i of rowType, so each such field must be a ROW
        // type and the row must have at least as many fields as ids. For example, ids [11, 12]
        // pair 11 with field 0 and 12 with field 1.
        for (int i = 0; i < schemaIds.size(); i++) {
            final int schemaId = schemaIds.get(i);
            deserializationContexts.add(
                    getDeserializationContext(
                            schemaId, schemaRegistryClient, (RowType) rowType.getTypeAt(i)));
        }
        return deserializationContexts;
    }

    public final RowType getRowType() {
        return rowType;
    }

    public final boolean isRecordNameStrategy() {
        return isRecordNameStrategy;
    }

    @Override
    public void open(DeserializationSchema.InitializationContext context, boolean isKey) throws Exception {
        final Configuration merged = new Configuration();
        final Map<String, String> formatOptionsMap = formatOptions.toMap();

        // Only logs the keys that collide; the override itself happens through the order of the
        // addAll calls below.
        context.getJobConfiguration().toMap().forEach((k, v) -> {
            if (formatOptionsMap.containsKey(k)) {
                LOG.warn("Dynamic job option '{}'='{}' overwrites format option value '{}'='{}'",
                        k, v, k, formatOptionsMap.get(k));
            }
        });
        merged.addAll(
                Configuration.fromMap(formatOptionsMap));
        // Added after the format options, so a job value wins on the same key. For example, format
        // k=1 and job k=2 merge to k=2, with a warning.
        merged.addAll(context.getJobConfiguration());

        this.formatOptions = merged;
        this.isKey = isKey;
    }

    @Override
    public void open(DeserializationSchema.InitializationContext context) throws Exception {
        // The single-argument form always reads values.
        this.open(context, false);
    }

    @Override
    public final TypeInformation<RowData> getProducedType() {
        return producedType;
    }

    @Override
    public void deserialize(ConsumerRecord<byte[], byte[]> message, Collector<RowData> out)
            throws IOException {
        // A null row, returned for a null key or value, is dropped rather than collected.
        final RowData rowData = deserialize(message);
        if (rowData != null) {
            out.collect(rowData);
        }
    }

    public RowData deserialize(ConsumerRecord<byte[], byte[]> message) throws IOException {
        // Fetched on every record, so the subclass decides when the deserializer is created and
        // whether it is cached.
        final BaseDeserializer<?> deserializer = getDeserializer();
        if (isKey) {
            return deserializer.deserialize(message.topic(), message.headers(), message.key());
        } else {
            return deserializer.deserialize(message.topic(), message.headers(), message.value());
        }
    }

    protected abstract BaseDeserializer<?> getDeserializer();

    /**
     * Creates a new client on each call instead of reusing one.
     */
    protected final SchemaRegistryClient getSchemaRegistryClient(
            DeserializationSchema.InitializationContext context) {
        return schemaRegistryConfig.createClient(context.getJobID().orElse(null));
    }

    protected final SchemaRegistryConfig getSchemaRegistryConfig() {
        return schemaRegistryConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BaseRegistryDeserializationSchema<?> that =
                (BaseRegistryDeserializationSchema<?>) o;
        // formatOptions and isKey are left out, so schemas that differ only in options or in
        // key/value side compare equal.
        return this.isRecordNameStrategy == that.isRecordNameStrategy
                && Objects.equals(this.schemaRegistryConfig, that.schemaRegistryConfig)
                && Objects.equals(this.rowType, that.rowType)
                && Objects.equals(this.producedType, that.producedType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemaRegistryConfig, rowType, producedType, isRecordNameStrategy);
    }
}
