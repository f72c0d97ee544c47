package io.confluent.flink.formats.registry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.serialization.Deserializer;

/** The registry's deserializers of a format, created and configured on first use per topic. */
public class RegistryDeserializerCache<D extends Deserializer<?>> implements AutoCloseable {

    /** Configuration of a deserializer that reads messages without header, written with this id. */
    static final String USE_SCHEMA_ID = "use.schema.id";

    private final boolean isKey;
    private final List<String> subjectNames;
    private final Supplier<D> deserializerFactory;
    private final Map<String, ?> configs;
    private final Map<String, ?> recordNameStrategyConfigs;
    private final Map<String, D> deserializers = new HashMap<>();

    /**
     * @param configs configuration of every deserializer
     * @param recordNameStrategyConfigs further configuration when subject names are set
     */
    public RegistryDeserializerCache(
            boolean isKey,
            List<String> subjectNames,
            Supplier<D> deserializerFactory,
            Map<String, ?> configs,
            Map<String, ?> recordNameStrategyConfigs) {
        this.isKey = isKey;
        this.subjectNames = subjectNames;
        this.deserializerFactory = deserializerFactory;
        this.configs = configs;
        this.recordNameStrategyConfigs = recordNameStrategyConfigs;
    }

    /** A deserializer of messages without header, written with the schema of the given id. */
    public D getWithFixedSchemaId(int schemaId, String topic) {
        return get(topic + "/" + schemaId, Map.of(USE_SCHEMA_ID, schemaId));
    }

    /** A deserializer of messages that carry their schema id in the registry header. */
    public D getWithRecordBasedSchemaId(String topic) {
        return get(topic, Map.of());
    }

    private D get(String key, Map<String, ?> extraConfigs) {
        return deserializers.computeIfAbsent(key, k -> {
            final Map<String, Object> merged = new HashMap<>(configs);
            if (!subjectNames.isEmpty()) {
                merged.putAll(recordNameStrategyConfigs);
            }
            merged.putAll(extraConfigs);
            final D deserializer = deserializerFactory.get();
            deserializer.configure(merged, isKey);
            return deserializer;
        });
    }

    @Override
    public void close() {
        deserializers.values().forEach(Deserializer::close);
        deserializers.clear();
    }
}
