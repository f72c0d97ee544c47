/*
 * Checks the cluster-link admin result types: a `ClusterLinkDescription` built through its builder
 * must equal one built through its constructors, and `toString` must report the coordinator and
 * remote-state fields. It also checks how `ClusterLinkListing` derives its state, availability and
 * topic text. The last test checks that the short codes of `LinkState`, `LinkMode` and
 * `ConnectionMode` map back to their constants, and that any code they don't know reads as
 * `UNKNOWN`.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Optional;

import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.ClusterLinkDescription.ConnectionMode;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.ClusterLinkDescription.LinkMode;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.ClusterLinkDescription.LinkState;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.ClusterLinkError;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Node;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Uuid;
import org.junit.jupiter.api.Test;

class ClusterLinkDescriptionTest {

    /**
     * One id is shared by every object in these tests, so the builder and constructor results can
     * compare equal on link id.
     */
    static final Uuid ID = Uuid.randomUuid();

    @Test
    void builderAndConstructorsDescribeTheSameLink() {
        // The builder never sets an error code or error message. The equality check below
        // therefore requires that the builder's defaults match the `NO_ERROR` and null passed to
        // the constructor.
        ClusterLinkDescription.Builder builder = new ClusterLinkDescription.Builder().setLinkName("east").setLinkId(ID)
                .setRemoteClusterId("remote").setLocalClusterId("local").setTopics(List.of("orders"))
                .setLinkState(LinkState.ACTIVE).setLinkMode(LinkMode.DESTINATION)
                .setConnectionMode(ConnectionMode.OUTBOUND).setLinkCoordinator(new Node(3, "coordinator", 9092));
        // This constructor takes the coordinator as its id, host and port (3, "coordinator", 9092)
        // rather than as a `Node`. Equality shows the two forms are stored alike.
        ClusterLinkDescription constructed = new ClusterLinkDescription("east", ID, "remote", "local",
                List.of("orders"), LinkState.ACTIVE, LinkMode.DESTINATION, ConnectionMode.OUTBOUND,
                ClusterLinkError.NO_ERROR, null, 3, "coordinator", 9092);

        assertThat(builder.build()).isEqualTo(constructed).hasSameHashCodeAs(constructed);
        // No remote link state is given anywhere, so `toString` must show the defaults: `UNKNOWN`
        // and -1.
        assertThat(constructed.toString()).contains("linkName=east", "topics=[orders]", "linkCoordinatorId=3",
                "linkCoordinatorHost=coordinator", "linkCoordinatorPort=9092", "remoteLinkState=UNKNOWN",
                "remoteLinkStateTimeMs=-1");
        // The shorter constructor takes no coordinator, so the coordinator id falls back to
        // `Node.noNode().id()`. A null topic list prints as `topics=null`.
        assertThat(new ClusterLinkDescription("east", ID, "remote", "local", null, LinkState.ACTIVE,
                LinkMode.DESTINATION, ConnectionMode.OUTBOUND, ClusterLinkError.NO_ERROR, null).toString())
                .contains("topics=null", "linkCoordinatorId=" + Node.noNode().id());
    }

    @Test
    void listingsReadStateAvailabilityAndTopics() {
        // An empty `Optional` for topics and a null state give a listing whose state is `UNKNOWN`,
        // which is not available and whose text has no topics entry.
        ClusterLinkListing unknown = new ClusterLinkListing("east", ID, "remote", "local", Optional.empty(),
                ClusterLinkError.NO_ERROR, null, null);
        assertThat(unknown.linkState()).isEqualTo(LinkState.UNKNOWN);
        assertThat(unknown.available()).isFalse();
        assertThat(unknown.toString()).doesNotContain("topics=");
        // An `Optional` holding an empty list differs from an empty `Optional`: it prints
        // `topics=[]`, and the two listings are not equal.
        ClusterLinkListing active = new ClusterLinkListing("east", ID, "remote", "local", Optional.of(List.of()),
                ClusterLinkError.NO_ERROR, null, LinkState.ACTIVE);
        assertThat(active.available()).isTrue();
        assertThat(active.toString()).contains("topics=[]");
        assertThat(active).isNotEqualTo(new ClusterLinkListing("east", ID, "remote", "local", Optional.empty(),
                ClusterLinkError.NO_ERROR, null, LinkState.ACTIVE));
    }

    @Test
    void codesMapBothWays() {
        // Each constant's code must map back to the same constant, so no two constants in an enum
        // share a code.
        for (LinkState state : LinkState.values()) {
            assertThat(LinkState.fromShort(state.getValue())).isEqualTo(state);
        }
        for (LinkMode mode : LinkMode.values()) {
            assertThat(LinkMode.fromShort(mode.getValue())).isEqualTo(mode);
        }
        for (ConnectionMode mode : ConnectionMode.values()) {
            assertThat(ConnectionMode.fromShort(mode.getValue())).isEqualTo(mode);
        }
        // Codes with no constant, such as 42 or -3, give `UNKNOWN` rather than throwing.
        assertThat(LinkState.fromShort((short) 42)).isEqualTo(LinkState.UNKNOWN);
        assertThat(LinkMode.fromShort((short) 42)).isEqualTo(LinkMode.UNKNOWN);
        assertThat(ConnectionMode.fromShort((short) -3)).isEqualTo(ConnectionMode.UNKNOWN);
        // Availability is a property of the state itself: a paused link still counts as available,
        // a failed one does not.
        assertThat(LinkState.PAUSED.available()).isTrue();
        assertThat(LinkState.FAILED.available()).isFalse();
    }
}
