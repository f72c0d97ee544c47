package io.confluent.flink.catalog.validation.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.configuration.WritableConfig;
import org.apache.flink.shaded.guava33.com.google.common.collect.MapDifference;
import org.apache.flink.shaded.guava33.com.google.common.collect.Maps;

/**
 * Wrapper for options with methods for doing common manipulations. This wrapper is used to store
 * values parsed from a map of strings with Flink classes for handling conversion of values handled
 * with ConfigOptions.
 */
public class ParsedOptions implements Cloneable, ReadableConfig, WritableConfig {
    /**
     * Values are kept as strings and converted to the option's type only when read, so a malformed
     * value shows up as an exception on access rather than at construction.
     */
    private final Configuration configuration;

    private ParsedOptions(final Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Creates an instance of options wrapper given a map of option keys to their values as
     * strings. Values are parsed to their ConfigOption types when the value is accessed via the
     * accessors of the object.
     *
     * @param options option keys mapped to their string values.
     * @return instance of wrapped given options.
     */
    public static ParsedOptions of(final Map<String, String> options) {
        return new ParsedOptions(Configuration.fromMap(options));
    }

    /**
     * Permits `ParsedOptions.of(entry("key1", "val1"), ...);`
     *
     * @param options Map entries
     * @return instance of options from the entries.
     */
    public static ParsedOptions of(final Map.Entry<String, String>... options) {
        return of(Map.ofEntries(options));
    }

    public static ParsedOptions empty() {
        return new ParsedOptions(new Configuration());
    }
    /**
     * Check if options equal a value.
     *
     * @param option config option.
     * @param value typed value to be checked against options.
     * @return true if options are equal.
     */
    public <T> boolean has(final ConfigOption<T> option, final T value) {
        // A value that cannot be parsed counts as not equal. So does an absent option with no
        // default: get returns null and the equals call throws, which is caught.
        try {
            return this.configuration.get(option).equals(value);
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Check if options is any of a set of values.
     *
     * @param option config option.
     * @param values typed values to be checked against options.
     * @return true if the option value is one of the values.
     */
    public <T> boolean hasAnyOf(final ConfigOption<T> option, final Set<T> values) {
        try {
            // A conversion failure gives false instead of propagating.
            return values.contains(this.configuration.get(option));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if options has a key
     *
     * @param option config option.
     * @return true if options has key
     */
    public boolean has(final ConfigOption<?> option) {
        // Unlike the value checks above, a present but unparsable value is not caught here.
        return this.configuration.getOptional(option).isPresent();
    }

    public void applyDefaults(final Set<ConfigOption<?>> options) {
        options.forEach(this::applyDefault);
    }

    /**
     * Only options with a default are touched. An absent key gets the default written explicitly,
     * so it appears in toMap and in diffs. A present but unparsable value is replaced. A valid
     * value is left as is.
     */
    public <T> void applyDefault(final ConfigOption<T> option) {
        if (option.hasDefaultValue()) {
            if (this.configuration.contains(option)) {
                try {
                    // Parse check only; the result is discarded.
                    this.configuration.get(option);
                } catch (Exception e) {
                    this.configuration.set(option, option.defaultValue());
                }
            } else {
                this.configuration.set(option, option.defaultValue());
            }
        }
    }

    public <T> void remove(final ConfigOption<T> option) {
        this.configuration.removeConfig(option);
    }

    public void remove(final Set<ConfigOption<?>> options) {
        options.forEach(this::remove);
    }

    /**
     * A key is removed if it starts with any of the prefixes. An empty list removes nothing.
     */
    public void removeByPrefixes(final List<String> prefixes) {
        this.configuration.keySet().stream()
                .filter(k -> prefixes.stream().anyMatch(k::startsWith))
                .forEach(this.configuration::removeKey);
    }

    public void removeByPrefix(final String prefix) {
        this.configuration.keySet().stream()
                .filter(k -> k.startsWith(prefix))
                .forEach(this.configuration::removeKey);
    }

    public void removeBySuffix(final String suffix) {
        this.configuration.keySet().stream()
                .filter(k -> k.endsWith(suffix))
                .forEach(this.configuration::removeKey);
    }

    /**
     * Remove all keys except for the predicate
     *
     * @param predicated predicate to filter keys
     */
    public void removeAllExcept(final Predicate<String> predicated) {
        // Keys that match the predicate are kept; every other key is removed.
        this.configuration.keySet().stream()
                .filter(predicated.negate())
                .forEach(this.configuration::removeKey);
    }

    public void removeAllExcept(final List<ConfigOption<?>> options) {
        // An option keeps both its main key and its fallback keys.
        Set<String> keys = getKeys(options);
        this.configuration.keySet().stream().filter(k -> !keys.contains(k)).forEach(this.configuration::removeKey);
    }


    /**
     * Lists keys that are the different between this options and a reference options.
     *
     * @param originalOptions the reference options to diff against.
     * @param exceptKeys the keys that are ignored from the comparison and not part of the output
     * @return set of keys that are different between the options except for exceptKeys.
     */
    public Set<String> getDiffKeys(ParsedOptions originalOptions, final Set<String> exceptKeys) {
        // Compares raw strings, so "1" and "01" count as different even if they parse to the same
        // value. Example: original {a=1, b=2} and this {a=1, b=3, c=4} give {b, c}; with
        // exceptKeys {c} the result is {b}.
        final Map<String, String> optionsMap = this.toMap();
        final Map<String, String> originalOptionsMap = originalOptions.toMap();
        final MapDifference<String, String> diffs = Maps.difference(originalOptionsMap, optionsMap);
        Set<String> result = new HashSet<>(diffs.entriesDiffering().keySet());
        result.addAll(diffs.entriesOnlyOnLeft().keySet());
        result.addAll(diffs.entriesOnlyOnRight().keySet());
        result.removeAll(exceptKeys);
        return result;
    }

    @Override
    public Map<String, String> toMap() {
        return configuration.toMap();
    }

    /**
     * Replaces the contents of the given map with the contents of the wrapped options.
     *
     * @param map The map to put the options into.
     */
    public void replaceMap(Map<String, String> map) {
        // Cleared first so keys absent here do not survive. The map must be mutable.
        map.clear();
        map.putAll(toMap());
    }

    @Override
    public <T> T get(ConfigOption<T> option) {
        return configuration.get(option);
    }

    public <T> T getIgnoreError(ConfigOption<T> option) {
        // An absent or unparsable value yields the default, which is null for options without one.
        return getOptionalIgnoreError(option).orElse(option.defaultValue());
    }

    @Override
    public <T> Optional<T> getOptional(ConfigOption<T> option) {
        return configuration.getOptional(option);
    }

    public <T> Optional<T> getOptionalIgnoreError(ConfigOption<T> option) {
        try {
            return configuration.getOptional(option);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public <T> WritableConfig set(ConfigOption<T> option, T value) {
        return configuration.set(option, value);
    }

    public void setString(String key, String value) {
        configuration.setString(key, value);
    }

    public void putAll(ParsedOptions options) {
        configuration.addAll(options.configuration);
    }

    public void putAllIfNotExists(ParsedOptions options) {
        // Works on a clone so the argument is not modified. Keys already present here win.
        // Example: this {a=1} merged with {a=2, b=3} gives {a=1, b=3}.
        final Configuration configurationToMerge = options.configuration.clone();
        this.configuration.keySet().forEach(configurationToMerge::removeKey);
        this.configuration.addAll(configurationToMerge);
    }

    private Set<String> getKeys(final Collection<ConfigOption<?>> options) {
        return options.stream()
                .flatMap(
                        option -> {
                            final List<String> perOptionKeys = new ArrayList<>();
                            perOptionKeys.add(option.key());
                            // Fallback keys are included so removeAllExcept also keeps values set
                            // under them.
                            option.fallbackKeys().forEach(k -> perOptionKeys.add(k.getKey()));
                            return perOptionKeys.stream();
                        })
                .collect(Collectors.toSet());
    }

    @Override
    public ParsedOptions clone() {
        return new ParsedOptions(configuration.clone());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParsedOptions that = (ParsedOptions) o;
        // Equality follows the wrapped configuration's contents.
        return Objects.equals(configuration, that.configuration);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(configuration);
    }
}
