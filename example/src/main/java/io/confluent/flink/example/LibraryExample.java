/*
 * Validates a faker table the way a catalog would, then prints the accepted options sorted by key.
 * It then registers an Avro record schema for the value subject in a local registry and declares a
 * table whose value format reads with that schema id. The id must come from registration first,
 * because it is written into the table's options. Two explained plans then show how Flink plans a
 * write to that table and a read from it.
 */
package io.confluent.flink.example;

import io.confluent.flink.catalog.validation.table.faker.FakerTableValidator;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.LocalSchemaRegistry;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.RowType.RowField;
import org.apache.flink.table.types.logical.VarCharType;

/**
 * Does the host's part around the library: validates a faker table as the catalog would, then
 * declares a table on the confluent connector and prints the plans Flink makes for it.
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        // The raw options are checked against the table name and the two physical columns, id and
        // name, and only the returned map is printed. The expression option is keyed by the column
        // name it targets.
        Map<String, String> fakerOptions = FakerTableValidator.validateCreateTableOptions(
                "users",
                Map.of("connector", "faker", "changelog.mode", "append", "rows-per-second", "10",
                        "fields.name.expression", "#{Name.first_name}"),
                List.of(new RowField("id", new BigIntType()), new RowField("name", new VarCharType(32))));
        System.out.println("Validated faker table options:");
        // Copying into a TreeMap prints the options in key order, whatever the iteration order of
        // the returned map.
        new TreeMap<>(fakerOptions).forEach((key, value) -> System.out.println("  " + key + " = " + value));

        // The catalog registers the table's value schema and hands its id to the format.
        int schemaId = LocalSchemaRegistry.forUrl("mock://example").register("orders-value", new AvroSchema(
                new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Order\",\"fields\":["
                        + "{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"item\",\"type\":[\"null\",\"string\"]}]}")));
        TableEnvironment tableEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        // The registered id is spliced into 'value.avro-registry.schema-ids', and the registry URL
        // matches the one used to register it.
        tableEnv.executeSql("CREATE TABLE orders (id BIGINT NOT NULL, item STRING) WITH ("
                + "'connector' = 'confluent', 'kafka.topic' = 'orders', "
                + "'properties.bootstrap.servers' = '127.0.0.1:9092', "
                + "'value.format' = 'avro-registry', 'value.avro-registry.url' = 'mock://example', "
                + "'value.avro-registry.schema-ids' = '" + schemaId + "')");
        // Planning the INSERT uses the table as a sink, and the next statement plans a filtered
        // read from it as a source.
        System.out.println(tableEnv.explainSql("INSERT INTO orders VALUES (1, 'book')"));
        System.out.println(tableEnv.explainSql("SELECT item FROM orders WHERE id > 0"));
    }
}
