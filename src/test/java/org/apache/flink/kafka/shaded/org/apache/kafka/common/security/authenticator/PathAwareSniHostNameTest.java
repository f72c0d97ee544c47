/*
 * Checks how PathAwareSniHostName splits an SNI host name into an optional routing prefix, the
 * stripped host, an lkc- logical cluster id and a subdomain that starts at a given marker. It also
 * checks how NetworkType values are read from text, connection types and short codes, and each
 * test compares accessor results with no shared state.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.authenticator;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.authenticator.SaslInternalConfigs.NetworkType;
import org.junit.jupiter.api.Test;

class PathAwareSniHostNameTest {

    @Test
    void splitsRoutingPrefixClusterIdAndSubdomain() {
        // Traced: "x1-" before "lkc-" is the prefix and is cut from the stripped host, the cluster
        // id runs up to the "-foo" marker, and the subdomain starts at that marker.
        PathAwareSniHostName name = new PathAwareSniHostName("x1-lkc-abc12-foo.example.com", "foo");
        assertThat(name.routingPathPrefix()).isEqualTo("x1");
        assertThat(name.strippedHostname()).isEqualTo("lkc-abc12-foo.example.com");
        assertThat(name.logicalClusterId()).isEqualTo("lkc-abc12");
        assertThat(name.subdomain()).isEqualTo("foo.example.com");

        // With no marker, the cluster id ends at the first dot and there is no subdomain.
        PathAwareSniHostName dotted = new PathAwareSniHostName("lkc-xyz.example.com");
        assertThat(dotted.routingPathPrefix()).isNull();
        assertThat(dotted.logicalClusterId()).isEqualTo("lkc-xyz");
        assertThat(dotted.subdomain()).isNull();
    }

    @Test
    void hostNameWithoutPrefixOrClusterIdStaysWhole() {
        // No "lkc-" part gives no prefix or cluster id, yet the subdomain is still cut from the
        // marker "example" onward.
        PathAwareSniHostName name = new PathAwareSniHostName("ab-broker.example.com", "example");
        assertThat(name.routingPathPrefix()).isNull();
        assertThat(name.strippedHostname()).isEqualTo("ab-broker.example.com");
        assertThat(name.logicalClusterId()).isNull();
        assertThat(name.subdomain()).isEqualTo("example.com");
        // With no dot after the lkc- part, the test expects no cluster id.
        assertThat(new PathAwareSniHostName("lkc-nodelimiter").logicalClusterId()).isNull();
        assertThat(new PathAwareSniHostName("x1-lkc-a.b", "zzz"))
                .isEqualTo(new PathAwareSniHostName("x1-lkc-a.b"));
    }

    @Test
    void networkTypesMapFromTextConnectionTypeAndCode() {
        assertThat(NetworkType.fromString("private")).isEqualTo(NetworkType.PRIVATE);
        assertThat(NetworkType.fromString(null)).isEqualTo(NetworkType.NOT_SET);
        assertThat(NetworkType.fromString("other")).isEqualTo(NetworkType.NOT_SET);
        assertThat(NetworkType.fromConnectionType("public")).isEqualTo(NetworkType.PUBLIC);
        assertThat(NetworkType.fromConnectionType("transit_gateway")).isEqualTo(NetworkType.PRIVATE);
        assertThat(NetworkType.fromConnectionType("")).isEqualTo(NetworkType.NOT_SET);
        assertThat(NetworkType.fromConnectionType("carrier")).isEqualTo(NetworkType.NOT_SET);
        assertThat(NetworkType.fromShort(NetworkType.PUBLIC.getValue())).isEqualTo(NetworkType.PUBLIC);
        // The test expects code 7 to give NOT_SET.
        assertThat(NetworkType.fromShort((short) 7)).isEqualTo(NetworkType.NOT_SET);
    }
}
