/*
 * Checks faker connector table options for CREATE and ALTER statements and returns them with
 * default field expressions filled in. Each public entry point first checks the connector key,
 * then wraps the physical columns into one ROW data type. It then runs a FactoryHelper subclass
 * whose validate step checks declared options, fills and test-evaluates a generator expression for
 * every column, and rejects any option key that no step marked as consumed. The helper's
 * Configuration is the shared state: default expressions are written into it first, so the
 * consumption and unconsumed-key checks see them. Row-rate and row-count limits are checked last
 * on that same Configuration.
 */
package io.confluent.flink.catalog.validation.table.faker;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.datafaker.Faker;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.MultisetType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.utils.TypeConversions;

public class FakerTableValidator {
    /**
     * Shared by every validation call; each column's expressions are evaluated against it once per
     * validation to prove they parse and convert.
     */
    private static final Faker FAKER = new Faker();
    private static final String CONNECTOR = "faker";

    // Define reasonable limits for row generation
    private static final long MIN_ALLOWED = 1;
    /**
     * Both limits are inclusive and apply to rows-per-second and number-of-rows alike: 1 and
     * 100000 pass, while 0 and 100001 fail.
     */
    private static final long MAX_ALLOWED = 100_000;

    /**
     * Delegates with the JVM default zone, which reaches the field converters used when
     * test-converting evaluated expressions.
     */
    public static Map<String, String> validateCreateTableOptions(String tableIdentifier, Map<String, String> options, List<RowType.RowField> physicalFields) {
        // Use system default timezone as fallback
        return validateCreateTableOptions(tableIdentifier, options, physicalFields, ZoneId.systemDefault());
    }

    /**
     * Order matters here. The connector key is checked first, so a non-faker table fails before
     * any field work. The row limits run after helper.validate() because they read the helper's
     * Configuration. The returned map is that Configuration, so it includes any defaults the
     * helper added: for example, a VARCHAR column name with no option gains
     * fields.name.expression.
     */
    public static Map<String, String> validateCreateTableOptions(String tableIdentifier, Map<String, String> options, List<RowType.RowField> physicalFields, ZoneId zoneId) {
        // validate connector type
        FakerTableHelper.validateConnectorType(options);
        
        // Build schema for the datatype from physical fields
        final DataType dataType = FakerTableHelper.buildDataTypeFromPhysicalFields(physicalFields);
        
        // Create factory used only for validation
        PublicFakerTableFactory factory = new PublicFakerTableFactory(tableIdentifier);
        
        // Create and run the helper using our custom class
        FakerTableHelper helper = new FakerTableHelper(factory, options, dataType, zoneId);
        // Throws ValidationException for missing required options, unsupported column types, bad
        // null rates or lengths, expressions that fail to evaluate or convert, and leftover keys.
        helper.validate();
        
        // Get validated options
        Configuration validatedOptions = helper.getOptions();
        
        // Additional validation for row generation
        validateRowLimits(validatedOptions);

        return validatedOptions.toMap();
    }

    /**
     * Builds a Configuration from the new options and checks it against the new physical columns
     * with the JVM default zone; the result has the same shape as for CREATE, defaults included.
     */
    public static Map<String, String> validateAlterTableOptions(String tableName, Map<String, String> oldOptions, Map<String, String> options, List<RowType.RowField> oldPhysicalColumns, List<RowType.RowField> newPhysicalColumns) {
        Configuration conf = new Configuration();
        // Round-tripping through a Configuration yields the same string map form that the CREATE
        // path passes to the helper directly.
        options.forEach(conf::setString);

        // validate connector type
        FakerTableHelper.validateConnectorType(conf.toMap());

        // Build schema for the datatype from physical fields
        final DataType dataType =  FakerTableHelper.buildDataTypeFromPhysicalFields(newPhysicalColumns);

        // Create factory used only for validation
        PublicFakerTableFactory factory = new PublicFakerTableFactory(tableName);

        // Create and run the helper using our custom class
        FakerTableHelper helper = new FakerTableHelper(factory, conf.toMap(), dataType, ZoneId.systemDefault());

        // validate() must run before getOptions() is read, because it writes default expressions
        // into those options.
        helper.validate();
        // Additional validation for row generation
        validateRowLimits(helper.getOptions());
        return helper.getOptions().toMap();
    }

    // DynamicTableFactory implementation used only for validation
    private static class PublicFakerTableFactory implements DynamicTableFactory {
        /**
         * Returned as the factory identifier, so messages from FactoryUtil, including the
         * unconsumed-key error, name the table.
         */
        private final String tableIdentifier;

        public PublicFakerTableFactory(String tableIdentifier) {
            this.tableIdentifier = tableIdentifier;
        }

        @Override
        public String factoryIdentifier() {
            return tableIdentifier;
        }

        @Override
        public Set<ConfigOption<?>> requiredOptions() {
            // Changelog mode and connector must both be present, or
            // FactoryUtil.validateFactoryOptions rejects the table; the base FactoryHelper also
            // counts these keys as consumed.
            Set<ConfigOption<?>> options = new HashSet<>();
            options.add(FakerOptions.CHANGELOG_MODE);
            options.add(FakerOptions.CONNECTOR);
            return options;
        }

        @Override
        public Set<ConfigOption<?>> optionalOptions() {
            // Optional keys are also counted as consumed by the base helper, so setting them never
            // trips the unconsumed-key check; their ranges are checked later in validateRowLimits.
            return Set.of(
                FakerOptions.ROWS_PER_SECOND,
                FakerOptions.NUMBER_OF_ROWS
            );
        }
    }
    
    // FactoryHelper implementation used only for validation
    private static class FakerTableHelper extends FactoryUtil.FactoryHelper<PublicFakerTableFactory> {
        /**
         * A ROW wrapping all physical columns; each top-level field is validated on its own.
         */
        private final DataType physicalType;
        /**
         * Passed to each field converter used when test-converting evaluated expressions.
         */
        private final ZoneId zoneId;
        
        public FakerTableHelper(PublicFakerTableFactory factory, Map<String, String> options, DataType physicalType, ZoneId zoneId) {
            super(factory, options);
            this.physicalType = physicalType;
            this.zoneId = zoneId;
        }
        
        @Override
        public Configuration getOptions() {
            // Exposes the base helper's own mutable Configuration rather than a copy, so defaults
            // written during validate() are visible to callers.
            return allOptions;
        }
        
        /**
         * The steps depend on order. validateFieldExpressions both adds defaults and marks
         * fields.* keys consumed, so the unconsumed-key check must come last, or every such key
         * would be reported as unknown.
         */
        @Override
        public void validate() {
            // First do the standard validation
            FactoryUtil.validateFactoryOptions(factory, allOptions);
            
            // validate expressions
            validateFieldExpressions();
            
            // validate unconsumed keys
            validateUnconsumedKeys(factory.factoryIdentifier(),
                    allOptions.keySet(), consumedOptionKeys, deprecatedOptionKeys);
        }
        
        /**
         * Custom validation for field expressions
         */
        private void validateFieldExpressions() {
            // A column with no options set still gets checked, because ensureDefaultExpressions
            // supplies its expressions first; with no columns the loop does nothing.
            for (DataTypes.Field field : DataType.getFields(physicalType)) {
                String fieldName = field.getName();
                LogicalType type = field.getDataType().getLogicalType();

                ensureDefaultExpressions(fieldName, type);

                validateSingleField(fieldName, type);

                // Marks the same keys extractExpressions reads. MAP uses key and value keys, and
                // ROW uses one key per sub-field, such as fields.addr.city.expression. Every other
                // type, ARRAY and MULTISET included, uses the field-level key.
                switch (type.getTypeRoot()) {
                    case MAP:
                        addConsumed("fields." + fieldName + ".key.expression");
                        addConsumed("fields." + fieldName + ".value.expression");
                        break;
                    case ROW:
                        RowType row = (RowType) type;
                        for (RowType.RowField sub : row.getFields()) {
                            addConsumed("fields." + fieldName + "." + sub.getName() + ".expression");
                        }
                        break;
                    default:
                        addConsumed("fields." + fieldName + ".expression");
                }

                // Accepted for every field type; validateSingleField has already range-checked it.
                addConsumed("fields." + fieldName + ".null-rate");

                // length is consumed only for collections, so setting it on a scalar field leaves
                // it unconsumed and the final check rejects it.
                if (Set.of(LogicalTypeRoot.ARRAY, LogicalTypeRoot.MULTISET, LogicalTypeRoot.MAP).contains(type.getTypeRoot())) {
                    addConsumed("fields." + fieldName + ".length");
                }
            }
        }

        /**
         * Keys absent from the options are skipped, so the consumed set holds only keys that the
         * user or a default actually set.
         */
        private void addConsumed(String key) {
            if (allOptions.containsKey(key)) {
                consumedOptionKeys.add(key);
            }
        }

        private void validateSingleField(String fieldName, LogicalType type) {
            LogicalTypeRoot root = type.getTypeRoot();

            // Checked first so an unsupported type fails with a clear message before any
            // expression or converter work.
            if (!SUPPORTED_TYPE_ROOTS.contains(root)) {
                throw new ValidationException("Unsupported type for field '" + fieldName + "': " + root);
            }

            // Defaults to 0 when unset. For example, 0.25 on a nullable column passes, 1.5 fails
            // the range check, and 0.25 on a NOT NULL column fails the nullability check.
            float nullRate = allOptions.get(ConfigOptions.key("fields." + fieldName + ".null-rate").floatType().defaultValue(0f));
            if (nullRate < 0 || nullRate > 1) {
                throw new ValidationException("Invalid null rate for field '" + fieldName + "': " + nullRate);
            }
            if (nullRate > 0 && !type.isNullable()) {
                throw new ValidationException("Field '" + fieldName + "' is non-nullable but has null-rate > 0.");
            }

            if (Set.of(LogicalTypeRoot.ARRAY, LogicalTypeRoot.MULTISET, LogicalTypeRoot.MAP).contains(root)) {
                // Defaults to 1, so an unset length passes; 0 or a negative value is rejected.
                int len = allOptions.get(ConfigOptions.key("fields." + fieldName + ".length").intType().defaultValue(1));
                if (len < 1) {
                    throw new ValidationException("Invalid collection length for field '" + fieldName + "'");
                }
            }

            // extractExpressions throws before the converter is looked up if any required
            // expression is missing.
            List<String> expressions = extractExpressions(fieldName, type);
            FakerFieldConverters.FieldConverter converter = FakerFieldConverters.getConverter(type, zoneId);

            // Evaluates each expression once and feeds the results to the converter in order, for
            // example key then value for a MAP. Any failure in either step, parse errors included,
            // becomes a ValidationException naming the field, with the cause attached.
            try {
                String[] result = expressions.stream()
                        .map(FAKER::expression)
                        .toArray(String[]::new);
                converter.convert(result);
            } catch (Exception e) {
                throw new ValidationException(
                        String.format("Invalid expression for field '%s'. Check the documentation for examples of supported expressions.", fieldName),
                        e
                );
            }
        }

        /**
         * Reads expressions in the same order, and with the same keys, that
         * validateFieldExpressions marks consumed; noDefaultValue yields null for an unset key.
         */
        private List<String> extractExpressions(String fieldName, LogicalType type) {
            List<String> expressions = new ArrayList<>();

            switch (type.getTypeRoot()) {
                case MAP:
                    expressions.add(allOptions.get(ConfigOptions.key("fields." + fieldName + ".key.expression").stringType().noDefaultValue()));
                    expressions.add(allOptions.get(ConfigOptions.key("fields." + fieldName + ".value.expression").stringType().noDefaultValue()));
                    break;
                case ROW:
                    RowType row = (RowType) type;
                    for (RowType.RowField sub : row.getFields()) {
                        expressions.add(allOptions.get(ConfigOptions.key("fields." + fieldName + "." + sub.getName() + ".expression").stringType().noDefaultValue()));
                    }
                    break;
                default:
                    expressions.add(allOptions.get(ConfigOptions.key("fields." + fieldName + ".expression").stringType().noDefaultValue()));
            }

            // A null means a key was neither set by the user nor filled by
            // ensureDefaultExpressions; the field is reported by name without listing which keys
            // are missing.
            if (expressions.stream().anyMatch(Objects::isNull)) {
                throw new ValidationException("Missing expression(s) for field: " + fieldName);
            }

            return expressions;
        }

        /**
         * Types outside this set, such as TIMESTAMP_WITH_TIME_ZONE, are rejected by
         * validateSingleField before any expression is evaluated.
         */
        private static final Set<LogicalTypeRoot> SUPPORTED_TYPE_ROOTS = EnumSet.of(
                LogicalTypeRoot.CHAR,
                LogicalTypeRoot.VARCHAR,
                LogicalTypeRoot.BINARY,
                LogicalTypeRoot.VARBINARY,
                LogicalTypeRoot.BOOLEAN,
                LogicalTypeRoot.DECIMAL,
                LogicalTypeRoot.TINYINT,
                LogicalTypeRoot.SMALLINT,
                LogicalTypeRoot.INTEGER,
                LogicalTypeRoot.BIGINT,
                LogicalTypeRoot.FLOAT,
                LogicalTypeRoot.DOUBLE,
                LogicalTypeRoot.DATE,
                LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE,
                LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE,
                LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE,
                LogicalTypeRoot.ARRAY,
                LogicalTypeRoot.MAP,
                LogicalTypeRoot.MULTISET,
                LogicalTypeRoot.ROW
        );
        
        private static void validateUnconsumedKeys(String factoryIdentifier,
                                                  Set<String> allOptionKeys, 
                                                  Set<String> consumedOptionKeys,
                                                  Set<String> deprecatedOptionKeys) {
            // FactoryUtil throws, listing each key in allOptionKeys that is neither consumed nor
            // deprecated.
            FactoryUtil.validateUnconsumedKeys(factoryIdentifier, allOptionKeys, consumedOptionKeys, deprecatedOptionKeys);
        }
        
        /**
         * Static so it can run on the raw map before any helper exists. The comparison ignores
         * case, so FAKER passes, and a missing key fails with its own message.
         */
        private static void validateConnectorType(Map<String, String> options) {
            final String connector = options.get(FactoryUtil.CONNECTOR.key());
            // Check if connector is set
            if (connector == null) {
                throw new ValidationException("'" + FactoryUtil.CONNECTOR.key() + "' is not set");
            }
            // Connector should be faker
            if (!CONNECTOR.equalsIgnoreCase(connector)) {
                throw new ValidationException("Unsupported connector : '" + connector + "'. Supported connector is " + CONNECTOR);
            }
        }

        /**
         * Keeps each column's name and order and converts its logical type to a DataType; an empty
         * list yields a ROW with no fields.
         */
        private static DataType buildDataTypeFromPhysicalFields(List<RowType.RowField> physicalFields) {
            return DataTypes.ROW(
                    physicalFields.stream()
                            .map(field -> DataTypes.FIELD(
                                    field.getName(),
                                    TypeConversions.fromLogicalToDataType(field.getType())
                            ))
                            .toArray(DataTypes.Field[]::new)
            );
        }

        /**
         * Writes a default expression for each expression key the field needs that the user left
         * unset, never replacing a user value. Collections get one element-type expression, and a
         * ROW gets one default per sub-field based on that sub-field's type.
         */
        private void ensureDefaultExpressions(String fieldName, LogicalType type) {
            switch (type.getTypeRoot()) {
                case MAP:
                    MapType mt = (MapType) type;
                    String keyPath = "fields." + fieldName + ".key.expression";
                    String valuePath = "fields." + fieldName + ".value.expression";

                    if (!allOptions.containsKey(keyPath)) {
                        allOptions.setString(keyPath, defaultExprForAtomic(mt.getKeyType()));
                    }
                    if (!allOptions.containsKey(valuePath)) {
                        allOptions.setString(valuePath, defaultExprForAtomic(mt.getValueType()));
                    }
                    break;

                case ROW:
                    RowType rt = (RowType) type;
                    for (RowType.RowField sub : rt.getFields()) {
                        String subPath = "fields." + fieldName + "." + sub.getName() + ".expression";
                        if (!allOptions.containsKey(subPath)) {
                            allOptions.setString(subPath, defaultExprForAtomic(sub.getType()));
                        }
                    }
                    break;

                case ARRAY:
                case MULTISET:
                    // Only ARRAY and MULTISET reach this branch, so the cast picked by the root
                    // test always matches the type.
                    LogicalType elem = type.getTypeRoot() == LogicalTypeRoot.ARRAY
                            ? ((ArrayType) type).getElementType()
                            : ((MultisetType) type).getElementType();

                    String path = "fields." + fieldName + ".expression";
                    if (!allOptions.containsKey(path)) {
                        allOptions.setString(path, defaultExprForAtomic(elem));
                    }
                    break;

                default:
                    String exprPath = "fields." + fieldName + ".expression";
                    if (!allOptions.containsKey(exprPath)) {
                        allOptions.setString(exprPath, defaultExprForAtomic(type));
                    }
            }
        }

        /**
         * Returns a Datafaker expression chosen by type root. Nested types, such as a ROW inside a
         * ROW or an ARRAY as a map value, fall to the default branch and get the same expression
         * as VARCHAR.
         */
        private String defaultExprForAtomic(LogicalType type) {
            switch (type.getTypeRoot()) {
                case CHAR:
                case VARCHAR:
                    return "#{letterify '?????'}";
                case BINARY:
                case VARBINARY:
                    return "#{letterify '??'}";
                case BOOLEAN:
                    return "#{options.option 'true','false'}";
                case DECIMAL:
                    return "#{number.randomDouble '3','-1000','1000'}";
                case TINYINT:
                case SMALLINT:
                case INTEGER:
                    // TINYINT, SMALLINT and INTEGER share one range, which fits the narrowest of
                    // them, TINYINT.
                    return "#{number.numberBetween '-128','127'}";
                case BIGINT:
                    return "#{number.numberBetween '-1000000','1000000'}";
                case FLOAT:
                case DOUBLE:
                    return "#{number.randomDouble '3','-999','999'}";
                case DATE:
                    return "#{date.past '7','DAYS'}";
                case TIME_WITHOUT_TIME_ZONE:
                    return "#{date.past '15','SECONDS'}";
                case TIMESTAMP_WITHOUT_TIME_ZONE:
                case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                    return "#{date.past '15','5','SECONDS'}";
                default:
                    return "#{letterify '?????'}";
            }
        }
    }

    /**
     * Validates that row generation limits are within acceptable bounds
     */
    private static void validateRowLimits(Configuration options) {
        // Get the row limit options
        Long rowsPerSecond = options.get(FakerOptions.ROWS_PER_SECOND);
        
        // Check rows per second is within limits
        if (rowsPerSecond != null && (rowsPerSecond < MIN_ALLOWED || rowsPerSecond > MAX_ALLOWED)) {
            // A null value skips the check. Otherwise a value outside 1..100000 fails; for
            // example, 0 reports "Invalid value for rows-per-second: 0. Must be between 1 and
            // 100000."
            throw new ValidationException(
                String.format("Invalid value for rows-per-second: %d. Must be between %d and %d.", 
                    rowsPerSecond, MIN_ALLOWED, MAX_ALLOWED)
            );
        }
        
        // Check number of rows is within limits if set
        Long numberOfRows = options.get(FakerOptions.NUMBER_OF_ROWS);
        // Uses the same inclusive bounds as rows-per-second, so a number-of-rows of 100000 passes
        // and 100001 fails.
        if (numberOfRows != null && (numberOfRows < MIN_ALLOWED || numberOfRows > MAX_ALLOWED)) {
            throw new ValidationException(
                String.format("Invalid value for number-of-rows: %d. Must be between %d and %d.", 
                    numberOfRows, MIN_ALLOWED, MAX_ALLOWED)
            );
        }
    }
}
