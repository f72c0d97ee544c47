/*
 * Holds the registry URL, schema ids, subject names, wire encoding and an optional schema context
 * that a registry format reads or writes with, and builds registry clients from the URL. The two
 * lists are copied into unmodifiable lists when the config is constructed, so the getters can hand
 * them out without letting callers change the config. Equality and the hash code cover all five
 * fields. The class is Serializable, and the Avro deserialization and serialization schemas take
 * it in their constructors.
 */
package io.confluent.flink.formats.registry;

import io.confluent.flink.formats.registry.RegistryFormatOptions.WireEncodingMode;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.LocalSchemaRegistry;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.flink.api.common.JobID;

/** Where a registry format finds its schemas, and which of them it uses. */
public class SchemaRegistryConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final List<Integer> schemaIds;
    private final List<String> subjectNames;
    private final WireEncodingMode wireEncoding;
    /**
     * May be null; equals compares it with Objects.equals, so two configs that both lack a context
     * are equal.
     */
    private final @Nullable String schemaContext;

    /**
     * @param schemaIds one schema id, or under the record name strategy one per subject name
     * @param subjectNames empty for the topic name strategy
     */
    public SchemaRegistryConfig(
            String url,
            List<Integer> schemaIds,
            List<String> subjectNames,
            WireEncodingMode wireEncoding,
            @Nullable String schemaContext) {
        this.url = url;
        // List.copyOf returns an unmodifiable copy and throws NullPointerException on a null list
        // or a null element, so later changes to the caller's list never reach the config.
        this.schemaIds = List.copyOf(schemaIds);
        this.subjectNames = List.copyOf(subjectNames);
        this.wireEncoding = wireEncoding;
        this.schemaContext = schemaContext;
    }

    public List<Integer> getSchemaIds() {
        return schemaIds;
    }

    public List<String> getSubjectNames() {
        return subjectNames;
    }

    public WireEncodingMode getWireEncoding() {
        return wireEncoding;
    }

    public @Nullable String getSchemaContext() {
        return schemaContext;
    }

    /** A client of the registry at the configured URL; the job id may be null. */
    public SchemaRegistryClient createClient(@Nullable JobID jobId) {
        // Builds the client from the stored URL with LocalSchemaRegistry.forUrl.
        return LocalSchemaRegistry.forUrl(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SchemaRegistryConfig that = (SchemaRegistryConfig) o;
        // Wire encoding is an enum, so an identity check is enough. List equality depends on
        // order, so ids [1, 2] and [2, 1] make different configs.
        return url.equals(that.url)
                && schemaIds.equals(that.schemaIds)
                && subjectNames.equals(that.subjectNames)
                && wireEncoding == that.wireEncoding
                && Objects.equals(schemaContext, that.schemaContext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, schemaIds, subjectNames, wireEncoding, schemaContext);
    }

    @Override
    public String toString() {
        return "SchemaRegistryConfig{url=" + url + ", schemaIds=" + schemaIds + ", subjectNames="
                + subjectNames + ", wireEncoding=" + wireEncoding + ", schemaContext=" + schemaContext + '}';
    }
}
