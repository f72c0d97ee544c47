/*
 * Builds, from a Flink logical type, a FieldConverter that turns text values produced by Faker
 * into Flink's internal data structures such as StringData, DecimalData and GenericRowData.
 * getConverter switches on the type root and, for ARRAY, MULTISET, MAP and ROW, builds the child
 * converters once up front, so an unsupported or badly parameterised nested type fails when the
 * converter is created rather than per record. Each converter receives a String array: scalar
 * types read only its first element, while collection types read the whole array and hand each
 * element to a child as a one-element array. Time-based types share getInstantPrecision and
 * getChronoUnit, which limit precision to 0, 3 or 9 fractional digits.
 */
package io.confluent.flink.catalog.validation.table.faker;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.apache.flink.shaded.guava33.com.google.common.base.Strings;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.BinaryType;
import org.apache.flink.table.types.logical.CharType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.MultisetType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarBinaryType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks;
import org.apache.flink.table.utils.DateTimeUtils;

/** Converters for parsing values from Faker into Flink's internal format. */
public class FakerFieldConverters {

    /**
     * Lengths, precision and scale are read once here so the returned lambdas capture plain
     * values. The zone is used by the DATE, TIME and TIMESTAMP_WITHOUT_TIME_ZONE converters and is
     * passed down to children.
     */
    public static FieldConverter getConverter(LogicalType type, ZoneId zoneId) {
        switch (type.getTypeRoot()) {
            case CHAR:
                {
                    final int charLen = ((CharType) type).getLength();
                    // Pads with spaces and then cuts to exactly the declared length, e.g. length 4
                    // turns "ab" into "ab  " and "abcdef" into "abcd".
                    return (String[] values) ->
                            StringData.fromString(
                                    Strings.padEnd(values[0], charLen, ' ').substring(0, charLen));
                }
            case VARCHAR:
                {
                    final int varcharLen = ((VarCharType) type).getLength();
                    // Only truncates and never pads: length 3 turns "hello" into "hel" and leaves
                    // "hi" as it is. Lengths count UTF-16 chars.
                    return (String[] values) ->
                            StringData.fromString(
                                    values[0].substring(0, Math.min(values[0].length(), varcharLen)));
                }
            case BINARY:
                {
                    final int binLen = ((BinaryType) type).getLength();
                    // Always yields exactly binLen bytes taken from the UTF-8 encoding. Shorter
                    // input is filled with zero bytes and longer input is cut, e.g. length 4 and
                    // "ab" give the two encoded bytes followed by two zero bytes.
                    return (String[] values) -> {
                        final byte[] bytes = values[0].getBytes(StandardCharsets.UTF_8);
                        final byte[] fixed = new byte[binLen];
                        System.arraycopy(bytes, 0, fixed, 0, Math.min(binLen, bytes.length));
                        return fixed;
                    };
                }
            case VARBINARY:
                {
                    final int varBinLen = ((VarBinaryType) type).getLength();
                    // Like BINARY but without padding: the result is as long as the UTF-8
                    // encoding, capped at varBinLen.
                    return (String[] values) -> {
                        final byte[] bytes = values[0].getBytes(StandardCharsets.UTF_8);
                        final byte[] out = new byte[Math.min(varBinLen, bytes.length)];
                        System.arraycopy(bytes, 0, out, 0, out.length);
                        return out;
                    };
                }
            case BOOLEAN:
                // parseBoolean yields true only for "true" in any letter case; any other text
                // gives false rather than an error.
                return (String[] values) -> Boolean.parseBoolean(values[0]);
            case TINYINT:
                // The numeric parsers throw NumberFormatException on text that does not parse or
                // is out of range, e.g. "200" for TINYINT.
                return (String[] values) -> Byte.parseByte(values[0]);
            case SMALLINT:
                return (String[] values) -> Short.parseShort(values[0]);
            case INTEGER:
                return (String[] values) -> Integer.parseInt(values[0]);
            case BIGINT:
                return (String[] values) -> Long.parseLong(values[0]);
            case FLOAT:
                return (String[] values) -> Float.parseFloat(values[0]);
            case DOUBLE:
                return (String[] values) -> Double.parseDouble(values[0]);
            case DECIMAL:
                {
                    final DecimalType decimal = (DecimalType) type;
                    // The text is parsed exactly as a BigDecimal and then fitted by DecimalData to
                    // the column's declared precision and scale.
                    return (String[] values) ->
                            DecimalData.fromBigDecimal(
                                    new BigDecimal(values[0]), decimal.getPrecision(), decimal.getScale());
                }
            case DATE:
                // Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
                // IllegalArgumentException otherwise. It reads the text in the JVM default time
                // zone, and the instant is then viewed in zoneId, so the date can shift when the
                // two zones differ.
                return (String[] values) -> {
                    final Instant instant = Timestamp.valueOf(values[0]).toInstant();
                    final LocalDate localDate = instant.atZone(zoneId).toLocalDate();
                    return DateTimeUtils.toInternal(localDate);
                };
            case TIME_WITHOUT_TIME_ZONE:
                {
                    // Precision is validated when the converter is built, so an unsupported TIME
                    // precision fails at creation rather than on each value.
                    final int timePrecision = getInstantPrecision(type);
                    return (String[] values) -> {
                        // Truncation drops digits beyond the precision, e.g. 12.345678 seconds
                        // become 12.345 at precision 3 and 12 at precision 0.
                        final Instant instant =
                                Timestamp.valueOf(values[0])
                                        .toInstant()
                                        .truncatedTo(getChronoUnit(timePrecision));
                        // Only the time of day in zoneId is kept; the date part of the text is
                        // discarded.
                        final LocalTime time = instant.atZone(zoneId).toLocalTime();
                        return DateTimeUtils.toInternal(time);
                    };
                }
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                {
                    final int tsPrecision = getInstantPrecision(type);
                    return (String[] values) -> {
                        final Instant instant =
                                Timestamp.valueOf(values[0])
                                        .toInstant()
                                        .truncatedTo(getChronoUnit(tsPrecision));
                        // Same steps as TIME, but the full local date-time in zoneId is kept.
                        final LocalDateTime ldt = instant.atZone(zoneId).toLocalDateTime();
                        return TimestampData.fromLocalDateTime(ldt);
                    };
                }
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                {
                    final int ltzPrecision = getInstantPrecision(type);
                    return (String[] values) -> {
                        final Instant instant =
                                Timestamp.valueOf(values[0])
                                        .toInstant()
                                        .truncatedTo(getChronoUnit(ltzPrecision));
                        // No zoneId conversion happens here: the instant read from the text in the
                        // JVM default zone is stored directly.
                        return TimestampData.fromInstant(instant);
                    };
                }
            case ARRAY:
                {
                    final ArrayType arrayType = (ArrayType) type;
                    final FieldConverter elementConverter =
                            getConverter(arrayType.getElementType(), zoneId);
                    // One element per input string, so an empty input gives an empty array. Each
                    // element converter sees a one-element array, so a nested collection receives
                    // only a single value.
                    return (String[] values) -> {
                        final Object[] arr = new Object[values.length];
                        for (int i = 0; i < values.length; i++) {
                            arr[i] = elementConverter.convert(new String[] {values[i]});
                        }
                        return new GenericArrayData(arr);
                    };
                }
            case MULTISET:
                {
                    final MultisetType multiType = (MultisetType) type;
                    final FieldConverter multiElementConverter =
                            getConverter(multiType.getElementType(), zoneId);
                    // Counts how often each converted element occurs, e.g. ["a", "b", "a"] gives
                    // {a=2, b=1}; equality of the converted objects decides what counts as a
                    // repeat.
                    return (String[] values) -> {
                        final Map<Object, Integer> map = new HashMap<>();
                        for (String val : values) {
                            final Object key = multiElementConverter.convert(new String[] {val});
                            map.put(key, map.getOrDefault(key, 0) + 1);
                        }
                        return new GenericMapData(map);
                    };
                }
            case MAP:
                {
                    final MapType mapType = (MapType) type;

                    final FieldConverter keyConverter = getConverter(mapType.getKeyType(), zoneId);
                    final FieldConverter valueConverter =
                            getConverter(mapType.getValueType(), zoneId);

                    // Reads the input as alternating key and value strings, e.g. ["k1", "1", "k2",
                    // "2"] gives {k1=1, k2=2}. A repeated key keeps its last value, and an
                    // odd-length input throws ArrayIndexOutOfBoundsException on values[i + 1].
                    return (String[] values) -> {
                        final Map<Object, Object> map = new HashMap<>();
                        for (int i = 0; i < values.length; i += 2) {
                            final Object key = keyConverter.convert(new String[] {values[i]});
                            final Object value =
                                    valueConverter.convert(new String[] {values[i + 1]});
                            map.put(key, value);
                        }
                        return new GenericMapData(map);
                    };
                }
            case ROW:
                {
                    final RowType rowType = (RowType) type;
                    final FieldConverter[] converters =
                            rowType.getChildren().stream()
                                    .map(t -> getConverter(t, zoneId))
                                    .toArray(FieldConverter[]::new);
                    // Field i is filled from values[i]: extra strings are ignored, and fewer
                    // strings than fields throw ArrayIndexOutOfBoundsException.
                    return (String[] values) -> {
                        final GenericRowData row = new GenericRowData(converters.length);
                        for (int i = 0; i < converters.length; i++) {
                            row.setField(i, converters[i].convert(new String[] {values[i]}));
                        }
                        return row;
                    };
                }
        }
        // Reached for every type root without a case, including types nested inside collections or
        // rows, because children are built eagerly.
        throw new ValidationException("Unsupported data type: " + type);
    }

    /**
     * Maps a precision accepted by getInstantPrecision to the truncation unit: 0 digits to
     * seconds, 3 to milliseconds and 9 to nanoseconds.
     */
    private static ChronoUnit getChronoUnit(int precision) {
        switch (precision) {
            case 0:
                return ChronoUnit.SECONDS;
            case 3:
                return ChronoUnit.MILLIS;
            case 9:
                return ChronoUnit.NANOS;
            default:
                throw new ValidationException("Unsupported precision. Use 0, 3, or 9.");
        }
    }

    /**
     * Reads the fractional-second precision of a TIME or TIMESTAMP type and rejects all other
     * values, e.g. TIMESTAMP(6), even though Flink itself allows it.
     */
    private static int getInstantPrecision(LogicalType type) {
        final int precision = LogicalTypeChecks.getPrecision(type);
        if (precision != 0 && precision != 3 && precision != 9) {
            throw new ValidationException("Unsupported precision. Only 0, 3, or 9 supported.");
        }
        return precision;
    }

    // --------------------------------------------------------------------------------------------

    @FunctionalInterface
    public interface FieldConverter extends Serializable {
        /**
         * Receives the Faker strings for one field and returns the internal value. Because the
         * interface extends Serializable, the lambdas returned by getConverter are serializable
         * together with the values they capture.
         */
        Object convert(String[] values);
    }

    private FakerFieldConverters() {}
}
