package io.confluent.flink.catalog.validation.table;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/**
 * Options that tables of every connector share.
 */
public class GeneralTableOptions {

    /** Kind of changes a table holds; readers fall back to APPEND where it is not set. */
    public static final ConfigOption<ManagedChangelogMode> CHANGELOG_MODE =
            ConfigOptions.key("changelog.mode")
                    .enumType(ManagedChangelogMode.class)
                    .noDefaultValue()
                    .withDescription("Changelog mode of the table: append, upsert or retract.");

    /** Changelog modes a table can declare. */
    public enum ManagedChangelogMode {
        APPEND,
        UPSERT,
        RETRACT
    }

    private GeneralTableOptions() {}
}
