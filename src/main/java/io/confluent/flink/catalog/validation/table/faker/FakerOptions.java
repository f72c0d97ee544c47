/*
 * Declares the options of faker tables. The connector key and the changelog mode are the same
 * option objects as Flink's factory key and the general table option. Two connector-specific
 * options set the generation rate and an optional total row count.
 */
package io.confluent.flink.catalog.validation.table.faker;

import io.confluent.flink.catalog.validation.table.GeneralTableOptions;
import io.confluent.flink.catalog.validation.table.GeneralTableOptions.ManagedChangelogMode;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * Options of tables on the {@code faker} connector.
 */
public class FakerOptions {

    /**
     * Reuses Flink's own 'connector' option instead of declaring a second one with the same key.
     */
    public static final ConfigOption<String> CONNECTOR = FactoryUtil.CONNECTOR;

    public static final ConfigOption<ManagedChangelogMode> CHANGELOG_MODE =
            GeneralTableOptions.CHANGELOG_MODE;

    public static final ConfigOption<Long> ROWS_PER_SECOND =
            ConfigOptions.key("rows-per-second")
                    .longType()
                    .noDefaultValue()
                    .withDescription("Rows generated per second.");

    /**
     * Read as a long, and carries no default.
     */
    public static final ConfigOption<Long> NUMBER_OF_ROWS =
            ConfigOptions.key("number-of-rows")
                    .longType()
                    .noDefaultValue()
                    .withDescription("Total number of rows to generate; unbounded when not set.");

    private FakerOptions() {}
}
