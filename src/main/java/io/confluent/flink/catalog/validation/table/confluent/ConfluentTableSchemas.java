package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaParts;
import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryRequest;
import io.confluent.flink.catalog.validation.table.TableTransforms.WatermarkDef;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;
import io.confluent.flink.catalog.validation.utils.TableFeatureFlags;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.flink.table.types.logical.RowType.RowField;

/**
 * Entry of the catalog into the schema derivation of tables on the {@code confluent} connector:
 * first the registry subjects to look up, then, with the registry's answer, the table's schema.
 */
public final class ConfluentTableSchemas {

    /** See {@link ConfluentTableSchemaRegistryRequest}; {@code oldOptions} is null on create. */
    public static SchemaRegistryRequest deriveSchemaRegistryRequest(
            String tableName,
            @Nullable ParsedOptions oldOptions,
            ParsedOptions options,
            List<RowField> physicalFields,
            List<String> bucketKeys,
            TableFeatureFlags featureFlags) {
        return ConfluentTableSchemaRegistryRequest.derive(
                tableName, oldOptions, options, physicalFields, bucketKeys, featureFlags);
    }

    /** See {@link ConfluentTableSchemaParts}; may rewrite {@code options}. */
    public static SchemaParts deriveSchemaParts(
            ParsedOptions options,
            List<RowField> storedPhysicalFields,
            Set<String> storedNonPhysicalFields,
            List<String> storedBucketKeys,
            @Nullable String storedConstraintName,
            List<String> storedPrimaryKeys,
            List<WatermarkDef> storedWatermarkDefs,
            ConfluentTableFormatParts formatParts) {
        return ConfluentTableSchemaParts.derive(
                options,
                storedPhysicalFields,
                storedNonPhysicalFields,
                storedBucketKeys,
                storedConstraintName,
                storedPrimaryKeys,
                storedWatermarkDefs,
                formatParts);
    }

    private ConfluentTableSchemas() {}
}
