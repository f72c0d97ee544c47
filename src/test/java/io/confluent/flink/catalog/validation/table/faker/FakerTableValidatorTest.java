/*
 * Tests FakerTableValidator's create and alter validation. It checks the connector, the changelog
 * mode, the row limits and the per-field options, and it fills in a default generator expression
 * for each column, descending into arrays, maps and rows. Each test starts from a valid base of
 * connector faker in append mode and adds alternating key and value arguments. The create helper
 * validates a table named t.
 */
package io.confluent.flink.catalog.validation.table.faker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RawType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.RowType.RowField;
import org.apache.flink.table.types.logical.TimeType;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.Test;

class FakerTableValidatorTest {

    private static final List<RowField> COLUMNS = List.of(
            new RowField("name", new VarCharType(20)),
            new RowField("id", new BigIntType(false)),
            new RowField("tags", new ArrayType(new VarCharType(10))),
            new RowField("scores", new MapType(new VarCharType(5), new IntType())),
            new RowField("address", RowType.of(new LogicalType[] {new VarCharType(30), new IntType()},
                    new String[] {"street", "zip"})),
            new RowField("created", new TimestampType(3)));

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key. The result is a mutable HashMap, so tests can remove base entries from it.
     */
    private static Map<String, String> options(String... keyValues) {
        Map<String, String> options = new HashMap<>(Map.of("connector", "faker", "changelog.mode", "append"));
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put(keyValues[i], keyValues[i + 1]);
        }
        return options;
    }

    private static Map<String, String> create(Map<String, String> options, RowField... columns) {
        return FakerTableValidator.validateCreateTableOptions("t", options, List.of(columns));
    }

    @Test
    void createWritesDefaultExpressionsForEveryColumn() {
        Map<String, String> result = FakerTableValidator.validateCreateTableOptions("t",
                options("fields.name.expression", "#{Name.first_name}", "fields.tags.length", "3",
                        "rows-per-second", "100"),
                COLUMNS);
        // A user expression is kept, and every other column gets a default chosen by its type. For
        // example, BIGINT id gets a range of -1000000 to 1000000, while the INT map values and zip
        // get -128 to 127. Nested types use dotted paths such as fields.scores.key and
        // fields.address.zip.
        assertThat(result)
                .containsEntry("fields.name.expression", "#{Name.first_name}")
                .containsEntry("fields.id.expression", "#{number.numberBetween '-1000000','1000000'}")
                .containsEntry("fields.tags.expression", "#{letterify '?????'}")
                .containsEntry("fields.scores.key.expression", "#{letterify '?????'}")
                .containsEntry("fields.scores.value.expression", "#{number.numberBetween '-128','127'}")
                .containsEntry("fields.address.street.expression", "#{letterify '?????'}")
                .containsEntry("fields.address.zip.expression", "#{number.numberBetween '-128','127'}")
                .containsEntry("fields.created.expression", "#{date.past '15','5','SECONDS'}")
                .containsEntry("fields.tags.length", "3");
    }

    @Test
    void alterValidatesTheNewColumns() {
        List<RowField> newColumns = List.of(COLUMNS.get(0), new RowField("count", new IntType()));
        // The alter result gains a default expression for count, the column the alter adds to the
        // table.
        Map<String, String> result = FakerTableValidator.validateAlterTableOptions("t", options(), options(),
                List.of(COLUMNS.get(0)), newColumns);
        assertThat(result).containsKey("fields.count.expression");
        // A user expression for a new column is still checked: a letter pattern for the INT column
        // count is rejected.
        assertThatThrownBy(() -> FakerTableValidator.validateAlterTableOptions("t", options(),
                options("fields.count.expression", "#{letterify '??'}"), List.of(), newColumns))
                .isInstanceOf(ValidationException.class)
                .hasMessageContaining("Invalid expression for field 'count'");
    }

    @Test
    void rejectsMissingOrWrongConnectorAndChangelogMode() {
        // options() returns a fresh map on each call, so removing the connector here does not
        // affect any other test.
        Map<String, String> noConnector = options();
        noConnector.remove("connector");
        assertThatThrownBy(() -> create(noConnector, COLUMNS.get(0))).hasMessageContaining("'connector' is not set");
        assertThatThrownBy(() -> create(options("connector", "datagen"), COLUMNS.get(0)))
                .hasMessageContaining("Unsupported connector");
        Map<String, String> noMode = options();
        noMode.remove("changelog.mode");
        assertThatThrownBy(() -> create(noMode, COLUMNS.get(0))).hasMessageContaining("changelog.mode");
    }

    @Test
    void rejectsRowLimitsOutsideTheRange() {
        // rows-per-second 100000 and number-of-rows 1 are accepted. The values 0 and 100001 below
        // are rejected.
        assertThat(create(options("rows-per-second", "100000", "number-of-rows", "1"), COLUMNS.get(0)))
                .containsEntry("number-of-rows", "1");
        assertThatThrownBy(() -> create(options("rows-per-second", "0"), COLUMNS.get(0)))
                .hasMessageContaining("Invalid value for rows-per-second: 0");
        assertThatThrownBy(() -> create(options("number-of-rows", "100001"), COLUMNS.get(0)))
                .hasMessageContaining("Invalid value for number-of-rows: 100001");
    }

    @Test
    void rejectsOptionsNoColumnConsumes() {
        // name is a VARCHAR, so no column consumes a length option for it. In this test, length
        // applies only to the collection column tags.
        assertThatThrownBy(() -> create(options("fields.name.length", "2"), COLUMNS.get(0)))
                .hasMessageContaining("Unsupported options")
                .hasMessageContaining("fields.name.length");
        // A MAP column takes key and value expressions, not one of its own.
        assertThatThrownBy(() -> create(options("fields.scores.expression", "x"), COLUMNS.get(3)))
                .hasMessageContaining("fields.scores.expression");
    }

    @Test
    void rejectsInvalidFieldSettings() {
        // id is declared NOT NULL, so any positive null rate is refused.
        assertThatThrownBy(() -> create(options("fields.id.null-rate", "0.5"), COLUMNS.get(1)))
                .hasMessageContaining("non-nullable but has null-rate > 0");
        // A null rate of 2 falls outside the accepted range.
        assertThatThrownBy(() -> create(options("fields.name.null-rate", "2"), COLUMNS.get(0)))
                .hasMessageContaining("Invalid null rate");
        assertThatThrownBy(() -> create(options("fields.tags.length", "0"), COLUMNS.get(2)))
                .hasMessageContaining("Invalid collection length");
        assertThatThrownBy(() -> create(options("fields.name.expression", "#{NoSuch.provider}"), COLUMNS.get(0)))
                .hasMessageContaining("Invalid expression for field 'name'");
        assertThatThrownBy(() -> create(options(), new RowField("raw", new RawType<>(String.class,
                        org.apache.flink.api.common.typeutils.base.StringSerializer.INSTANCE))))
                .hasMessageContaining("Unsupported type for field 'raw'");
        // TIME(6) and TIMESTAMP(6) fail on precision, while the TIMESTAMP(3) column in COLUMNS
        // passes.
        assertThatThrownBy(() -> create(options(), new RowField("at", new TimeType(6))))
                .hasMessageContaining("Unsupported precision");
        assertThatThrownBy(() -> create(options(), new RowField("ts", new TimestampType(6))))
                .hasMessageContaining("Unsupported precision");
    }
}
