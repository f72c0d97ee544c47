/*
 * Checks that AvroRegistryDeserializationSchema reads back what the serialization schema writes,
 * reusing the schemas, types and registration helpers of the serialization test. Each scenario
 * runs with use-schema-registry-deserializer set to both false and true. The scenarios cover
 * prefixed, unprefixed and automatic wire encodings, Avro container files, one column per record
 * subject, and failure on unreadable bytes.
 */
package io.confluent.flink.formats.registry.avro;

import static io.confluent.flink.formats.registry.avro.AvroRegistrySerializationSchemaTest.CUSTOMER;
import static io.confluent.flink.formats.registry.avro.AvroRegistrySerializationSchemaTest.CUSTOMER_TYPE;
import static io.confluent.flink.formats.registry.avro.AvroRegistrySerializationSchemaTest.ORDER;
import static io.confluent.flink.formats.registry.avro.AvroRegistrySerializationSchemaTest.ORDER_TYPE;
import static io.confluent.flink.formats.registry.avro.AvroRegistrySerializationSchemaTest.URL;
import static io.confluent.flink.formats.registry.avro.AvroRegistrySerializationSchemaTest.opened;
import static io.confluent.flink.formats.registry.avro.AvroRegistrySerializationSchemaTest.order;
import static io.confluent.flink.formats.registry.avro.AvroRegistrySerializationSchemaTest.register;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.confluent.flink.formats.registry.RegistryFormatOptions.WireEncodingMode;
import io.confluent.flink.formats.registry.SchemaRegistryConfig;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.file.DataFileWriter;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericData;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericDatumWriter;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.metrics.groups.UnregisteredMetricsGroup;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.InvalidSchemaRegistryInputException;
import org.apache.flink.util.UserCodeClassLoader;
import org.junit.jupiter.api.Test;

class AvroRegistryDeserializationSchemaTest {

    /**
     * Builds and opens the schema. Format options go to the constructor, while job options reach
     * it only through the initialization context, so switches of both kinds can be tested. The
     * class loader is null.
     */
    static AvroRegistryDeserializationSchema reader(SchemaRegistryConfig config, DataType type,
            Map<String, String> formatOptions, Map<String, String> jobOptions) throws Exception {
        AvroRegistryDeserializationSchema schema = new AvroRegistryDeserializationSchema(
                config, (RowType) type.getLogicalType(), null, Configuration.fromMap(formatOptions));
        schema.open(new DeserializationSchema.InitializationContext() {
            @Override
            public MetricGroup getMetricGroup() {
                return new UnregisteredMetricsGroup();
            }

            @Override
            public UserCodeClassLoader getUserCodeClassLoader() {
                return null;
            }

            @Override
            public Configuration getJobConfiguration() {
                return Configuration.fromMap(jobOptions);
            }
        }, false);
        return schema;
    }

    static List<RowData> read(AvroRegistryDeserializationSchema schema, byte[] value) throws Exception {
        List<RowData> rows = new ArrayList<>();
        // Wraps the bytes as the value of a record with a null key at topic orders, partition 0,
        // offset 0. The collector gathers every row emitted.
        schema.deserialize(new ConsumerRecord<>("orders", 0, 0L, null, value), new ListCollector<>(rows));
        return rows;
    }

    /**
     * Points at one schema id, with no subjects and the given wire encoding.
     */
    static SchemaRegistryConfig config(int id, WireEncodingMode mode) {
        return new SchemaRegistryConfig(URL, List.of(id), List.of(), mode, null);
    }

    @Test
    void readsWhatTheSerializationSchemaWroteWithEachEncodingAndReader() throws Exception {
        int id = register(ORDER);
        byte[] prefixed = opened(config(id, WireEncodingMode.PREFIXED), ORDER_TYPE, false).serialize(order(3));
        // Drops the first five bytes, the registry header of one magic byte and a four-byte schema
        // id, which leaves plain Avro binary.
        byte[] unprefixed = Arrays.copyOfRange(prefixed, 5, prefixed.length);
        for (String useRegistryDeserializer : List.of("false", "true")) {
            Map<String, String> options = Map.of("use-schema-registry-deserializer", useRegistryDeserializer);
            assertThat(read(reader(config(id, WireEncodingMode.PREFIXED), ORDER_TYPE, options, Map.of()), prefixed))
                    .containsExactly(order(3));
            assertThat(read(reader(config(id, WireEncodingMode.UNPREFIXED), ORDER_TYPE, options, Map.of()), unprefixed))
                    .containsExactly(order(3));
            AvroRegistryDeserializationSchema automatic =
                    reader(config(id, WireEncodingMode.AUTOMATIC), ORDER_TYPE, options, Map.of());
            assertThat(read(automatic, prefixed)).containsExactly(order(3));
            assertThat(read(automatic, unprefixed)).containsExactly(order(3));
            // A null value yields no rows rather than an error.
            assertThat(read(automatic, null)).isEmpty();
        }
    }

    @Test
    void contextWithAWriterSchemaDecodesRightAfterTheRegistryHeader() throws Exception {
        int id = register(ORDER);
        SchemaRegistryConfig config = config(id, WireEncodingMode.PREFIXED);
        byte[] message = opened(config, ORDER_TYPE, false).serialize(order(3));
        // The context gives the same schema as both writer and reader, so decoding starts right
        // after the header. Try-with-resources closes the deserializer.
        try (AvroRegistryDeserializer deserializer = new AvroRegistryDeserializer(
                List.of(new AvroDeserializationContext(id, ORDER, ORDER, (RowType) ORDER_TYPE.getLogicalType())),
                config, config.createClient(null), new UnregisteredMetricsGroup(), false, new Configuration())) {
            assertThat(deserializer.deserialize("orders", new RecordHeaders(), message)).isEqualTo(order(3));
        }
    }

    @Test
    void readsAvroContainerFilesUnlessDisabledByFormatOrJobOption() throws Exception {
        int id = register(CUSTOMER);
        GenericRecord customer = new GenericData.Record(CUSTOMER);
        customer.put("name", "from a file");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(CUSTOMER))) {
            writer.create(CUSTOMER, file);
            writer.append(customer);
        }
        DataType type = CUSTOMER_TYPE;
        for (String useRegistryDeserializer : List.of("false", "true")) {
            Map<String, String> options = Map.of("use-schema-registry-deserializer", useRegistryDeserializer);
            // An Avro container file carries its own schema, so it decodes even in unprefixed
            // mode. The job option disable-avro-file-reader turns this off, and the same bytes
            // then fail.
            assertThat(read(reader(config(id, WireEncodingMode.UNPREFIXED), type, options, Map.of()), file.toByteArray()))
                    .containsExactly(GenericRowData.of(StringData.fromString("from a file")));
            assertThatThrownBy(() -> read(reader(config(id, WireEncodingMode.UNPREFIXED), type, options,
                    Map.of("disable-avro-file-reader", "true")), file.toByteArray()))
                    .isInstanceOf(InvalidSchemaRegistryInputException.class);
        }
    }

    @Test
    void recordNameStrategyFillsTheMatchingSlot() throws Exception {
        int orderId = register(ORDER);
        int customerId = register(CUSTOMER);
        GenericRecord customer = new GenericData.Record(CUSTOMER);
        customer.put("name", "Bo");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the registry header with the customer id, then the customer record in plain Avro
        // binary.
        new io.confluent.flink.formats.registry.SchemaRegistryCoder(customerId).writeSchema(out);
        var encoder = io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.io
                .EncoderFactory.get().binaryEncoder(out, null);
        new GenericDatumWriter<GenericRecord>(CUSTOMER).write(customer, encoder);
        encoder.flush();

        DataType type = DataTypes.ROW(DataTypes.FIELD("order", ORDER_TYPE.nullable()),
                DataTypes.FIELD("customer", CUSTOMER_TYPE));
        // The two ids and subjects line up in order with the row columns order and customer, under
        // the automatic encoding.
        SchemaRegistryConfig config = new SchemaRegistryConfig(URL, List.of(orderId, customerId),
                List.of("orders-shop.Order-value", "orders-shop.Customer-value"), WireEncodingMode.AUTOMATIC, null);
        for (String useRegistryDeserializer : List.of("false", "true")) {
            // Only the slot whose record matches the written schema is filled, so order stays
            // null.
            assertThat(read(reader(config, type, Map.of("use-schema-registry-deserializer", useRegistryDeserializer),
                    Map.of()), out.toByteArray()))
                    .containsExactly(GenericRowData.of(null, GenericRowData.of(StringData.fromString("Bo"))));
        }
    }

    @Test
    void garbageFailsWithEveryAttempt() throws Exception {
        AvroRegistryDeserializationSchema automatic =
                reader(config(register(ORDER), WireEncodingMode.AUTOMATIC), ORDER_TYPE, Map.of(), Map.of());
        // Three bytes fit no encoding. The thrown error carries two suppressed exceptions from the
        // failed attempts.
        assertThatThrownBy(() -> read(automatic, new byte[] {7, 7, 7}))
                .isInstanceOf(InvalidSchemaRegistryInputException.class)
                .hasMessage("Failed to deserialize Avro record.")
                .satisfies(e -> assertThat(e.getSuppressed()).hasSize(2));
    }
}
