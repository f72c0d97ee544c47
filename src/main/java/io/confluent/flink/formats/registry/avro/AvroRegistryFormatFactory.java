/*
 * Creates the avro-registry format for Kafka tables, for both reading and writing. Both directions
 * validate the options against the required and optional sets below. Each then converts the
 * options once into a SchemaRegistryConfig, which the returned format captures and hands to every
 * runtime decoder or encoder it creates. Reading yields an AvroRegistryDeserializationSchema over
 * whole Kafka records. Writing yields an AvroRegistrySerializationSchema whose last argument tells
 * whether subject names were set. Both formats handle inserts only.
 */
package io.confluent.flink.formats.registry.avro;

import io.confluent.flink.formats.registry.RegistryFormatOptions;
import io.confluent.flink.formats.registry.SchemaRegistryConfig;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.flink.config.format.GeneralFormatOptions;
import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.flink.config.format.registry.AvroFormatOptions;

import java.util.Set;

import org.apache.flink.annotation.Confluent;
import org.apache.flink.api.common.serialization.SerializationSchema;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.connector.kafka.source.reader.deserializer.KafkaReaderFormatFactory;
import org.apache.flink.connector.kafka.source.reader.deserializer.KafkaRecordDeserializationSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.format.DecodingFormat;
import org.apache.flink.table.connector.format.EncodingFormat;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.factories.SerializationFormatFactory;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;

/** The {@code avro-registry} format: Avro with schemas from the schema registry. */
@Confluent
public class AvroRegistryFormatFactory implements KafkaReaderFormatFactory, SerializationFormatFactory {

    public static final String IDENTIFIER = "avro-registry";

    @Override
    public DecodingFormat<KafkaRecordDeserializationSchema<RowData>> createDecodingFormat(
            DynamicTableFactory.Context context, ReadableConfig formatOptions) {
        // Fails before any config is built when the URL or the schema ids are missing, or when a
        // listed option's value cannot be parsed.
        FactoryUtil.validateFactoryOptions(this, formatOptions);
        final SchemaRegistryConfig config = RegistryFormatOptions.toSchemaRegistryConfig(formatOptions);
        // A Configuration is Serializable, unlike a general ReadableConfig, and it is what the
        // deserialization schema receives as its format options.
        final Configuration options = Configuration.fromMap(formatOptions.toMap());
        return new DecodingFormat<>() {
            @Override
            public KafkaRecordDeserializationSchema<RowData> createRuntimeDecoder(
                    DynamicTableSource.Context context, DataType physicalDataType) {
                // The physical type must be a row type, or this cast throws ClassCastException.
                return new AvroRegistryDeserializationSchema(config, (RowType) physicalDataType.getLogicalType(),
                        context.createTypeInformation(physicalDataType), options);
            }

            @Override
            public ChangelogMode getChangelogMode() {
                // Each decoded message becomes an inserted row; the format itself reports no
                // updates or deletes.
                return ChangelogMode.insertOnly();
            }
        };
    }

    @Override
    public EncodingFormat<SerializationSchema<RowData>> createEncodingFormat(
            DynamicTableFactory.Context context, ReadableConfig formatOptions) {
        FactoryUtil.validateFactoryOptions(this, formatOptions);
        final SchemaRegistryConfig config = RegistryFormatOptions.toSchemaRegistryConfig(formatOptions);
        return new EncodingFormat<>() {
            @Override
            public SerializationSchema<RowData> createRuntimeEncoder(
                    DynamicTableSink.Context context, DataType physicalDataType) {
                // True exactly when subject names were given, that is under the record name
                // strategy. With the topic name strategy the list is empty and the flag is false.
                // For example, subject names [a.B, a.C] give true.
                return new AvroRegistrySerializationSchema(config, (RowType) physicalDataType.getLogicalType(),
                        !config.getSubjectNames().isEmpty());
            }

            @Override
            public ChangelogMode getChangelogMode() {
                return ChangelogMode.insertOnly();
            }
        };
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // Both options must be present; validateFactoryOptions checks them when each format is
        // created.
        return Set.of(RegistryFormatOptions.URL, RegistryFormatOptions.SCHEMA_IDS);
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        return Set.of(
                RegistryFormatOptions.SUBJECT_NAMES,
                RegistryFormatOptions.WIRE_ENCODING,
                RegistryFormatOptions.SCHEMA_CONTEXT,
                GeneralFormatOptions.USE_SCHEMA_REGISTRY_DESERIALIZER,
                AvroFormatOptions.DISABLE_AVRO_FILE_READER);
    }
}
