/*
 * Turns a Confluent table's parsed options and physical columns into a SchemaRegistryRequest. The
 * request lists the Schema Registry subjects to register and the row type for each, the columns
 * stored physically under raw formats, and how prefixed key column names map back to stored names.
 * derive is the only entry point: it splits the physical fields into key fields (DISTRIBUTED BY
 * columns with the key prefix stripped) and value fields. It then builds the subject entries for
 * the key and value sides separately through applySchemaContextAndSubjectNames, which picks
 * between one default subject and several explicitly named ones. On alter, the key prefix comes
 * from the old options and explicitly named subjects yield no entries. Checks made here throw
 * IllegalArgumentException.
 */
package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.format.PublicRawFormat;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryEntryRequest;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryRequest;
import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.FieldsInclude;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;

import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.KEY_FIELDS_PREFIX;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.KEY_FORMAT;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.SCHEMA_REGISTRY_FORMATS;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.VALUE_FIELDS_INCLUDE;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.VALUE_FORMAT;

/** Contains derivation logic to convert {@link ParsedOptions} from Confluent Tables into a {@link SchemaRegistryRequest}. */
public class ConfluentTableSchemaRegistryRequest {

    // --------------------------------------------------------------------------------------------
    // Schema Registry specific constants
    // --------------------------------------------------------------------------------------------

    public static final String SCHEMA_REGISTRY_KEY_SUBJECT_SUFFIX = "-key";

    public static final String SCHEMA_REGISTRY_VALUE_SUBJECT_SUFFIX = "-value";

    /**
     * Association types are attached only to single default-subject entries; entries built from
     * explicit subject names carry null instead.
     */
    public static final String SCHEMA_REGISTRY_KEY_ASSOCIATION_TYPE = "key";

    public static final String SCHEMA_REGISTRY_VALUE_ASSOCIATION_TYPE = "value";

    // --------------------------------------------------------------------------------------------
    // Schema Registry request
    // --------------------------------------------------------------------------------------------
    static SchemaRegistryRequest derive(
            String tableName,
            @Nullable ParsedOptions oldOptions,
            ParsedOptions options,
            List<RowType.RowField> physicalFields,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {

        // Without old options the table is being created
        final boolean isCreate = oldOptions == null;

        // On create the prefix comes from the new options, on alter from the old ones, so key
        // columns are matched and stripped with the prefix the table was created with, not a newly
        // supplied one.
        final Optional<String> keyPrefix =
                isCreate
                        ? options.getOptional(KEY_FIELDS_PREFIX)
                        : oldOptions.getOptional(KEY_FIELDS_PREFIX);

        // Bucket keys keep their prefixed names here. The set is used only for membership tests,
        // so duplicates collapse and order is lost; order is checked separately by
        // validateFieldOrder. Set.copyOf throws NullPointerException on a null name.
        final Set<String> prefixedKeyFields = Set.copyOf(bucketKeys);

        // Prepare physical fields without key prefix and without any non-key fields
        final List<RowType.RowField> keyFields =
                deriveKeyFields(physicalFields, keyPrefix.orElse(""), prefixedKeyFields);

        // Prepare physical fields without key fields
        final List<RowType.RowField> valueFields =
                deriveValueFields(options, physicalFields, prefixedKeyFields);

        // associate subject names to data types
        final Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests =
                new HashMap<>();

        // Only schema-registry formats produce subject entries; e.g. table orders with no explicit
        // key subject names yields one entry for subject orders-key, qualified with the key schema
        // context if one is set.
        if (options.hasAnyOf(KEY_FORMAT, SCHEMA_REGISTRY_FORMATS)) {
            final String defaultSubjectName = tableName + SCHEMA_REGISTRY_KEY_SUBJECT_SUFFIX;
            subjectToEntryRequests.putAll(
                    applySchemaContextAndSubjectNames(
                            defaultSubjectName,
                            options,
                            KEY_FORMAT,
                            keyFields,
                            isCreate,
                            SCHEMA_REGISTRY_KEY_ASSOCIATION_TYPE));
        } else {
            // A raw key format registers no subject; the derived key fields are instead checked by
            // the raw format's own validation.
            if (options.has(KEY_FORMAT, "raw")) {
                PublicRawFormat.validateRawFields(ConfluentTableValidationUtils.KeyOrValue.KEY, keyFields);
            }
        }

        // The value side is handled the same way, with the value fields chosen by the
        // fields-include setting, so under FieldsInclude.ALL the value schema also contains the
        // key columns.
        if (options.hasAnyOf(VALUE_FORMAT, SCHEMA_REGISTRY_FORMATS)) {
            final String defaultSubjectName = tableName + SCHEMA_REGISTRY_VALUE_SUBJECT_SUFFIX;
            subjectToEntryRequests.putAll(
                    applySchemaContextAndSubjectNames(
                            defaultSubjectName,
                            options,
                            VALUE_FORMAT,
                            valueFields,
                            isCreate,
                            SCHEMA_REGISTRY_VALUE_ASSOCIATION_TYPE));
        } else {
            if (options.has(VALUE_FORMAT, "raw")) {
                PublicRawFormat.validateRawFields(ConfluentTableValidationUtils.KeyOrValue.VALUE, valueFields);
            }
        }

        // Make sure key columns come first and in DISTRIBUTED BY order
        validateFieldOrder(options, physicalFields, bucketKeys);

        // Raw formats store their atomic field under a fixed name
        final List<RowType.RowField> storedPhysicalFields =
                deriveStoredPhysicalFields(options, keyFields, valueFields);

        // Maps each bucket key as declared to its name without the prefix, e.g. prefix k_ and keys
        // [k_id, k_region] give {k_id=id, k_region=region}; without a prefix the map is empty.
        // Collectors.toMap throws IllegalStateException if a bucket key is listed twice.
        final Map<String, String> keyRewrites =
                keyPrefix
                        .map(
                                prefix ->
                                        bucketKeys.stream()
                                                // Strip prefix
                                                .collect(
                                                        Collectors.toMap(
                                                                n -> n, n -> n.substring(prefix.length()))))
                        .orElseGet(Map::of);

        // Key and value entries share one map, and the value entries are put last, so a value
        // subject with the same name as a key subject replaces the key entry.
        return SchemaRegistryRequest.of(
                subjectToEntryRequests, storedPhysicalFields, keyRewrites);
    }

    /**
     * Builds the subject entries for one side, key or value, identified by its format option; the
     * schema context option and subject-name list are both looked up relative to that option.
     */
    private static Map<String, SchemaRegistryEntryRequest>
            applySchemaContextAndSubjectNames(
                    String defaultSubjectName,
                    ParsedOptions options,
                    ConfigOption<String> formatConfigOption,
                    List<RowType.RowField> fields,
                    boolean isCreate,
                    @Nullable String associationType) {
        final ConfigOption<String> schemaContextOption =
                ConfluentTableOptions.getSchemaContextOption(options, formatConfigOption);
        final List<String> subjectNames =
                ConfluentTableOptions.getSubjectNames(options, formatConfigOption);

        final String format = options.get(formatConfigOption);

        // With a schema context set, every subject name, default or explicit, goes through
        // asQualifiedSubject; without one, names pass unchanged.
        final Function<String, String> qualifyWithContext =
                options.getOptional(schemaContextOption)
                        .<Function<String, String>>map(
                                c -> subjectName -> ConfluentTableOptions.asQualifiedSubject(c, subjectName))
                        .orElse(Function.identity());

        // No explicit subject names: one entry under the default subject holding every field of
        // this side.
        if (subjectNames.isEmpty()) {
            final String subjectName = qualifyWithContext.apply(defaultSubjectName);
            return createSingleSubjectEntry(subjectName, fields, format, associationType);
        } else {
            // explicit subject names are only applied when creating the table
            if (isCreate) {
                return createMultiSubjectEntries(fields, subjectNames, format, qualifyWithContext);
            } else {
                // On alter with explicit subject names this side contributes no entries at all.
                return Collections.emptyMap();
            }
        }
    }

    /**
     * The single entry has no record name and is returned as an immutable one-element map.
     */
    private static Map<String, SchemaRegistryEntryRequest>
            createSingleSubjectEntry(
                    String subjectName,
                    List<RowType.RowField> fields,
                    String format,
                    @Nullable String associationType) {
        final SchemaRegistryEntryRequest schemaRegistryEntryRequest =
                getSchemaRegistryEntryRequest(format, fields, null, associationType);

        return Collections.singletonMap(subjectName, schemaRegistryEntryRequest);
    }

    /**
     * Pairs the i-th subject name with the i-th field, e.g. names [s1, s2] and fields [a ROW<x
     * INT>, b ROW<y STRING>, c INT] give s1 with ROW<x INT> and record name a, and s2 with ROW<y
     * STRING> and record name b, while c is never looked at. More names than fields make
     * fields.get throw IndexOutOfBoundsException.
     */
    private static Map<String, SchemaRegistryEntryRequest> createMultiSubjectEntries(
            List<RowType.RowField> fields,
            List<String> subjectNames,
            String format,
            Function<String, String> contextPrefix) {
        Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests = new HashMap<>();

        // Create distinct subjects with string names for each type of column present
        for (int i = 0; i < subjectNames.size(); i++) {
            RowType.RowField rowField = fields.get(i);
            LogicalType subjectNameRelatedType = rowField.getType();
            // Each paired field must be a ROW because its nested fields become the whole schema of
            // that subject.
            if (!(subjectNameRelatedType instanceof RowType)) {
                throw new IllegalArgumentException(
                        "Invalid column type for record name strategy. "
                                + "Columns must be of type ROW when 'subject-names' option is set. But was: "
                                + subjectNameRelatedType.asSerializableString());
            }

            final SchemaRegistryEntryRequest schemaRegistryEntryRequest =
                    getSchemaRegistryEntryRequest(
                            format, ((RowType) subjectNameRelatedType).getFields(), rowField.getName(), null);

            // The name is context-qualified only after the entry is built; a repeated subject name
            // overwrites the earlier entry in the map.
            String subjectName = contextPrefix.apply(subjectNames.get(i));
            subjectToEntryRequests.put(subjectName, schemaRegistryEntryRequest);
        }

        return subjectToEntryRequests;
    }

    /**
     * Wraps the fields in a RowType whose nullability flag is false, so the top-level record of
     * every entry is NOT NULL.
     */
    private static SchemaRegistryEntryRequest getSchemaRegistryEntryRequest(
            String format,
            List<RowType.RowField> fields,
            @Nullable String recordName,
            @Nullable String associationType) {
        return SchemaRegistryEntryRequest.of(
                format, new RowType(false, fields), recordName, associationType);
    }

    /**
     * Requires the DISTRIBUTED BY keys to be exactly the leading physical columns in the same
     * order, e.g. keys [a, b] pass for columns [a, b, c] but fail for [b, a, c] or [a, c, b]. The
     * check is skipped when the value side includes all fields or there are no bucket keys.
     */
    private static void validateFieldOrder(
            ParsedOptions options, List<RowType.RowField> physicalFields, List<String> bucketKeys) {
        final boolean valueIncludesAllFields = options.has(VALUE_FIELDS_INCLUDE, FieldsInclude.ALL);
        if (valueIncludesAllFields) {
            return;
        }

        if (!bucketKeys.isEmpty()) {
            // Validate that bucket keys are a prefix of the physical fields
            final List<String> physicalFieldNames =
                    physicalFields.stream()
                            .map(RowType.RowField::getName)
                            .collect(Collectors.toList());
            // With more bucket keys than physical columns, limit returns a shorter list and the
            // comparison fails.
            final List<String> possibleKeyColumnNames =
                    physicalFieldNames.stream()
                            .limit(bucketKeys.size())
                            .collect(Collectors.toList());
            if (!bucketKeys.equals(possibleKeyColumnNames)) {
                throw new IllegalArgumentException(
                        "Key columns must appear at the beginning of the table schema. "
                                + "Also, DISTRIBUTED BY key names must be in the same order as the key schema columns.");
            }
        }
    }

    /** Returns the key fields with the key prefix removed from their names. */
    private static List<RowType.RowField> deriveKeyFields(
            List<RowType.RowField> physicalFields,
            String keyPrefix,
            Set<String> prefixedKeyFields) {
        // Output follows physical column order, not DISTRIBUTED BY order. With an empty prefix
        // every name passes the first filter and substring(0) leaves it unchanged. Example: prefix
        // k_, keys {k_id} and columns [k_id INT, name STRING] give [id INT], with the description
        // kept.
        return physicalFields.stream()
                .filter(c -> c.getName().startsWith(keyPrefix))
                .filter(c -> prefixedKeyFields.contains(c.getName()))
                .map(
                        f ->
                                new RowType.RowField(
                                        f.getName().substring(keyPrefix.length()),
                                        f.getType(),
                                        f.getDescription().orElse(null)))
                .collect(Collectors.toList());
    }

    /**
     * Chooses value columns by the fields-include setting, defaulting to EXCEPT_KEY, which drops
     * every bucket-key column; any other setting returns physicalFields itself, keys included. For
     * columns [k_id INT, name STRING] and key k_id this gives [name STRING] under EXCEPT_KEY and
     * both columns otherwise.
     */
    private static List<RowType.RowField> deriveValueFields(
            ParsedOptions options,
            List<RowType.RowField> physicalFields,
            Set<String> prefixedKeyFields) {

        final FieldsInclude valueFieldsInclude =
                options.getOptional(ConfluentTableOptions.VALUE_FIELDS_INCLUDE)
                        .orElse(FieldsInclude.EXCEPT_KEY);

        List<RowType.RowField> valueFields;

        if (valueFieldsInclude == FieldsInclude.EXCEPT_KEY) {
            valueFields =
                    physicalFields.stream()
                            .filter(c -> !prefixedKeyFields.contains(c.getName()))
                            .collect(Collectors.toList());
        } else {
            valueFields = physicalFields;
        }

        // An empty result, such as a table whose only column is its key under EXCEPT_KEY, is
        // rejected here, which also ensures valueFields.get(0) in deriveStoredPhysicalFields finds
        // an element.
        if (valueFields.isEmpty()) {
            throw new IllegalArgumentException(
                    "A table must at least contain one physical column that is not used as a key.");
        }

        return valueFields;
    }

    /**
     * Lists the columns stored for raw formats: a field named key with the first key field's type,
     * then one named val with the first value field's type. Descriptions are dropped, and the list
     * is empty when neither side is raw.
     */
    private static List<RowType.RowField> deriveStoredPhysicalFields(
            ParsedOptions options,
            List<RowType.RowField> keyFields,
            List<RowType.RowField> valueFields) {
        final List<RowType.RowField> storedPhysicalFields = new ArrayList<>();

        if (options.has(KEY_FORMAT, "raw")) {
            // With no key fields, get(0) throws IndexOutOfBoundsException.
            final RowType.RowField atomicField = keyFields.get(0);
            storedPhysicalFields.add(new RowType.RowField("key", atomicField.getType()));
        }

        if (options.has(VALUE_FORMAT, "raw")) {
            final RowType.RowField atomicField = valueFields.get(0);
            storedPhysicalFields.add(
                    new RowType.RowField("val", atomicField.getType()));
        }

        return storedPhysicalFields;
    }

    // --------------------------------------------------------------------------------------------

    private ConfluentTableSchemaRegistryRequest() {
        // No instantiation
    }
}
