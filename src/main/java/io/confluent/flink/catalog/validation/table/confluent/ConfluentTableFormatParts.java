package io.confluent.flink.catalog.validation.table.confluent;

import io.confluent.flink.catalog.validation.table.TableTransforms.SchemaRegistryEntry;
import io.confluent.flink.catalog.validation.utils.ParsedOptions;

import java.util.List;
import java.util.Map;

import org.apache.flink.configuration.ConfigOption;

/** The registry's answer for a table: the entries found for its key and value formats. */
public class ConfluentTableFormatParts {

    private final Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects;

    /**
     * @param formatToSubjects the entries of {@link ConfluentTableOptions#KEY_FORMAT} and {@link
     *     ConfluentTableOptions#VALUE_FORMAT}, in the order of their subjects.
     */
    public ConfluentTableFormatParts(Map<ConfigOption<String>, List<SchemaRegistryEntry>> formatToSubjects) {
        this.formatToSubjects = formatToSubjects;
    }

    public Map<ConfigOption<String>, List<SchemaRegistryEntry>> getFormatToSubjects() {
        return formatToSubjects;
    }

    /** Sets the format to 'raw' and drops the options of the format it replaces. */
    public static void replaceWithRawFormat(ParsedOptions options, ConfigOption<String> formatOption) {
        final String side = formatOption.key().substring(0, formatOption.key().indexOf('.') + 1);
        options.getOptional(formatOption).ifPresent(format -> options.removeByPrefix(side + format + "."));
        options.set(formatOption, "raw");
    }
}
