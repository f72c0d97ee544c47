/*
 * Turns the bytes of a Kafka key or value into RowData by one of two paths. The registry path
 * reads the schema named by the message prefix, through either the subclass's registry
 * deserializer or SchemaRegistryCoder plus readStrict. The registry-less path reads with the first
 * context through readLenient or readLenientWithSRDeserializer. deserialize hands non-null input
 * to read, which first tries the path given by currentReadingMode and tries the other path only
 * when the wire encoding is AUTOMATIC. Each successful attempt stores its mode, so the next
 * message starts with the path that last worked. Under record name strategy the decoded row is
 * placed in one slot of a wider GenericRowData, chosen by matching the schema name against
 * recordNames.
 */
package io.confluent.flink.formats.registry;

import io.confluent.flink.formats.registry.utils.MutableByteArrayInputStream;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.flink.config.format.GeneralFormatOptions;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.flink.annotation.Confluent;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.header.Headers;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.api.TableRuntimeException;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.InvalidSchemaRegistryInputException;

/**
 * Base functionality for reading {@link RowData}.
 *
 * <p>This class supports reading schemas with and without Schema Registry.
 *
 * <p>This class supports using the Schema Registry deserializers or the Flink ones.
 *
 * <p>It also support reading schemas with and without a magic byte prefix. It supports
 * changing the reading mode dynamically and defaulting to try the most likely first.
 *
 * <p>This class also supports reading records using the name strategy. It adds a variable number of
 * slots in the row returned for each expected record name and puts the {@link RowData} in the
 * slot of the expected record.
 *
 * <p>The serialization formats implementations provide the specific deserialization logic by
 * implementing the abstract reading methods.
 */
@Confluent
public abstract class BaseDeserializer<CONTEXT> implements AutoCloseable {

    /**
     * Holds one context per expected record, in the same order as subjectNames and recordNames.
     * Without record name strategy only index 0 is ever read, both by readWithoutSR and by
     * getContextIndex.
     */
    protected final List<CONTEXT> deserializationContexts;
    protected final SchemaRegistryClient schemaRegistryClient;

    /**
     * Derived from subjectNames in the same order, so a position here is also a position in
     * deserializationContexts. An empty list means topic name strategy.
     */
    private final List<String> recordNames;
    private final SchemaRegistryConfig schemaRegistryConfig;

    protected final boolean isKey;
    private final boolean useSchemaRegistryDeserializer;

    protected final List<String> subjectNames;

    /**
     * Changes as messages are read, not only in the constructor. Because equals and hashCode
     * include it, their results can change after a read.
     */
    private ReadingMode currentReadingMode;

    private final DeserializationMetrics metrics;

    public BaseDeserializer(
            List<CONTEXT> deserializationContexts,
            SchemaRegistryConfig schemaRegistryConfig,
            SchemaRegistryClient schemaRegistryClient,
            MetricGroup parentMetricGroup,
            boolean isKey,
            ReadableConfig formatOptions) {
        this.deserializationContexts = deserializationContexts;
        this.schemaRegistryConfig = schemaRegistryConfig;
        this.schemaRegistryClient = schemaRegistryClient;
        this.subjectNames = schemaRegistryConfig.getSubjectNames();
        this.recordNames =
                subjectNames.stream()
                        .map(BaseDeserializer::extractRecordName)
                        .collect(Collectors.toList());
        // AUTOMATIC starts by guessing PREFIXED, so the first message is tried with Schema
        // Registry before the registry-less path.
        switch (schemaRegistryConfig.getWireEncoding()) {
            case AUTOMATIC:
            case PREFIXED:
                this.currentReadingMode = ReadingMode.PREFIXED;
                break;
            case UNPREFIXED:
                this.currentReadingMode = ReadingMode.UNPREFIXED;
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown wire encoding mode: " + schemaRegistryConfig.getWireEncoding());
        }

        this.metrics = new DeserializationMetrics(parentMetricGroup);
        this.isKey = isKey;
        // Selects, for both paths, between the subclass's *WithSRDeserializer methods and the
        // Flink-side readStrict/readLenient methods.
        this.useSchemaRegistryDeserializer =
                formatOptions.get(GeneralFormatOptions.USE_SCHEMA_REGISTRY_DESERIALIZER);
    }

    protected abstract RowData readStrict(
            ParsedSchema parsedSchema, CONTEXT deserializationContext, MutableByteArrayInputStream in)
            throws IOException;

    protected abstract RowDataWithContextIndex readStrictWithSRDeserializer(
            String topic, Headers headers, byte[] message);
    protected abstract RowData readLenientWithSRDeserializer(
            CONTEXT deserializationContext,
            String topic,
            byte[] message);

    protected abstract RowData readLenient(
            CONTEXT deserializationContext, MutableByteArrayInputStream in) throws IOException;

    protected abstract String getFormatName();

    protected final SchemaRegistryClient getSchemaRegistryClient() {
        return this.schemaRegistryClient;
    }

    /**
     * A null key or value returns null before read runs, so it neither changes the reading mode
     * nor counts in the metrics.
     */
    public final RowData deserialize(String topic, Headers headers, byte[] message) {
        if (message == null) {
            return null;
        }
        return read(topic, headers, message);
    }

    protected final boolean isRecordNameStrategy() {
        return !recordNames.isEmpty();
    }

    /**
     * Strips a trailing "-key" or "-value", then keeps the text after the last dash. For example,
     * "orders-com.acme.Order-value" gives "com.acme.Order", and "a-b-c-key" gives "c". A subject
     * with no dash after stripping is returned whole.
     */
    private static String extractRecordName(final String subjectName) {
        final int lastIndex;
        if (subjectName.endsWith("-key")) {
            lastIndex = subjectName.length() - "-key".length();
        } else if (subjectName.endsWith("-value")) {
            lastIndex = subjectName.length() - "-value".length();
        } else {
            lastIndex = subjectName.length();
        }
        final String subjectNameWithoutSuffix = subjectName.substring(0, lastIndex);
        final int dashIndex = subjectNameWithoutSuffix.lastIndexOf('-');
        if (dashIndex >= 0) {
            return subjectNameWithoutSuffix.substring(dashIndex + 1);
        }
        return subjectNameWithoutSuffix;
    }

    protected DeserializationMetrics getMetrics() {
        return metrics;
    }

    /**
     * Closes the registry client that was passed to the constructor.
     */
    @Override
    public void close() throws Exception {
        schemaRegistryClient.close();
    }

    /**
     * schemaRegistryConfig is compared by reference, while hashCode hashes it by value. isKey,
     * useSchemaRegistryDeserializer and metrics are left out of the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BaseDeserializer<?> that = (BaseDeserializer<?>) o;
        return Objects.equals(this.deserializationContexts, that.deserializationContexts)
                && this.schemaRegistryConfig == that.schemaRegistryConfig
                && Objects.equals(this.schemaRegistryClient, that.schemaRegistryClient)
                && Objects.equals(this.recordNames, that.recordNames)
                && this.currentReadingMode == that.currentReadingMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                deserializationContexts,
                schemaRegistryConfig,
                schemaRegistryClient,
                recordNames,
                currentReadingMode);
    }

    @Override
    public String toString() {
        return "BaseDeserializer{"
                + "deserializationContexts="
                + deserializationContexts
                + ", schemaRegistryConfig="
                + schemaRegistryConfig
                + ", schemaRegistryClient="
                + schemaRegistryClient
                + ", recordNames="
                + recordNames
                + ", currentReadingMode="
                + currentReadingMode
                + '}';
    }

    /**
     * Tries to read message with the current known reading mode and reverts to the alternative on
     * failure.
     */
    private RowData read(String topic, Headers headers, byte[] message) {
        // Collects every failed attempt so each one can be attached to the final exception.
        final List<Exception> exceptions = new ArrayList<>();
        switch (currentReadingMode) {
            case PREFIXED:
                try {
                    return tryReadWithSR(topic, headers, message);
                } catch (Exception e) {
                    exceptions.add(e);
                    // Only AUTOMATIC allows a fallback. With PREFIXED or UNPREFIXED configured,
                    // one failure goes straight to the thrown exception. If the fallback succeeds,
                    // tryReadWithoutSR switches the mode to UNPREFIXED.
                    if (schemaRegistryConfig.getWireEncoding()
                            == RegistryFormatOptions.WireEncodingMode.AUTOMATIC) {
                        try {
                            return tryReadWithoutSR(topic, message);
                        } catch (Exception e2) {
                            exceptions.add(e2);
                        }
                    }
                    // Leaves the switch instead of falling into the UNPREFIXED case, so each path
                    // is tried at most once per message.
                    break;
                }
            case UNPREFIXED:
                try {
                    return tryReadWithoutSR(topic, message);
                } catch (Exception e) {
                    exceptions.add(e);
                    if (schemaRegistryConfig.getWireEncoding()
                            == RegistryFormatOptions.WireEncodingMode.AUTOMATIC) {
                        // Only retry with Schema Registry if the message starts with the magic byte 0
                        if (message.length > 0 && message[0] == 0) {
                            // For example, under AUTOMATIC a message starting with byte 0x7B that
                            // fails lenient reading is never retried with Schema Registry, and it
                            // records a single suppressed exception.
                            try {
                                return tryReadWithSR(topic, headers, message);
                            } catch (Exception e2) {
                                exceptions.add(e2);
                            }
                        }
                    }
                    break;
                }
            default:
                // Unreachable
        }
        // The message names only the format. The cause from each path tried is in the suppressed
        // exceptions, one or two of them.
        final InvalidSchemaRegistryInputException exception =
                new InvalidSchemaRegistryInputException(
                        String.format("Failed to deserialize %s record.", getFormatName()));
        for (Exception e : exceptions) {
            exception.addSuppressed(e);
        }
        throw exception;
    }

    /**
     * The mode is updated only after a successful read, so a throwing attempt leaves
     * currentReadingMode unchanged.
     */
    private RowData tryReadWithoutSR(String topic, byte[] message) throws IOException {
        final RowData rowData = readWithoutSR(topic, message);
        currentReadingMode = ReadingMode.UNPREFIXED;
        return rowData;
    }

    /**
     * Same rule as tryReadWithoutSR: the mode becomes PREFIXED only once readWithSR returns.
     */
    private RowData tryReadWithSR(String topic, Headers headers, byte[] message) throws IOException {
        final RowData rowData = readWithSR(topic, headers, message);
        currentReadingMode = ReadingMode.PREFIXED;
        return rowData;
    }

    private enum ReadingMode {
        PREFIXED,
        UNPREFIXED,
    }

    /**
     * Reads confluent schema-registry prefixed record.
     */
    private RowData readWithSR(String topic, Headers headers, byte[] message) throws IOException {
        // Both branches return the decoded row together with the index of the context used. That
        // index decides the slot under record name strategy.
        RowDataWithContextIndex dataWithIndex = useSchemaRegistryDeserializer ?
            readStrictWithSRDeserializer(topic, headers, message) :
            readWithFlinkSRDeserializer(message);
        // Counted only after decoding succeeds, so failed attempts are never recorded as registry
        // reads.
        metrics.deserializationWithSchemaRegistry();
        if (!isRecordNameStrategy()) {
            return dataWithIndex.getRowData();
        } else {
            // Width equals the number of contexts, and only the matched slot is set, so the other
            // slots stay null. For example, with 3 contexts and index 1 the result is (null, row,
            // null).
            final GenericRowData result = new GenericRowData(deserializationContexts.size());
            result.setField(dataWithIndex.getContextIndex(), dataWithIndex.getRowData());
            return result;
        }
    }
    private RowDataWithContextIndex readWithFlinkSRDeserializer(byte[] message) throws IOException {
        // The same stream is passed on to readStrict, so reading continues from wherever
        // readSchema left the position.
        try (MutableByteArrayInputStream stream = new MutableByteArrayInputStream()) {
            stream.setBuffer(message);
            final ParsedSchema parsedSchema = SchemaRegistryCoder.readSchema(
                stream,
                getSchemaRegistryClient(),
                schemaRegistryConfig.getSchemaContext());
            int contextIndex = getContextIndex(parsedSchema);
            final CONTEXT context = deserializationContexts.get(contextIndex);
            return new RowDataWithContextIndex(
                readStrict(parsedSchema, context, stream), contextIndex);
        }
    }

    /**
     * Requires an exact match of the schema name with a derived record name. An unmatched name
     * throws TableException, which read catches and adds as a suppressed cause.
     */
    protected int getContextIndex(ParsedSchema parsedSchema) {
        if (isRecordNameStrategy()) {
            final String recordNameFromSchema = parsedSchema.name();
            final int index = recordNames.indexOf(recordNameFromSchema);
            if (index >= 0) {
                return index;
            }
            throw new TableException(
                String.format(
                    "Could not convert %s record to an internal representation, "
                        + "record name '%s' was not found.",
                    getFormatName(), recordNameFromSchema));
        } else {
            return 0;
        }
    }

    /**
     * Reads registry-less record.
     */
    private RowData readWithoutSR(String topic, byte[] message) throws IOException {
        // Under record name strategy this path always throws. So under AUTOMATIC the registry-less
        // fallback only adds this error to the suppressed list.
        if (isRecordNameStrategy()) {
            throw new TableRuntimeException(
                    "Record name strategy without Schema Registry is not supported.");
        }
        final CONTEXT deserializationContext = deserializationContexts.get(0);
        if (useSchemaRegistryDeserializer) {
            final RowData rowData = readLenientWithSRDeserializer(deserializationContext, topic, message);
            metrics.deserializationWithoutSchemaRegistry();
            return rowData;
        } else {
            try (MutableByteArrayInputStream stream = new MutableByteArrayInputStream()) {
                stream.setBuffer(message);
                final RowData rowData = readLenient(deserializationContext, stream);
                metrics.deserializationWithoutSchemaRegistry();
                return rowData;
            }
        }
    }
}
