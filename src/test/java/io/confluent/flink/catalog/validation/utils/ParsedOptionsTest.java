/*
 * Tests ParsedOptions, a mutable map of string options read through Flink ConfigOptions. It covers
 * typed checks that treat unparsable values as absent, defaults, removal by key pattern, diffs and
 * merges. ROWS has the default 10 and the fallback key old.rows, and LIMIT has no default.
 */
package io.confluent.flink.catalog.validation.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.junit.jupiter.api.Test;

class ParsedOptionsTest {

    private static final ConfigOption<Integer> ROWS =
            ConfigOptions.key("rows").intType().defaultValue(10).withFallbackKeys("old.rows");
    private static final ConfigOption<Integer> LIMIT = ConfigOptions.key("limit").intType().noDefaultValue();

    @Test
    void valueChecksSwallowParseErrors() {
        ParsedOptions options = ParsedOptions.of(Map.entry("rows", "many"));
        // rows=many does not parse as an integer, so has and hasAnyOf report false, and
        // getIgnoreError returns the default 10, while get throws.
        assertThat(options.has(ROWS, 10)).isFalse();
        assertThat(options.hasAnyOf(ROWS, Set.of(10))).isFalse();
        assertThat(options.has(LIMIT, 1)).isFalse();
        assertThat(options.getIgnoreError(ROWS)).isEqualTo(10);
        assertThat(options.getOptionalIgnoreError(LIMIT)).isEmpty();
        assertThatThrownBy(() -> options.get(ROWS)).isInstanceOf(IllegalArgumentException.class);
        assertThat(ParsedOptions.of(Map.entry("rows", "3")).hasAnyOf(ROWS, Set.of(2, 3))).isTrue();
    }

    @Test
    void defaultsApplyOnlyWhereMissingOrUnparsable() {
        ParsedOptions bad = ParsedOptions.of(Map.entry("rows", "many"));
        bad.applyDefaults(Set.of(ROWS, LIMIT));
        // The unparsable rows value is replaced by its default, 10, and LIMIT, which has no
        // default, adds nothing.
        assertThat(bad.toMap()).isEqualTo(Map.of("rows", "10"));
        ParsedOptions missing = ParsedOptions.empty();
        missing.applyDefault(ROWS);
        assertThat(missing.toMap()).isEqualTo(Map.of("rows", "10"));
        ParsedOptions valid = ParsedOptions.of(Map.entry("rows", "4"));
        valid.applyDefault(ROWS);
        // A valid value is kept, so the default 10 does not overwrite 4.
        assertThat(valid.get(ROWS)).isEqualTo(4);
    }

    @Test
    void removesByPrefixSuffixPredicateAndOptions() {
        ParsedOptions options = ParsedOptions.of(Map.of(
                "fields.a.expression", "x", "fields.b.length", "3", "old.rows", "5", "limit", "1", "other", "y"));
        options.removeBySuffix(".length");
        assertThat(options.toMap()).doesNotContainKey("fields.b.length");
        options.removeAllExcept(List.of(ROWS, LIMIT));
        // Only the keys of the kept options survive, including the fallback key old.rows, which
        // get(ROWS) then reads as 5.
        assertThat(options.toMap()).isEqualTo(Map.of("old.rows", "5", "limit", "1"));
        assertThat(options.get(ROWS)).isEqualTo(5);
        options.remove(LIMIT);
        options.removeByPrefix("old.");
        assertThat(options.toMap()).isEmpty();

        ParsedOptions more = ParsedOptions.of(Map.of("a.x", "1", "b.x", "2", "c.x", "3"));
        // An empty prefix list removes nothing.
        more.removeByPrefixes(List.of());
        assertThat(more.toMap()).hasSize(3);
        more.removeByPrefixes(List.of("a.", "b."));
        more.removeAllExcept(k -> k.startsWith("z"));
        assertThat(more.toMap()).isEmpty();
    }

    @Test
    void diffsAndMerges() {
        ParsedOptions original = ParsedOptions.of(Map.of("a", "1", "b", "2", "d", "4"));
        ParsedOptions changed = ParsedOptions.of(Map.of("a", "1", "b", "3", "c", "4"));
        // The diff holds keys that were added, removed or changed: b changed, c was added and d
        // was removed. Keys in the given set are ignored.
        assertThat(changed.getDiffKeys(original, Set.of())).containsExactlyInAnyOrder("b", "c", "d");
        assertThat(changed.getDiffKeys(original, Set.of("c"))).containsExactlyInAnyOrder("b", "d");

        ParsedOptions target = ParsedOptions.of(Map.entry("a", "1"));
        ParsedOptions other = ParsedOptions.of(Map.of("a", "2", "b", "3"));
        target.putAllIfNotExists(other);
        // The existing a=1 wins over a=2, only the missing b is copied, and the source map stays
        // unchanged.
        assertThat(target.toMap()).isEqualTo(Map.of("a", "1", "b", "3"));
        assertThat(other.toMap()).isEqualTo(Map.of("a", "2", "b", "3"));
        target.putAll(other);
        // After putAll, target equals other, and clone returns an equal but separate instance.
        assertThat(target).isEqualTo(other).isNotSameAs(other.clone());

        Map<String, String> map = new HashMap<>(Map.of("stale", "x"));
        other.replaceMap(map);
        // replaceMap drops the map's stale entry and fills the map with this instance's options.
        assertThat(map).isEqualTo(Map.of("a", "2", "b", "3"));
    }
}
