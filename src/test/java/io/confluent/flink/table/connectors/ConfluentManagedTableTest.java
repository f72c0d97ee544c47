/*
 * Runs Flink SQL tables on the confluent connector against a one-node Kafka cluster that is
 * started once for the class and closed afterwards. startBroker creates the topics the tests write
 * to. table() builds CREATE TABLE statements whose topic equals the table name, and collect() runs
 * a query until its bounded scan ends. All tests share one TableEnvironment, so each table name is
 * created only once across the class. The rejection cases only register tables and plan a query;
 * they expect the connector's option checks to fail at planning time.
 */
package io.confluent.flink.table.connectors;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.LocalSchemaRegistry;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.CloseableIterator;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(180)
/** Runs tables on the {@code confluent} connector from Flink SQL against a Kafka broker on 127.0.0.1. */
class ConfluentManagedTableTest {

    /**
     * Shared by all tests: built and started in startBroker and closed in stopBroker.
     */
    private static KafkaClusterTestKit cluster;
    /**
     * Tables created in one test stay in this environment's catalog for later tests.
     */
    private static TableEnvironment tableEnv;

    @BeforeAll
    static void startBroker() throws Exception {
        // One combined node acts as both broker and controller. With only one broker, the internal
        // transaction and offsets topics need replication factor 1 and min ISR 1, because Kafka's
        // defaults ask for more replicas than exist.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                        .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("listeners", "EXTERNAL://127.0.0.1:0,CONTROLLER://127.0.0.1:0")
                .setConfigProp("transaction.state.log.replication.factor", "1")
                .setConfigProp("transaction.state.log.min.isr", "1")
                .setConfigProp("offsets.topic.replication.factor", "1")
                .build();
        // Format, startup and the readiness wait must run in this order before any admin call can
        // reach the broker.
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        try (Admin admin = Admin.create(cluster.clientProperties())) {
            // Each topic has one partition and one replica. The names match the tables created by
            // the tests, since table() reuses the table name as the topic.
            admin.createTopics(List.of(new NewTopic("appends", 1, (short) 1), new NewTopic("changes", 1, (short) 1),
                    new NewTopic("latest", 1, (short) 1), new NewTopic("registry", 1, (short) 1))).all().get();
        }
        tableEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());
        // Parallelism 1 gives each job a single reader over the single partition, so rows keep
        // their write order for containsExactly. With the "none" restart strategy, a failing job
        // fails the test instead of restarting.
        tableEnv.getConfig().set("execution.checkpointing.interval", "200 ms");
        tableEnv.getConfig().set("parallelism.default", "1");
        tableEnv.getConfig().set("restart-strategy.type", "none");
    }

    @AfterAll
    static void stopBroker() throws Exception {
        cluster.close();
    }

    /**
     * The options argument is appended after the fixed options, so it must be empty or start with
     * a comma, e.g. ", 'value.format' = 'json'". With the latest-offset bounded mode, the scan
     * stops at the offsets found at start, which lets collect() return.
     */
    static String table(String name, String columns, String options) {
        return String.format("CREATE TABLE %s (%s) WITH ('connector' = 'confluent', 'kafka.topic' = '%s', "
                + "'properties.bootstrap.servers' = '%s', 'kafka.consumer.isolation-level' = 'read_committed', "
                + "'kafka.producer.transaction.timeout.ms' = '60000', 'scan.bounded.mode' = 'latest-offset'%s)", name, columns, name, cluster.bootstrapServers(), options);
    }

    /**
     * Drains the result into a list; the loop ends only because every table is read with a bounded
     * scan.
     */
    static List<Row> collect(String query) throws Exception {
        final List<Row> rows = new ArrayList<>();
        try (CloseableIterator<Row> it = tableEnv.executeSql(query).collect()) {
            it.forEachRemaining(rows::add);
        }
        return rows;
    }

    @Test
    void appendTableWritesAndReadsRows() throws Exception {
        tableEnv.executeSql(table("appends", "id INT, name STRING", ", 'value.format' = 'json'"));
        // await() blocks until the insert job finishes, so both rows are written before the select
        // starts.
        tableEnv.executeSql("INSERT INTO appends VALUES (1, 'a'), (2, 'b')").await();
        assertThat(collect("SELECT * FROM appends")).containsExactly(Row.of(1, "a"), Row.of(2, "b"));
    }

    @Test
    void retractTableKeepsUpdateBeforeAndUpsertTableKeepsTheLatestRow() throws Exception {
        // Writes Debezium JSON change events with a plain producer. Calling get() after each send
        // waits for the broker's acknowledgement, so all four events are in the topic, in order,
        // before the table reads them.
        Properties producerProperties = cluster.clientProperties();
        try (KafkaProducer<String, String> producer =
                new KafkaProducer<>(producerProperties, new StringSerializer(), new StringSerializer())) {
            // Two creates (ids 1 and 2), an update of id 1 from a to c, then a delete of id 2.
            for (String change : List.of(
                    "{\"before\":null,\"after\":{\"id\":1,\"name\":\"a\"},\"op\":\"c\"}",
                    "{\"before\":null,\"after\":{\"id\":2,\"name\":\"b\"},\"op\":\"c\"}",
                    "{\"before\":{\"id\":1,\"name\":\"a\"},\"after\":{\"id\":1,\"name\":\"c\"},\"op\":\"u\"}",
                    "{\"before\":{\"id\":2,\"name\":\"b\"},\"after\":null,\"op\":\"d\"}")) {
                producer.send(new ProducerRecord<>("changes", change)).get();
            }
        }
        tableEnv.executeSql(table("changes", "id INT, name STRING",
                ", 'changelog.mode' = 'retract', 'value.format' = 'debezium-json'"));
        // In retract mode the update becomes an UPDATE_BEFORE/UPDATE_AFTER pair and the delete
        // becomes a DELETE carrying the before image.
        assertThat(collect("SELECT * FROM changes")).containsExactly(
                Row.ofKind(RowKind.INSERT, 1, "a"), Row.ofKind(RowKind.INSERT, 2, "b"),
                Row.ofKind(RowKind.UPDATE_BEFORE, 1, "a"), Row.ofKind(RowKind.UPDATE_AFTER, 1, "c"),
                Row.ofKind(RowKind.DELETE, 2, "b"));

        // The upsert table is keyed by id, with JSON for both the Kafka key and value.
        tableEnv.executeSql(table("latest", "id INT, name STRING, PRIMARY KEY (id) NOT ENFORCED",
                ", 'changelog.mode' = 'upsert', 'key.format' = 'json', 'value.format' = 'json'"));
        tableEnv.executeSql("INSERT INTO latest SELECT * FROM changes").await();
        // The changelog read back is folded instead of matched exactly: INSERT and UPDATE_AFTER
        // put the row, any other kind removes the key. Traced: id 1 goes a then c, id 2 goes b
        // then is removed, leaving only {1=c}.
        Map<Integer, String> latest = new TreeMap<>();
        for (Row row : collect("SELECT * FROM latest")) {
            if (row.getKind() == RowKind.INSERT || row.getKind() == RowKind.UPDATE_AFTER) {
                latest.put((Integer) row.getField(0), (String) row.getField(1));
            } else {
                latest.remove((Integer) row.getField(0));
            }
        }
        assertThat(latest).containsExactly(Map.entry(1, "c"));
    }

    @Test
    void avroRegistryFormatsWriteAndReadThroughKafka() throws Exception {
        // Both schemas are registered under the same URL the table options name, and their ids are
        // put into the schema-ids options below.
        SchemaRegistryClient registry = LocalSchemaRegistry.forUrl("mock://managed-table");
        int keyId = registry.register("registry-key", new AvroSchema(new Schema.Parser().parse(
                "{\"type\":\"record\",\"name\":\"Key\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"}]}")));
        int valueId = registry.register("registry-value", new AvroSchema(new Schema.Parser().parse(
                "{\"type\":\"record\",\"name\":\"Value\",\"fields\":[{\"name\":\"name\",\"type\":[\"null\",\"string\"]}]}")));
        // id is INT NOT NULL to match the key record's plain int field, and name is nullable to
        // match the value's null/string union.
        tableEnv.executeSql(table("registry", "id INT NOT NULL, name STRING, PRIMARY KEY (id) NOT ENFORCED", String.format(
                ", 'key.format' = 'avro-registry', 'key.avro-registry.url' = 'mock://managed-table', "
                        + "'key.avro-registry.schema-ids' = '%d', 'value.format' = 'avro-registry', "
                        + "'value.avro-registry.url' = 'mock://managed-table', 'value.avro-registry.schema-ids' = '%d'",
                keyId, valueId)));
        // The second row writes a null name, which must come back as null through the union.
        tableEnv.executeSql("INSERT INTO registry VALUES (1, 'x'), (2, CAST(NULL AS STRING))").await();
        assertThat(collect("SELECT * FROM registry")).containsExactly(Row.of(1, "x"), Row.of(2, null));
    }

    @Test
    void factoryRejectsInvalidTables() {
        // Each case registers a table and expects a message somewhere in the planning stack trace:
        // blank topic, upsert without key format, key format without a primary key, key prefix
        // with value.fields-include ALL, unprefixed key field, offsets without an offset part or
        // with a non-numeric partition, and a changelog key format.
        assertRejected("bad_topic", "id INT", ", 'value.format' = 'json', 'kafka.topic' = ' '",
                "Topic extraction failed");
        assertRejected("no_key_format", "id INT, PRIMARY KEY (id) NOT ENFORCED",
                ", 'value.format' = 'json', 'changelog.mode' = 'upsert'", "UPSERT mode requires a key format");
        assertRejected("no_key_fields", "id INT", ", 'value.format' = 'json', 'key.format' = 'json'",
                "requires the declaration of one or more key fields");
        assertRejected("prefix_all", "k_id INT, PRIMARY KEY (k_id) NOT ENFORCED", ", 'value.format' = 'json', "
                + "'key.format' = 'json', 'key.fields-prefix' = 'k_', 'value.fields-include' = 'ALL'",
                "A key prefix is not allowed");
        assertRejected("unprefixed", "id INT, PRIMARY KEY (id) NOT ENFORCED", ", 'value.format' = 'json', "
                + "'key.format' = 'json', 'key.fields-prefix' = 'k_'", "All key fields must be prefixed with 'k_'");
        assertRejected("offsets", "id INT", ", 'value.format' = 'json', 'scan.startup.mode' = 'specific-offsets', "
                + "'scan.startup.specific-offsets' = 'partition:0'", "Specific offsets should follow the format");
        assertRejected("offsets_nan", "id INT", ", 'value.format' = 'json', 'scan.startup.mode' = 'specific-offsets', "
                + "'scan.startup.specific-offsets' = 'partition:x,offset:1'", "Specific offsets should follow the format");
        assertRejected("changelog_key", "id INT, PRIMARY KEY (id) NOT ENFORCED", ", 'value.format' = 'json', "
                + "'key.format' = 'debezium-json'", "A key format should only deal with INSERT-only records");
    }

    /**
     * CREATE TABLE only stores the definition, and executeSql is expected to pass. The failure is
     * asserted on explainSql, which makes the planner build the source and so runs the connector's
     * option checks.
     */
    private static void assertRejected(String name, String columns, String options, String message) {
        tableEnv.executeSql(table(name, columns, options));
        assertThatThrownBy(() -> tableEnv.explainSql("SELECT * FROM " + name)).hasStackTraceContaining(message);
    }
}
