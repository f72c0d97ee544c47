package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaParts;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryEntry;
import io.confluent.flink.catalog.validation.table.TableTransforms.WatermarkDef;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.RowType.RowField;
import org.apache.flink.table.types.logical.VarBinaryType;

import static io.confluent.flink.catalog.validation.table.GeneralTableOptions.CHANGELOG_MODE;
import static io.confluent.flink.catalog.validation.table.GeneralTableOptions.ManagedChangelogMode.UPSERT;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableFormatParts.replaceWithRawFormat;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.CONFLUENT_KAFKA_PARTITIONS;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.FieldsInclude.ALL;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.FieldsInclude.EXCEPT_KEY;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.KEY_FIELDS_PREFIX;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.KEY_FORMAT;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.SCHEMA_REGISTRY_FORMATS;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.VALUE_FIELDS_INCLUDE;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.VALUE_FORMAT;
import static io.confluent.flink.catalog.validation.table.confluent.ConfluentTableOptions.getSubjectNameOption;
import static io.confluent.flink.catalog.validation.utils.Utils.getRecordName;

/** Helper for handling schema parts. */
public class ConfluentTableSchemaParts {

    /**
     * Column name for a registry entry. json-registry entries always keep the full schema name.
     * Other entries use the short record name, unless another entry in any format has the same
     * short record name; then the full name keeps the columns apart. For example, "a.B" and "c.B"
     * both shorten to "B", so both keep their full names.
     */
    private static final BiFunction<Map<String, Long>, SchemaRegistryEntry, String>
            TO_RECORD_NAME =
                    (recordNameToCount, t) ->
                            "json-registry".equals(t.flinkFormat)
                                    ? t.schemaName
                                    : recordNameToCount.get(getRecordName(t.schemaName)) > 1
                                            ? t.schemaName
                                            : getRecordName(t.schemaName);

    public static final String DEFAULT_CONSTRAINT_NAME = "PRIMARY";

    public static final String DEFAULT_KEY_COLUMN = "key";

    public static final String DEFAULT_VALUE_COLUMN = "val";

    public static final String DEFAULT_KEY_PREFIX_COLUMN = "key_";

    public static final String SYSTEM_WATERMARK_COLUMN = "$rowtime";

    static SchemaParts derive(
            ParsedOptions options,
            List<RowField> storedPhysicalFields,
            Set<String> storedNonPhysicalFields,
            List<String> storedBucketKeys,
            @Nullable String storedConstraintName,
            List<String> storedPrimaryKeys,
            List<WatermarkDef> storedWatermarkDefs,
            ConfluentTableFormatParts formatParts) {

        // Values are derived before keys because mergeKeysWithValue compares against the value
        // fields. Both steps may rewrite options (formats set to raw, 'value.fields-include',
        // 'key.fields-prefix').
        final Values values =
                deriveValues(
                        options,
                        storedPhysicalFields,
                        storedNonPhysicalFields,
                        storedBucketKeys,
                        formatParts.getFormatToSubjects());
        final Keys keys =
                deriveKeys(
                        options,
                        storedPhysicalFields,
                        storedBucketKeys,
                        storedNonPhysicalFields,
                        formatParts.getFormatToSubjects(),
                        values);

        // Key fields come first, then value fields. Value default paths are shifted by the key
        // count. For example, with 2 key fields a value default at [1, 0] becomes [3, 0].
        final FieldsAndDefaults physicalFields = mergeFieldsAndDefaults(keys.keyFields, values.valueFields);

        final Set<String> physicalColumnNames = new HashSet<>(fieldNames(physicalFields.fields));

        final Optional<PrimaryKey> primaryKey =
                derivePrimaryKey(
                        options,
                        storedConstraintName,
                        storedPrimaryKeys,
                        keys.bucketKeys,
                        physicalColumnNames);

        final Set<String> primaryKeyFieldNames =
                primaryKey.<Set<String>>map(pk -> new HashSet<>(pk.primaryKeys)).orElseGet(Set::of);

        // Primary key columns are made non-nullable
        IntStream.range(0, physicalFields.fields.size())
                .forEach(
                        pos -> {
                            final RowField f = physicalFields.fields.get(pos);
                            if (primaryKeyFieldNames.contains(f.getName())) {
                                physicalFields.fields.set(
                                        pos,
                                        new RowField(
                                                f.getName(),
                                                f.getType().copy(false),
                                                f.getDescription().orElse(null)));
                            }
                        });

        // Keep only watermarks on known columns or on the system watermark column
        final List<WatermarkDef> filteredWatermarks =
                storedWatermarkDefs.stream()
                        .filter(
                                wm ->
                                        physicalColumnNames.contains(wm.attribute)
                                                || storedNonPhysicalFields.contains(wm.attribute)
                                                || wm.attribute.equals(SYSTEM_WATERMARK_COLUMN))
                        .collect(Collectors.toList());

        final SchemaParts result =
                SchemaParts.of(
                        physicalFields.fields,
                        options.getOptional(CONFLUENT_KAFKA_PARTITIONS).orElse(null),
                        keys.bucketKeys,
                        primaryKey.map(k -> k.constraintName).orElse(null),
                        primaryKey.map(k -> k.primaryKeys).orElseGet(List::of),
                        physicalFields.defaultValues,
                        filteredWatermarks
                        );
        // Throws IllegalStateException on duplicate or empty physical fields, or on a bucket or
        // primary key that names no physical field.
        checkSchemaIntegrity(result);
        return result;
    }

    private static FieldsAndDefaults mergeFieldsAndDefaults(FieldsAndDefaults keyFields, FieldsAndDefaults valueFields) {
        // A fresh ArrayList is returned so derive can later replace primary key fields in place
        // with set().
        List<RowField> mergedFields = new ArrayList<>(keyFields.fields.size() + valueFields.fields.size());
        mergedFields.addAll(keyFields.fields);
        mergedFields.addAll(valueFields.fields);

        // The shift adds a constant to every first index, so no two value paths collide in toMap,
        // and they cannot overlap key paths, which stay below the key count.
        Map<List<Integer>, Object> updatedDefaults = valueFields.defaultValues.entrySet().stream()
                .collect(Collectors.toMap(
                        e -> {
                            List<Integer> updatedKey = new ArrayList<>(e.getKey());
                            updatedKey.set(0, updatedKey.get(0) + keyFields.fields.size());
                            return updatedKey;
                        },
                        Map.Entry::getValue
                ));

        Map<List<Integer>, Object> mergedDefaults = new HashMap<>(keyFields.defaultValues);
        mergedDefaults.putAll(updatedDefaults);

        return new FieldsAndDefaults(mergedFields, mergedDefaults);
    }

    private static void checkSchemaIntegrity(SchemaParts parts) {
        final Set<String> physicalFields = new HashSet<>(fieldNames(parts.physicalFields));
        if (physicalFields.size() != parts.physicalFields.size()) {
            throw new IllegalStateException("Duplicates found in physical fields.");
        } else if (physicalFields.isEmpty()) {
            throw new IllegalStateException("Invalid empty physical fields.");
        }

        parts.bucketKeys.forEach(
                k -> {
                    if (!physicalFields.contains(k)) {
                        throw new IllegalStateException("Bucket key not in physical fields.");
                    }
                });

        parts.primaryKeys.forEach(
                k -> {
                    if (!physicalFields.contains(k)) {
                        throw new IllegalStateException("Primary key not in physical fields.");
                    }
                });
    }

    // --------------------------------------------------------------------------------------------

    /** A primary key holder object which stores the columns names and constraint name. */
    private static class PrimaryKey {
        final List<String> primaryKeys;
        final String constraintName;

        private PrimaryKey(List<String> primaryKeys, String constraintName) {
            this.primaryKeys = primaryKeys;
            this.constraintName = constraintName;
        }
    }

    /**
     * Maybe returns a PrimaryKey.
     *
     * <p>The bucket key takes precedence. If it is defined and the table is in upsert mode, then
     * the bucket key becomes the primary key. The stored constraint name is kept only if the
     * stored primary key equals the bucket key (as sets), otherwise the default constraint name is
     * used.
     *
     * <p>Otherwise the stored primary key is used if it is not empty and all of its columns are
     * physical columns.
     *
     * <ul>
     *   <li>bucketKeys not empty and table in upsert mode
     *       <ul>
     *         <li>primaryKeys equal bucketKeys as sets: bucketKeys with the stored constraint name
     *         <li>otherwise: bucketKeys with the default constraint name
     *       </ul>
     *   <li>otherwise, use storedPrimaryKeys
     *       <ul>
     *         <li>It exists and matches the physical fields, we use it
     *       </ul>
     *   <li>fallback to empty()
     * </ul>
     */
    private static Optional<PrimaryKey> derivePrimaryKey(
            final ParsedOptions options,
            @Nullable final String storedConstraintName,
            List<String> storedPrimaryKeys,
            List<String> bucketKeys,
            Set<String> physicalColumnNames) {

        // In upsert mode a non-empty bucket key always becomes the primary key, and the stored
        // primary key only decides the constraint name. The size check plus containsAll means
        // equal as sets with no extra stored column. For example, stored [a, a] against bucket [a,
        // b] does not match.
        if (options.has(CHANGELOG_MODE, UPSERT) && !bucketKeys.isEmpty()) {
            if (storedPrimaryKeys.size() == bucketKeys.size()) {
                final Set<String> storedPrimaryKeysSet = new HashSet<>(storedPrimaryKeys);
                if (storedPrimaryKeysSet.containsAll(bucketKeys)) {
                    return getPrimaryKeyFromConstraintOrDefault(storedConstraintName, bucketKeys);
                }
            }
            return getPrimaryKeyFromConstraintOrDefault(null, bucketKeys);
        }

        // Outside that case the stored primary key is kept whole or dropped whole. One column that
        // is no longer physical discards it.
        if (!storedPrimaryKeys.isEmpty()) {
            if (physicalColumnNames.containsAll(storedPrimaryKeys)) {
                return getPrimaryKeyFromConstraintOrDefault(storedConstraintName, storedPrimaryKeys);
            }
        }

        return Optional.empty();
    }

    /**
     * A null stored name falls back to DEFAULT_CONSTRAINT_NAME.
     */
    private static Optional<PrimaryKey> getPrimaryKeyFromConstraintOrDefault(
            @Nullable final String storedConstraintName, final List<String> keys) {
        return Optional.of(
                new PrimaryKey(
                        keys,
                        Optional.ofNullable(storedConstraintName).orElse(DEFAULT_CONSTRAINT_NAME)));
    }

    // --------------------------------------------------------------------------------------------

    /** A key parsing result object which stores the RowField's of the key fields and bucket keys. */
    private static class Keys {
        final FieldsAndDefaults keyFields;
        final List<String> bucketKeys;

        Keys(final FieldsAndDefaults keyFields, final List<String> bucketKeys) {
            this.keyFields = keyFields;
            this.bucketKeys = bucketKeys;
        }
    }

    /**
     * Returns a pair of (RowFields, List[String]) which represents (keyFields, bucketKeys).
     *
     * <p>If this connector has a key format, then we need to find the keys. These can either come
     * from the Physical Key format, or the value format, or a from a combination of both.
     *
     * <p>Given the names of the physical key, and physical value the procedure is:
     *
     * <ul>
     *   <li>if 'key.format' not set
     *       <ul>
     *         <li>return (Nil, Nil). Key has not been defined.
     *       </ul>
     *   <li>if the key format is a Schema Registry format and the registry yields key fields,
     *       then use them.
     *       <ul>
     *         <li>return physical key fields
     *       </ul>
     *   <li>check if the flink key columns are stored, use them.
     *       <ul>
     *         <li>return stored flink key fields
     *       </ul>
     *   <li>otherwise infer the key
     *       <ul>
     *         <li>change the key format to raw
     *         <li>use DEFAULT_KEY_COLUMN, "key", as the key column
     *       </ul>
     * </ul>
     *
     * <p>The key fields are then merged with the value fields and the non-physical fields.
     */
    private static Keys deriveKeys(
            final ParsedOptions options,
            final List<RowField> storedPhysicalFields,
            final List<String> storedBucketKeys,
            final Set<String> storedNonPhysicalFields,
            final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects,
            final Values values) {

        final FieldsAndDefaults keyFields =
                derivePhysicalKeys(options, storedPhysicalFields, storedBucketKeys, formatToSubjects);

        final Keys keysMinusValue = mergeKeysWithValue(options, keyFields, values.valueFields);

        return mergeKeysWithNonPhysical(keysMinusValue, storedNonPhysicalFields);
    }

    private static FieldsAndDefaults derivePhysicalKeys(
            final ParsedOptions options,
            final List<RowField> storedPhysicalFields,
            final List<String> storedBucketKeys,
            final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects) {

        if (!options.has(KEY_FORMAT)) {
            return new FieldsAndDefaults();
        } else if (isSchemaRegistryFormat(options, KEY_FORMAT)) {

            // schema registry key handling
            final FieldsAndDefaults derivedRowFields =
                    toFieldsFromSchemaRegistry(
                            options, formatToSubjects, KEY_FORMAT, DEFAULT_KEY_COLUMN);
            if (!derivedRowFields.fields.isEmpty()) {
                return derivedRowFields;
            }
        }

        // stored key handling
        final List<RowField> rowFields =
                toRowFieldsFromStoredKey(storedPhysicalFields, storedBucketKeys);
        if (!rowFields.isEmpty()) {
            return new FieldsAndDefaults(rowFields, Map.of());
        }

        // From here on the key format is raw, and the key is one VARBINARY column named "key".
        replaceWithRawFormat(options, KEY_FORMAT);
        // infer key handling
        final RowField rowField =
                defaultRowField(DEFAULT_KEY_COLUMN, options.has(CHANGELOG_MODE, UPSERT));
        return new FieldsAndDefaults(List.of(rowField), Map.of());
    }

    private static Keys mergeKeysWithValue(
            final ParsedOptions options,
            final FieldsAndDefaults keyFields,
            final FieldsAndDefaults valueFields) {

        // No key format means no key fields and no bucket keys.
        if (keyFields.fields.isEmpty()) {
            return new Keys(new FieldsAndDefaults(), List.of());
        }
        // Case 1: If all key fields are found in the value fields (same name and type), set
        // `value.fields-include` = 'all' and the derived key names as the bucket keys.
        if (areKeyFieldsInValue(keyFields.fields, valueFields.fields)
                && !options.has(VALUE_FIELDS_INCLUDE, EXCEPT_KEY)) {

            // Case 1 moves the key columns entirely into the value side. The key side becomes
            // empty, so any key default values are dropped, and the key names only survive as
            // bucket keys.
            options.set(VALUE_FIELDS_INCLUDE, ALL);
            return new Keys(new FieldsAndDefaults(), fieldNames(keyFields.fields));
        }

        // Remove default 'value.fields-include' only if we do not know more.
        options.remove(VALUE_FIELDS_INCLUDE);

        // Case 2: If the key and value formats have no common fields then the current schema is
        // ok.
        if (areKeyFieldsDistinctFromValue(keyFields.fields, valueFields.fields)) {

            final Optional<String> keyPrefix = options.getOptional(KEY_FIELDS_PREFIX);

            // Set the bucket keys to be the column names, but if prefix was defined by user, then
            // the key names must all start with it.
            if (keyPrefix.isEmpty()) {
                return new Keys(keyFields, fieldNames(keyFields.fields));
            } else if (allFieldsStartWith(keyFields.fields, keyPrefix.orElse(""))) {
                return new Keys(keyFields, fieldNames(keyFields.fields));
            }
        }

        // Case 3: Otherwise, prefix key fields (with 'key_' unless a prefix is defined) to
        // differentiate between key and value fields. The prefix is extended with '_' until no
        // value field starts with it.
        final String keyPrefix =
                inferredKeyPrefix(
                        valueFields.fields,
                        options.getOptional(KEY_FIELDS_PREFIX).orElse(DEFAULT_KEY_PREFIX_COLUMN));

        // Set the inferred prefix into the 'key.fields-prefix' option.
        options.set(KEY_FIELDS_PREFIX, keyPrefix);

        final FieldsAndDefaults prefixedKeyFields = prefixKeyFields(keyPrefix, keyFields);
        return new Keys(prefixedKeyFields, fieldNames(prefixedKeyFields.fields));
    }

    /**
     * Key fields and bucket keys that collide with stored non-physical column names are dropped,
     * so the bucket keys may end up empty.
     */
    private static Keys mergeKeysWithNonPhysical(
            final Keys keys, final Set<String> storedNonPhysicalFields) {

        final FieldsAndDefaults deduplicatedKeyFields =
                removeDuplicatedColumns(keys.keyFields, storedNonPhysicalFields);
        final List<String> dedupKeys =
                keys.bucketKeys.stream()
                        .filter(k -> !storedNonPhysicalFields.contains(k))
                        .collect(Collectors.toList());

        return new Keys(deduplicatedKeyFields, dedupKeys);
    }

    // --------------------------------------------------------------------------------------------

    /** A column selection result holder object which stores the RowField's of the value fields. */
    private static class Values {
        final FieldsAndDefaults valueFields;

        Values(final FieldsAndDefaults valueFields) {
            this.valueFields = valueFields;
        }
    }

    /**
     * Returns the RowField(s) which represent the value schema, minus the fields whose names
     * conflict with stored non-physical columns.
     *
     * <ul>
     *   <li>if 'value.format' not set
     *       <ul>
     *         <li>return Nil
     *       </ul>
     *   <li>if the value format is a Schema Registry format and the registry yields value
     *       fields, then use them
     *   <li>otherwise, use the stored physical fields that are not bucket keys
     *   <li>otherwise, change the value format to raw and use DEFAULT_VALUE_COLUMN, "val"
     * </ul>
     */
    private static Values deriveValues(
            final ParsedOptions options,
            final List<RowField> storedPhysicalFields,
            final Set<String> storedNonPhysicalFields,
            final List<String> storedBucketKeys,
            final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects) {

        final FieldsAndDefaults unfilteredValueFields =
                derivePhysicalValueFields(
                        options, storedPhysicalFields, storedBucketKeys, formatToSubjects);
        final FieldsAndDefaults valueFields = removeDuplicatedColumns(unfilteredValueFields, storedNonPhysicalFields);

        return new Values(valueFields);
    }

    private static FieldsAndDefaults derivePhysicalValueFields(
            final ParsedOptions options,
            final List<RowField> storedPhysicalFields,
            final List<String> storedBucketKeys,
            final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects) {

        if (!options.has(VALUE_FORMAT)) {
            return new FieldsAndDefaults();
        } else if (isSchemaRegistryFormat(options, VALUE_FORMAT)) {
            final FieldsAndDefaults derivedRowFields =
                    toFieldsFromSchemaRegistry(
                            options, formatToSubjects, VALUE_FORMAT, DEFAULT_VALUE_COLUMN);

            if (!derivedRowFields.fields.isEmpty()) {
                return derivedRowFields;
            }
        }

        final List<RowField> storedRowFields =
                toFieldsFromStoredValue(storedPhysicalFields, storedBucketKeys);
        if (!storedRowFields.isEmpty()) {
            return new FieldsAndDefaults(storedRowFields, Map.of());
        }

        // Same fallback as for keys: the value format becomes raw and the value is one VARBINARY
        // column named "val".
        replaceWithRawFormat(options, VALUE_FORMAT);
        final RowField rowField =
                defaultRowField(DEFAULT_VALUE_COLUMN, options.has(CHANGELOG_MODE, UPSERT));
        return new FieldsAndDefaults(List.of(rowField), Map.of());
    }

    // --------------------------------------------------------------------------------------------

    private static FieldsAndDefaults toFieldsFromSchemaRegistry(
            final ParsedOptions options,
            final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects,
            final ConfigOption<String> formatOption,
            final String defaultColumnName) {

        assert options != null;

        final ConfigOption<List<String>> subjectNameOption =
                getSubjectNameOption(options, formatOption);
        // Without subject names this list must hold at least one entry, because the else branch
        // reads index 0.
        final List<SchemaRegistryEntry> types = formatToSubjects.get(formatOption);

        // With subject names set, one field is created per entry, and each entry's default paths
        // are nested under the entry's position i.
        if (options.has(subjectNameOption)) {
            final Map<String, Long> recordNameToCount = getRecordNamesToCount(formatToSubjects);
            // In case subjects were set, one nullable field is created per entry.
            // The default values of each entry are aligned with the position of its field in
            // the final list of row fields.
            final List<RowField> fields = new ArrayList<>(types.size());
            final Map<List<Integer>, Object> defaultValues = new HashMap<>();
            for (int i = 0; i < types.size(); i++) {
                final SchemaRegistryEntry t = types.get(i);
                LogicalType logicalType = t.type.getLogicalType();
                if (! t.type.getDefaultValues().isEmpty()) {
                    defaultValues.putAll(prependToIndex(i, t.type.getDefaultValues()));
                }
                fields.add(
                        new RowField(TO_RECORD_NAME.apply(recordNameToCount, t),
                                logicalType.isNullable() ? logicalType : logicalType.copy(true)));
            }
            return new FieldsAndDefaults(fields, defaultValues);
        } else {
            // In case subjects were NOT set, we use the first available entry.
            final SchemaRegistryEntry entry = types.get(0);
            LogicalType logicalType = entry.type.getLogicalType();
            final Map<List<Integer>, Object> defaultValues = entry.type.getDefaultValues();
            // A wrapped entry becomes one column named defaultColumnName, so its default paths are
            // nested under index 0.
            if (entry.shouldWrapWithSingleField) {
                return new FieldsAndDefaults(List.of(new RowField(defaultColumnName, logicalType)), prependToIndex(0, defaultValues));
            } else {
                // An unwrapped entry must be a RowType. Its fields become top-level columns, so
                // the default paths already start at the right positions.
                return new FieldsAndDefaults(((RowType) logicalType).getFields(), defaultValues);
            }
        }
    }

    private static List<RowField> toRowFieldsFromStoredKey(
            final List<RowField> storedPhysicalFields, final List<String> storedBucketKeys) {

        // Collectors.toMap throws IllegalStateException if two stored physical fields share a
        // name.
        final Map<String, RowField> nameToField =
                storedPhysicalFields.stream()
                        .map(f -> Map.entry(f.getName(), f))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Keeps bucket key order. Bucket keys with no stored physical field are skipped. An empty
        // result sends the caller to the raw fallback.
        return storedBucketKeys.stream()
                .filter(nameToField::containsKey)
                .map(nameToField::get)
                .collect(Collectors.toList());
    }

    private static List<RowField> toFieldsFromStoredValue(
            final List<RowField> storedPhysicalFields, final List<String> storedBucketKeys) {

        final Set<String> storedBucketKeysSet = new HashSet<>(storedBucketKeys);
        // The value side is every stored physical field that is not a bucket key, in stored order.
        return storedPhysicalFields.stream()
                .filter(f -> !storedBucketKeysSet.contains(f.getName()))
                .collect(Collectors.toList());
    }

    // --------------------------------------------------------------------------------------------

    private static boolean isSchemaRegistryFormat(
            final ParsedOptions options, final ConfigOption<String> formatOption) {
        // Also checks presence, so a missing format option is never treated as a registry format.
        return options.has(formatOption)
                && SCHEMA_REGISTRY_FORMATS.contains(options.get(formatOption));
    }

    /**
     * VARBINARY(Integer.MAX_VALUE) is nullable except in upsert mode, where it is NOT NULL.
     */
    private static RowField defaultRowField(final String name, final boolean isUpsert) {
        return new RowField(name, new VarBinaryType(!isUpsert, Integer.MAX_VALUE));
    }

    /**
     * Drops fields whose names appear in columnNames and renumbers the top-level index of the
     * remaining default values to match. Field order is kept.
     */
    private static FieldsAndDefaults removeDuplicatedColumns(
            final FieldsAndDefaults fields, final Set<String> columnNames) {

        List<RowField> deduplicatedFields = new ArrayList<>(fields.fields);
        List<Integer> removedIndexes = new ArrayList<>();

        // Find indexes of fields to be removed
        for (int i = 0; i < deduplicatedFields.size(); i++) {
            if (columnNames.contains(deduplicatedFields.get(i).getName())) {
                removedIndexes.add(i);
            }
        }

        // Remove fields in reverse order to prevent shifting issues
        Collections.sort(removedIndexes, Collections.reverseOrder());
        // The cast to int picks List.remove(int index); passing the boxed Integer would call
        // remove(Object), which matches no RowField and removes nothing.
        removedIndexes.forEach(i -> deduplicatedFields.remove((int) i));

        // Update defaults map:
        // - Remove entries where the first index matches a removed field.
        // - Adjust indices for entries where the first index is greater than a removed field index.
        Map<List<Integer>, Object> updatedDefaultValues = new HashMap<>();
        for (Map.Entry<List<Integer>, Object> entry : fields.defaultValues.entrySet()) {
            List<Integer> originalKey = entry.getKey();
            Object value = entry.getValue();
            int topIndex = originalKey.get(0);

            // Skip if the top-level index matches a removed field exactly
            if (removedIndexes.contains(topIndex)) {
                continue;
            }

            // Adjust top-level index if it is greater than the removed field index
            int adjustment =
                    (int)
                            removedIndexes.stream()
                                    .filter(removedIndex -> removedIndex < topIndex)
                                    .count();

            List<Integer> updatedKey = new ArrayList<>(originalKey);
            updatedKey.set(0, topIndex - adjustment);
            updatedDefaultValues.put(updatedKey, value);
        }

        return new FieldsAndDefaults(deduplicatedFields, updatedDefaultValues);
    }

    private static boolean areKeyFieldsInValue(
            final List<RowField> keyFields, final List<RowField> valueFields) {

        return keyFields.stream()
                .allMatch(
                        k ->
                                valueFields.stream()
                                        .anyMatch(
                                                v ->
                                                        v.getName().equals(k.getName())
                                                                && k.getType().equals(v.getType())));
    }

    private static boolean areKeyFieldsDistinctFromValue(
            final List<RowField> keyFields, final List<RowField> valueFields) {

        return keyFields.stream()
                .noneMatch(
                        k -> valueFields.stream().anyMatch(v -> v.getName().equals(k.getName())));
    }

    private static FieldsAndDefaults prefixKeyFields(
            final String keyPrefix, final FieldsAndDefaults keyFields) {

        final List<RowField> prefixedKeyFields =
                keyFields.fields.stream()
                        .map(
                                f ->
                                        new RowField(
                                                keyPrefix + f.getName(),
                                                f.getType(),
                                                f.getDescription().orElse(null)))
                        .collect(Collectors.toList());

        // Only the names change, so the positional key default values stay as they are
        return new FieldsAndDefaults(prefixedKeyFields, keyFields.defaultValues);
    }

    private static String inferredKeyPrefix(
            final List<RowField> valueFields, final String keyPrefix) {

        String currentPrefix = keyPrefix;
        // Ends at the latest once the prefix is longer than every value field name, since each
        // pass adds one character.
        while (anyFieldStartsWith(valueFields, currentPrefix)) {
            currentPrefix += "_";
        }
        return currentPrefix;
    }

    private static boolean anyFieldStartsWith(
            final List<RowField> valueFields, final String prefix) {

        return valueFields.stream().anyMatch(f -> f.getName().startsWith(prefix));
    }

    private static boolean allFieldsStartWith(
            final List<RowField> keyFields, final String prefix) {

        return keyFields.stream().allMatch(f -> f.getName().startsWith(prefix));
    }

    private static List<String> fieldNames(final List<RowField> fields) {
        return fields.stream().map(RowField::getName).collect(Collectors.toList());
    }

    /**
     * Counts entries across all formats, key and value together, so a key record and a value
     * record with the same short name also count as a clash.
     */
    private static Map<String, Long> getRecordNamesToCount(final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects) {
        return formatToSubjects.entrySet().stream()
                .flatMap(t -> t.getValue().stream())
                .collect(Collectors.groupingBy(t -> getRecordName(t.schemaName), Collectors.counting()));
    }


    /**
     * Default values are keyed by an index path whose first element is the field's position in
     * fields. Any code that adds, drops or reorders fields must renumber these paths the same way.
     */
    private static class FieldsAndDefaults {
        final List<RowField> fields;
        final Map<List<Integer>, Object> defaultValues;

        /**
         * Empty but mutable containers.
         */
        FieldsAndDefaults() {
            this(new ArrayList<>(), new HashMap<>());
        }

        FieldsAndDefaults(final List<RowField> fields, final Map<List<Integer>, Object> defaultValues) {
            this.fields = fields;
            this.defaultValues = defaultValues;
        }
    }

    /**
     * Nests default paths under one top-level field. For example, index 3 turns {[1]: x} into {[3,
     * 1]: x}.
     */
    private static Map<List<Integer>, Object> prependToIndex(final int index, final Map<List<Integer>, Object> defaultValues) {
        return defaultValues.entrySet().stream()
                .collect(Collectors.toMap(e -> {
                    List<Integer> indexes = new ArrayList<>(e.getKey());
                    indexes.add(0, index); // Prepend the `index`
                    return indexes;
                }, Map.Entry::getValue));
    }
}
