/*
 * Tests the two derivations in ConfluentTableSchemas. deriveSchemaRegistryRequest turns table
 * options, columns and key columns into the per-subject schemas to register. deriveSchemaParts
 * works the other way: it turns stored columns, stored keys and the schemas found in the registry
 * back into columns, bucket and primary keys, constraint names and watermarks. Some of these calls
 * also rewrite the options they are given, so several tests check the resulting option map as well
 * as the returned parts.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaParts;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryEntry;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryRequest;
import io.confluent.flink.catalog.validation.table.TableTransforms.TypeWithDefaults;
import io.confluent.flink.catalog.validation.table.TableTransforms.WatermarkDef;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.RowType.RowField;
import org.apache.flink.table.types.logical.VarBinaryType;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.Test;

class ConfluentTableSchemasTest {

    private static final RowField ID = new RowField("id", new BigIntType());
    private static final RowField NAME = new RowField("name", new VarCharType(10));
    private static final RowField PRICE = new RowField("price", new DoubleType());

    /**
     * Passes null for the stored options, so every call takes the create path. The table name
     * "orders" is the base of the default subject names, orders-key and orders-value.
     */
    private static SchemaRegistryRequest request(Map<String, String> options, List<RowField> fields, List<String> keys) {
        return ConfluentTableSchemas.deriveSchemaRegistryRequest(
                "orders", null, ParsedOptions.of(options), fields, keys, new TableFeatureFlags());
    }

    /**
     * Varies only the options, stored columns, stored keys and registry entries. The other inputs
     * are an empty set, empty lists and a null constraint name, so each test isolates how registry
     * entries become columns.
     */
    private static SchemaParts parts(ParsedOptions options, List<RowField> stored, List<String> storedKeys,
            Map<ConfigOption<String>, List<SchemaRegistryEntry>> registry) {
        return ConfluentTableSchemas.deriveSchemaParts(options, stored, Set.of(), storedKeys, null, List.of(),
                List.of(), new ConfluentTableFormatParts(registry));
    }

    /**
     * The last flag marks an entry whose type is wrapped into a single column. In
     * registryEntriesBecomeColumns, a wrapped string value ends up as one column named val.
     */
    private static SchemaRegistryEntry entry(String name, LogicalType type, boolean wrap) {
        return SchemaRegistryEntry.of("avro-registry", name, new TypeWithDefaults(type, Map.of()), wrap);
    }

    private static RowType row(RowField... fields) {
        return new RowType(false, List.of(fields));
    }

    @Test
    void registryFormatsGiveDefaultSubjectsQualifiedByContext() {
        SchemaRegistryRequest request = request(Map.of("key.format", "avro-registry",
                "value.format", "avro-registry", "value.avro-registry.schema-context", ".prod"),
                List.of(ID, NAME, PRICE), List.of("id"));
        // The value subject gains the :.prod: qualifier from value.avro-registry.schema-context.
        // The key has no context option, so its subject stays unqualified as orders-key.
        assertThat(request.subjectToEntryRequests).containsOnlyKeys("orders-key", ":.prod:orders-value");
        // The key entry holds only the key column id, and the value entry holds the remaining
        // columns, name and price.
        assertThat(request.subjectToEntryRequests.get("orders-key").rowType).isEqualTo(row(ID));
        assertThat(request.subjectToEntryRequests.get("orders-key").associationType).isEqualTo("key");
        assertThat(request.subjectToEntryRequests.get(":.prod:orders-value").rowType).isEqualTo(row(NAME, PRICE));
        // Registry formats store no columns in the catalog and rewrite no keys, unlike the raw
        // formats tested below.
        assertThat(request.storedPhysicalFields).isEmpty();
        assertThat(request.keyRewrites).isEmpty();
    }

    @Test
    void explicitSubjectNamesGiveOneEntryPerRowColumnOnCreateOnly() {
        RowField a = new RowField("a", row(ID));
        RowField b = new RowField("b", row(NAME));
        Map<String, String> options = Map.of("value.format", "avro-registry", "value.avro-registry.subject-names", "sa;sb");
        SchemaRegistryRequest request = request(options, List.of(a, b), List.of());
        // With subject-names sa;sb, each ROW column maps in order to one subject, and the column
        // name becomes the record name. For example, column b becomes subject sb, with record name
        // b and b's inner fields as the row type.
        assertThat(request.subjectToEntryRequests).containsOnlyKeys("sa", "sb");
        assertThat(request.subjectToEntryRequests.get("sb").recordName).isEqualTo("b");
        assertThat(request.subjectToEntryRequests.get("sb").rowType).isEqualTo(row(NAME));

        // Passing the same options as both stored and new options makes this an alter, which
        // requests no subjects.
        SchemaRegistryRequest alter = ConfluentTableSchemas.deriveSchemaRegistryRequest("orders",
                ParsedOptions.of(options), ParsedOptions.of(options), List.of(a, b), List.of(), new TableFeatureFlags());
        assertThat(alter.subjectToEntryRequests).isEmpty();
        // A non-ROW column such as id cannot be mapped to a subject of its own, so the create
        // fails.
        assertThatThrownBy(() -> request(options, List.of(ID, b), List.of()))
                .hasMessageContaining("Columns must be of type ROW");
    }

    @Test
    void rawFormatsStoreKeyAndValAndRejectWhatRawCannotHold() {
        SchemaRegistryRequest request = request(Map.of("key.format", "raw", "value.format", "raw",
                "key.fields-prefix", "k_"), List.of(new RowField("k_id", new BigIntType()), NAME), List.of("k_id"));
        // Raw key and value columns are stored under the fixed names key and val, and they keep
        // their original types.
        assertThat(request.storedPhysicalFields).containsExactly(
                new RowField("key", new BigIntType()), new RowField("val", new VarCharType(10)));
        // The key column k_id loses its k_ prefix in the rewrite and becomes id.
        assertThat(request.keyRewrites).containsExactly(Map.entry("k_id", "id"));
        // Raw holds a single physical column per side, so two value columns fail, and the message
        // lists both columns with their types.
        assertThatThrownBy(() -> request(Map.of("value.format", "raw"), List.of(NAME, PRICE), List.of()))
                .isInstanceOf(ValidationException.class).hasMessageContaining("single physical column only, but got 2: [`name` VARCHAR(10), `price` DOUBLE]");
        // A ROW column is refused by raw even when it is the only column.
        assertThatThrownBy(() -> request(Map.of("value.format", "raw"),
                List.of(new RowField("r", row(ID))), List.of()))
                .isInstanceOf(ValidationException.class).hasMessageContaining("does not support column 'r'");
    }

    @Test
    void rejectsKeysOutOfOrderAndTablesWithoutValueColumns() {
        // The key column id comes second here, after name, which breaks the rule that key columns
        // lead the column list.
        assertThatThrownBy(() -> request(Map.of("key.format", "avro-registry", "value.format", "avro-registry"),
                List.of(NAME, ID, PRICE), List.of("id")))
                .hasMessageContaining("Key columns must appear at the beginning");
        // A table whose only column is its key leaves the value side empty, and it is rejected.
        assertThatThrownBy(() -> request(Map.of("key.format", "avro-registry"), List.of(ID), List.of("id")))
                .hasMessageContaining("at least contain one physical column that is not used as a key");
    }

    @Test
    void registryEntriesBecomeColumns() {
        ParsedOptions options = ParsedOptions.of(Map.of("key.format", "avro-registry", "value.format", "avro-registry"));
        SchemaParts parts = parts(options, List.of(), List.of(), Map.of(
                ConfluentTableOptions.KEY_FORMAT, List.of(entry("com.acme.Key", row(ID), false)),
                ConfluentTableOptions.VALUE_FORMAT, List.of(entry("string", new VarCharType(false, 5), true))));
        // The unwrapped key record contributes its field id directly, while the wrapped string
        // value becomes one column named val. The key field becomes a bucket key, not a primary
        // key.
        assertThat(parts.physicalFields).containsExactly(ID, new RowField("val", new VarCharType(false, 5)));
        assertThat(parts.bucketKeys).containsExactly("id");
        assertThat(parts.primaryKeys).isEmpty();

        ParsedOptions named = ParsedOptions.of(Map.of("value.format", "avro-registry",
                "value.avro-registry.subject-names", "s1;s2;s3"));
        SchemaParts byRecord = parts(named, List.of(), List.of(), Map.of(ConfluentTableOptions.VALUE_FORMAT, List.of(
                entry("a.Rec", row(ID), false), entry("b.Rec", row(NAME), false), entry("c.Other", row(PRICE), false))));
        // With three subject names, each record becomes its own column. a.Rec and b.Rec, which
        // share the simple name Rec, keep their full names, while c.Other shortens to Other.
        assertThat(byRecord.physicalFields).extracting(RowField::getName).containsExactly("a.Rec", "b.Rec", "Other");
        // Record columns come out nullable, even though row() builds a non-nullable type.
        assertThat(byRecord.physicalFields.get(0).getType().isNullable()).isTrue();
    }

    @Test
    void keysMergeWithValues() {
        Map<ConfigOption<String>, List<SchemaRegistryEntry>> inside = Map.of(
                ConfluentTableOptions.KEY_FORMAT, List.of(entry("Key", row(ID), false)),
                ConfluentTableOptions.VALUE_FORMAT, List.of(entry("Value", row(ID, NAME), false)));
        ParsedOptions options = ParsedOptions.of(Map.of("key.format", "avro-registry", "value.format", "avro-registry"));
        // The key record's id has the same name and type as the value's id, so the key and value
        // merge into the columns id and name, and the options gain value.fields-include=ALL.
        SchemaParts keyInValue = parts(options, List.of(), List.of(), inside);
        assertThat(keyInValue.physicalFields).containsExactly(ID, NAME);
        assertThat(keyInValue.bucketKeys).containsExactly("id");
        assertThat(options.toMap()).containsEntry("value.fields-include", "ALL");

        // Here the key's id is INT while the value's id is BIGINT, so the two cannot merge.
        Map<ConfigOption<String>, List<SchemaRegistryEntry>> clash = Map.of(
                ConfluentTableOptions.KEY_FORMAT, List.of(entry("Key", row(new RowField("id", new IntType())), false)),
                ConfluentTableOptions.VALUE_FORMAT, List.of(entry("Value", row(ID, new RowField("key_x", new IntType())), false)));
        ParsedOptions prefixed = ParsedOptions.of(Map.of("key.format", "avro-registry", "value.format", "avro-registry"));
        SchemaParts withPrefix = parts(prefixed, List.of(), List.of(), clash);
        // The clash yields key__id ahead of the value fields id and key_x. The chosen prefix is
        // written to key.fields-prefix, and value.fields-include stays unset.
        assertThat(withPrefix.physicalFields).extracting(RowField::getName).containsExactly("key__id", "id", "key_x");
        assertThat(withPrefix.bucketKeys).containsExactly("key__id");
        assertThat(prefixed.toMap()).containsEntry("key.fields-prefix", "key__").doesNotContainKey("value.fields-include");
    }

    @Test
    void unknownSchemasFallBackToRawAndUpsertGetsPrimaryKey() {
        ParsedOptions options = ParsedOptions.of(Map.of("key.format", "json", "value.format", "json",
                "value.json.ignore-parse-errors", "true", "changelog.mode", "upsert"));
        // With no registry entries for json, both sides fall back to raw bytes of unbounded
        // length, and json-only options such as ignore-parse-errors are removed.
        SchemaParts parts = ConfluentTableSchemas.deriveSchemaParts(options, List.of(), Set.of("ts"), List.of(), null,
                List.of(), List.of(new WatermarkDef("ts", "ts"), new WatermarkDef("gone", "gone"),
                        new WatermarkDef("$rowtime", "SOURCE_WATERMARK()")), new ConfluentTableFormatParts(Map.of()));
        assertThat(parts.physicalFields).containsExactly(
                new RowField("key", new VarBinaryType(false, Integer.MAX_VALUE)),
                new RowField("val", new VarBinaryType(false, Integer.MAX_VALUE)));
        assertThat(options.toMap()).containsEntry("key.format", "raw").containsEntry("value.format", "raw")
                .doesNotContainKey("value.json.ignore-parse-errors");
        // In upsert mode, the raw key column becomes the primary key, named PRIMARY because no
        // constraint name was passed.
        assertThat(parts.primaryKeys).containsExactly("key");
        assertThat(parts.constraintName).isEqualTo("PRIMARY");
        // The watermark on gone is dropped. The watermark on ts, a name in the set passed above,
        // survives, as does $rowtime with SOURCE_WATERMARK().
        assertThat(parts.watermarks).extracting(w -> w.attribute).containsExactly("ts", "$rowtime");

        ParsedOptions stored = ParsedOptions.of(Map.of("key.format", "json", "value.format", "json", "changelog.mode", "upsert"));
        SchemaParts fromStored = ConfluentTableSchemas.deriveSchemaParts(stored, List.of(ID, NAME), Set.of(),
                List.of("id"), "pk_orders", List.of("id"), List.of(), new ConfluentTableFormatParts(Map.of()));
        // The stored columns are kept, the primary-key column id is made non-nullable, and the
        // stored constraint name pk_orders is reused.
        assertThat(fromStored.physicalFields).containsExactly(new RowField("id", new BigIntType(false)), NAME);
        assertThat(fromStored.constraintName).isEqualTo("pk_orders");
    }

    @Test
    void integrityErrors() {
        // Empty options, no columns and no entries leave nothing to build, which raises an
        // IllegalStateException rather than a ValidationException.
        assertThatThrownBy(() -> parts(ParsedOptions.empty(), List.of(), List.of(), Map.of()))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("Invalid empty physical fields");
        ParsedOptions named = ParsedOptions.of(Map.of("value.format", "avro-registry",
                "value.avro-registry.subject-names", "s1;s2"));
        // Two entries with the same record name a.Rec would produce duplicate columns, so the call
        // fails.
        assertThatThrownBy(() -> parts(named, List.of(), List.of(), Map.of(ConfluentTableOptions.VALUE_FORMAT,
                List.of(entry("a.Rec", row(ID), false), entry("a.Rec", row(NAME), false)))))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("Duplicates found");
    }
}
