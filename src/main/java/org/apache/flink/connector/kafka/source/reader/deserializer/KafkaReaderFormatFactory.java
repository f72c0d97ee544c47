package org.apache.flink.connector.kafka.source.reader.deserializer;

import org.apache.flink.table.data.RowData;
import org.apache.flink.table.factories.DecodingFormatFactory;

/** Factory of formats that read whole Kafka records, key or value, into rows. */
public interface KafkaReaderFormatFactory
        extends DecodingFormatFactory<KafkaRecordDeserializationSchema<RowData>> {}
