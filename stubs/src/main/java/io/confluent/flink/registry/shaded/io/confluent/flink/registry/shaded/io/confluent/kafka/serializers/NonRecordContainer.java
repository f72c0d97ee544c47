/* Stand-in for the schema registry serializers' wrapper of non-record values (not served). */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.serializers;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.Schema;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.shaded.org.apache.avro.generic.GenericContainer;

/** A value whose schema is not a record, with that schema. */
public class NonRecordContainer implements GenericContainer {

    private final Schema schema;
    private final Object value;

    public NonRecordContainer(Schema schema, Object value) {
        this.schema = schema;
        this.value = value;
    }

    @Override
    public Schema getSchema() {
        return schema;
    }

    public Object getValue() {
        return value;
    }
}
