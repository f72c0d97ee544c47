/*
 * Tests turning Flink rows into registry-framed Avro bytes with AvroRegistrySerializationSchema.
 * Each test registers Avro schemas under a shared registry URL and builds a SchemaRegistryConfig
 * from the returned ids, plus subjects when columns are picked by record. It then opens the
 * serializer and decodes the output with a plain Avro reader after checking the five-byte header.
 * Schemas must be registered before open(), because open() resolves the configured ids and fails
 * on an id the registry does not know.
 */
package io.confluent.flink.formats.registry.avro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.confluent.flink.formats.registry.RegistryFormatOptions.WireEncodingMode;
import io.confluent.flink.formats.registry.SchemaRegistryConfig;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.LocalSchemaRegistry;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericDatumReader;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericRecord;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.io.DecoderFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.GenericMapData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.InvalidSchemaRegistryInputException;
import org.apache.flink.util.UserCodeClassLoader;
import org.junit.jupiter.api.Test;

class AvroRegistrySerializationSchemaTest {

    /**
     * The URL is used both by register() and by every config, so the serializer looks ids up in
     * the same registry the test wrote to.
     */
    static final String URL = "mock://avro-registry-test";

    /**
     * The schema covers each conversion checked below: a long, a nullable string as a union with
     * null first, an array, a map of int, a decimal stored as bytes with precision 10 and scale 2,
     * a timestamp-millis long, and a nested record.
     */
    static final Schema ORDER = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"shop\","
            + "\"fields\":[{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"name\",\"type\":[\"null\",\"string\"]},"
            + "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
            + "{\"name\":\"attrs\",\"type\":{\"type\":\"map\",\"values\":\"int\"}},"
            + "{\"name\":\"price\",\"type\":{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":10,\"scale\":2}},"
            + "{\"name\":\"ts\",\"type\":{\"type\":\"long\",\"logicalType\":\"timestamp-millis\"}},"
            + "{\"name\":\"address\",\"type\":{\"type\":\"record\",\"name\":\"Address\",\"fields\":[{\"name\":\"city\",\"type\":\"string\"}]}}]}");

    static final Schema CUSTOMER = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Customer\",\"namespace\":\"shop\","
            + "\"fields\":[{\"name\":\"name\",\"type\":\"string\"}]}");

    /**
     * Matches ORDER field by field and in the same order, and nullability follows the Avro side:
     * only name is nullable, matching its null union, while every other field is NOT NULL.
     */
    static final DataType ORDER_TYPE = DataTypes.ROW(
            DataTypes.FIELD("id", DataTypes.BIGINT().notNull()),
            DataTypes.FIELD("name", DataTypes.STRING()),
            DataTypes.FIELD("tags", DataTypes.ARRAY(DataTypes.STRING().notNull()).notNull()),
            DataTypes.FIELD("attrs", DataTypes.MAP(DataTypes.STRING().notNull(), DataTypes.INT().notNull()).notNull()),
            DataTypes.FIELD("price", DataTypes.DECIMAL(10, 2).notNull()),
            DataTypes.FIELD("ts", DataTypes.TIMESTAMP(3).notNull()),
            DataTypes.FIELD("address", DataTypes.ROW(DataTypes.FIELD("city", DataTypes.STRING().notNull())).notNull()))
            .notNull();

    /**
     * Unlike ORDER_TYPE, the row itself stays nullable, so the customer column can be null in the
     * record-name test.
     */
    static final DataType CUSTOMER_TYPE = DataTypes.ROW(DataTypes.FIELD("name", DataTypes.STRING().notNull()));

    /**
     * Uses the schema's full name as the subject, e.g. "shop.Order", which is the subject string
     * the record-name test lists, and returns the id the registry assigns.
     */
    static int register(Schema schema) throws Exception {
        return LocalSchemaRegistry.forUrl(URL).register(schema.getFullName(), new AvroSchema(schema));
    }

    /**
     * Uses AUTOMATIC wire encoding with a null last argument; in the record-name test, ids and
     * subjects line up by position.
     */
    static SchemaRegistryConfig config(List<Integer> ids, List<String> subjects) {
        return new SchemaRegistryConfig(URL, ids, subjects, WireEncodingMode.AUTOMATIC, null);
    }

    /**
     * byRecord selects the mode where one of several record columns is written. The context
     * returns null for both the metric group and the class loader, so these tests rely on open()
     * not using either.
     */
    static AvroRegistrySerializationSchema opened(SchemaRegistryConfig config, DataType type, boolean byRecord)
            throws Exception {
        AvroRegistrySerializationSchema schema =
                new AvroRegistrySerializationSchema(config, (RowType) type.getLogicalType(), byRecord);
        schema.open(new SerializationSchema.InitializationContext() {
            @Override
            public MetricGroup getMetricGroup() {
                return null;
            }

            @Override
            public UserCodeClassLoader getUserCodeClassLoader() {
                return null;
            }
        });
        return schema;
    }

    /**
     * Field values follow ORDER_TYPE order; only id and name vary with the argument, e.g. 5 gives
     * name "o5", while price is 12.34 at precision 10, scale 2.
     */
    static GenericRowData order(long id) {
        return GenericRowData.of(id, StringData.fromString("o" + id),
                new GenericArrayData(new Object[] {StringData.fromString("x")}),
                new GenericMapData(Map.of(StringData.fromString("k"), 7)),
                DecimalData.fromBigDecimal(new BigDecimal("12.34"), 10, 2),
                TimestampData.fromEpochMillis(1_700_000_000_123L),
                GenericRowData.of(StringData.fromString("Berlin")));
    }

    /**
     * Expects the framing: byte 0 is zero, bytes 1 to 4 hold the schema id as a big-endian int
     * (ByteBuffer's default order), and the rest is the Avro binary body read with the given
     * schema.
     */
    static Object readPlain(byte[] bytes, Schema schema, int expectedId) throws Exception {
        // Offset 0 and length 5 bound the view to the header, so the get and getInt calls read
        // only those bytes.
        ByteBuffer header = ByteBuffer.wrap(bytes, 0, 5);
        assertThat(header.get()).isZero();
        assertThat(header.getInt()).isEqualTo(expectedId);
        // The decoder starts at offset 5 and reads length minus 5 bytes, so the header is skipped.
        return new GenericDatumReader<>(schema).read(null,
                DecoderFactory.get().binaryDecoder(bytes, 5, bytes.length - 5, null));
    }

    @Test
    void writesRowsAgainstTheRegisteredSchema() throws Exception {
        int id = register(ORDER);
        byte[] bytes = opened(config(List.of(id), List.of()), ORDER_TYPE, false).serialize(order(5));

        GenericRecord record = (GenericRecord) readPlain(bytes, ORDER, id);
        assertThat(record.get("id")).isEqualTo(5L);
        assertThat(record.get("name").toString()).isEqualTo("o5");
        assertThat(record.get("tags").toString()).isEqualTo("[x]");
        assertThat(record.get("attrs").toString()).isEqualTo("{k=7}");
        // The decimal comes back as the bytes of its unscaled two's-complement integer; 1234 with
        // scale 2 gives 12.34.
        assertThat(new BigDecimal(new BigInteger(((ByteBuffer) record.get("price")).array()), 2))
                .isEqualTo(new BigDecimal("12.34"));
        // timestamp-millis is written as plain epoch milliseconds, equal to the value the row was
        // built from.
        assertThat(record.get("ts")).isEqualTo(1_700_000_000_123L);
        assertThat(((GenericRecord) record.get("address")).get("city").toString()).isEqualTo("Berlin");
    }

    @Test
    void recordNameStrategyWritesTheFirstNonNullColumnWithItsId() throws Exception {
        // The outer row holds one nullable column per registered record. With byRecord the
        // serializer writes the first non-null column and frames it with the id at the same list
        // position.
        int orderId = register(ORDER);
        int customerId = register(CUSTOMER);
        // ORDER_TYPE is made nullable here because the order column is set to null in the row
        // below.
        DataType type = DataTypes.ROW(DataTypes.FIELD("order", ORDER_TYPE.nullable()),
                DataTypes.FIELD("customer", CUSTOMER_TYPE));
        AvroRegistrySerializationSchema schema =
                opened(config(List.of(orderId, customerId), List.of("shop.Order", "shop.Customer")), type, true);
        // Order is null, so customer is the first non-null column and the bytes must carry
        // customerId. When both columns are null, nothing can be written and the serializer
        // throws.
        byte[] bytes = schema.serialize(GenericRowData.of(null, GenericRowData.of(StringData.fromString("Ann"))));
        assertThat(((GenericRecord) readPlain(bytes, CUSTOMER, customerId)).get("name").toString()).isEqualTo("Ann");
        assertThatThrownBy(() -> schema.serialize(GenericRowData.of(null, null)))
                .isInstanceOf(InvalidSchemaRegistryInputException.class)
                .hasMessage("Cannot write AVRO record.");
    }

    @Test
    void primitiveSchemasAreWrittenFromASingleFieldRowAndNullRowsGiveNull() throws Exception {
        // A primitive string schema takes a one-field row; the value of v is written as a bare
        // Avro string, not wrapped in a record.
        Schema string = Schema.create(Schema.Type.STRING);
        int id = register(string);
        AvroRegistrySerializationSchema schema =
                opened(config(List.of(id), List.of()), DataTypes.ROW(DataTypes.FIELD("v", DataTypes.STRING())), false);
        assertThat(readPlain(schema.serialize(GenericRowData.of(StringData.fromString("hi"))), string, id).toString())
                .isEqualTo("hi");
        // The cast gives the null argument the RowData type; a null row yields null instead of a
        // byte array.
        assertThat(schema.serialize((RowData) null)).isNull();
    }

    @Test
    void unknownSchemaIdFailsOnOpen() {
        // Id 9999 was never registered, so open() inside opened() fails and the message names the
        // id.
        assertThatThrownBy(() -> opened(config(List.of(9999), List.of()), ORDER_TYPE, false))
                .hasMessageContaining("Schema 9999 not found");
    }
}
