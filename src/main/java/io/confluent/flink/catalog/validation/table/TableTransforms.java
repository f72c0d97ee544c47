/*
 * Holds the value types that pass between table derivations and the catalog around a schema
 * registry look-up. A request gives, for each subject, the row that subject's schema should hold.
 * Each registry answer holds one subject's schema as a Flink type with its field defaults. The
 * derived schema of the table carries its keys, defaults and watermarks. Each type only stores the
 * references it receives in final fields, without copying or checking them. Four of the six types
 * are built through a static of factory over a private constructor, while TypeWithDefaults and
 * WatermarkDef have public constructors.
 */
package io.confluent.flink.catalog.validation.table;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.RowType.RowField;

/** Value types that table derivations exchange with the catalog. */
public final class TableTransforms {

    /** Which registry subjects to look up for a table, and what the table stores beside them. */
    public static final class SchemaRegistryRequest {
        /**
         * Keyed by registry subject, and each entry gives the format and the row that subject's
         * schema is expected to hold.
         */
        public final Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests;
        public final List<RowField> storedPhysicalFields;
        /** Prefixed bucket key name to its name without the key prefix. */
        public final Map<String, String> keyRewrites;

        /**
         * Arguments are stored as given, so the caller's maps and list stay shared with this
         * object.
         */
        private SchemaRegistryRequest(
                Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests,
                List<RowField> storedPhysicalFields,
                Map<String, String> keyRewrites) {
            this.subjectToEntryRequests = subjectToEntryRequests;
            this.storedPhysicalFields = storedPhysicalFields;
            this.keyRewrites = keyRewrites;
        }

        public static SchemaRegistryRequest of(
                Map<String, SchemaRegistryEntryRequest> subjectToEntryRequests,
                List<RowField> storedPhysicalFields,
                Map<String, String> keyRewrites) {
            return new SchemaRegistryRequest(subjectToEntryRequests, storedPhysicalFields, keyRewrites);
        }
    }

    /** The row that one subject's schema is expected to hold, in a registry format. */
    public static final class SchemaRegistryEntryRequest {
        public final String format;
        public final RowType rowType;
        /**
         * recordName and associationType are the only nullable fields here, and nothing in this
         * class gives them a default.
         */
        public final @Nullable String recordName;
        public final @Nullable String associationType;

        private SchemaRegistryEntryRequest(
                String format, RowType rowType, @Nullable String recordName, @Nullable String associationType) {
            this.format = format;
            this.rowType = rowType;
            this.recordName = recordName;
            this.associationType = associationType;
        }

        public static SchemaRegistryEntryRequest of(
                String format, RowType rowType, @Nullable String recordName, @Nullable String associationType) {
            return new SchemaRegistryEntryRequest(format, rowType, recordName, associationType);
        }
    }

    /** The registry's answer for one subject: its schema as a Flink type. */
    public static final class SchemaRegistryEntry {
        public final String flinkFormat;
        public final String schemaName;
        /**
         * When shouldWrapWithSingleField is true, this type is not a row, and the table holds it
         * as a single column.
         */
        public final TypeWithDefaults type;
        /** Whether the schema is not a record and becomes a single column. */
        public final boolean shouldWrapWithSingleField;

        private SchemaRegistryEntry(
                String flinkFormat, String schemaName, TypeWithDefaults type, boolean shouldWrapWithSingleField) {
            this.flinkFormat = flinkFormat;
            this.schemaName = schemaName;
            this.type = type;
            this.shouldWrapWithSingleField = shouldWrapWithSingleField;
        }

        public static SchemaRegistryEntry of(
                String flinkFormat, String schemaName, TypeWithDefaults type, boolean shouldWrapWithSingleField) {
            return new SchemaRegistryEntry(flinkFormat, schemaName, type, shouldWrapWithSingleField);
        }
    }

    /** A logical type with the default values of its fields, keyed by their index path. */
    public static final class TypeWithDefaults {
        private final LogicalType logicalType;
        /**
         * Keys are index paths into the type. For a row whose second field is itself a row, the
         * path [1, 0] names the first field of that nested row.
         */
        private final Map<List<Integer>, Object> defaultValues;

        /**
         * The map is kept by reference, so any later change the caller makes to it shows through
         * getDefaultValues.
         */
        public TypeWithDefaults(LogicalType logicalType, Map<List<Integer>, Object> defaultValues) {
            this.logicalType = logicalType;
            this.defaultValues = defaultValues;
        }

        public LogicalType getLogicalType() {
            return logicalType;
        }

        public Map<List<Integer>, Object> getDefaultValues() {
            return defaultValues;
        }
    }

    /** The schema of a table as derived from its options, its stored schema and the registry. */
    public static final class SchemaParts {
        public final List<RowField> physicalFields;
        /**
         * partitions and constraintName are the only fields marked nullable, and the lists and the
         * defaults map carry no such mark.
         */
        public final @Nullable Integer partitions;
        public final List<String> bucketKeys;
        public final @Nullable String constraintName;
        public final List<String> primaryKeys;
        /**
         * Uses the same index-path keys as TypeWithDefaults, so a derivation can pass a registry
         * answer's defaults on unchanged.
         */
        public final Map<List<Integer>, Object> defaultValues;
        public final List<WatermarkDef> watermarks;

        private SchemaParts(
                List<RowField> physicalFields,
                @Nullable Integer partitions,
                List<String> bucketKeys,
                @Nullable String constraintName,
                List<String> primaryKeys,
                Map<List<Integer>, Object> defaultValues,
                List<WatermarkDef> watermarks) {
            this.physicalFields = physicalFields;
            this.partitions = partitions;
            this.bucketKeys = bucketKeys;
            this.constraintName = constraintName;
            this.primaryKeys = primaryKeys;
            this.defaultValues = defaultValues;
            this.watermarks = watermarks;
        }

        public static SchemaParts of(
                List<RowField> physicalFields,
                @Nullable Integer partitions,
                List<String> bucketKeys,
                @Nullable String constraintName,
                List<String> primaryKeys,
                Map<List<Integer>, Object> defaultValues,
                List<WatermarkDef> watermarks) {
            return new SchemaParts(
                    physicalFields, partitions, bucketKeys, constraintName, primaryKeys, defaultValues, watermarks);
        }
    }

    /** A watermark declared on a column. */
    public static final class WatermarkDef {
        /**
         * Names the column the watermark is declared on, while expression holds the watermark
         * expression as text.
         */
        public final String attribute;
        public final String expression;

        public WatermarkDef(String attribute, String expression) {
            this.attribute = attribute;
            this.expression = expression;
        }
    }

    /**
     * Private, so the class serves only as a namespace for the nested types.
     */
    private TableTransforms() {}
}
