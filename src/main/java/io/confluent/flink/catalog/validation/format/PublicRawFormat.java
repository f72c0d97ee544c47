/*
 * Checks that the columns a table maps to the raw key or value of a record fit Flink's 'raw'
 * format. There must be exactly one such column, and its type root must belong to a fixed set of
 * atomic types. A failed check throws a ValidationException whose message names the side in lower
 * case and the offending columns.
 */
package io.confluent.flink.catalog.validation.format;

import io.confluent.flink.catalog.validation.table.confluent.ConfluentTableValidationUtils.KeyOrValue;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.RowType.RowField;

/** The checks of Flink's 'raw' format, for columns that a table stores as a raw key or value. */
public final class PublicRawFormat {

    /**
     * Only the root is compared, so VARCHAR(10) and VARCHAR(100) both pass, while DECIMAL, DATE,
     * TIMESTAMP or ROW columns fail.
     */
    private static final Set<LogicalTypeRoot> SUPPORTED_ROOTS = EnumSet.of(
            LogicalTypeRoot.CHAR,
            LogicalTypeRoot.VARCHAR,
            LogicalTypeRoot.BINARY,
            LogicalTypeRoot.VARBINARY,
            LogicalTypeRoot.RAW,
            LogicalTypeRoot.BOOLEAN,
            LogicalTypeRoot.TINYINT,
            LogicalTypeRoot.SMALLINT,
            LogicalTypeRoot.INTEGER,
            LogicalTypeRoot.BIGINT,
            LogicalTypeRoot.FLOAT,
            LogicalTypeRoot.DOUBLE);

    /** The raw format holds exactly one column of an atomic type it can encode. */
    public static void validateRawFields(KeyOrValue keyOrValue, List<RowField> fields) {
        // KEY gives 'key' in the messages below, and Locale.ROOT keeps the lowering independent of
        // the default locale.
        final String side = keyOrValue.name().toLowerCase(Locale.ROOT);
        // An empty list fails here too, with the message ending in 'got 0: []'.
        if (fields.size() != 1) {
            throw new ValidationException(String.format(
                    "The 'raw' format for the %s supports a single physical column only, but got %d: %s",
                    side, fields.size(), fields.stream().map(RowField::asSummaryString).collect(Collectors.toList())));
        }
        final RowField field = fields.get(0);
        if (!SUPPORTED_ROOTS.contains(field.getType().getTypeRoot())) {
            throw new ValidationException(String.format(
                    "The 'raw' format for the %s does not support column '%s' of type %s.",
                    side, field.getName(), field.getType().asSummaryString()));
        }
    }

    private PublicRawFormat() {}
}
