/*
 * Tests SourceReverseConnectionManager from the broker host's side. It uses NetworkClient and
 * Selector subclasses that record calls, a MetadataUpdater with a fixed two-broker list, and a
 * callback that stores each handed-over channel by its ReverseNode. createReversibleConnection
 * picks a broker and returns a node with a negative id. Repeated handleReverseConnectionsRequests
 * ticks drive it through ready and send. handleApiVersionsResponse requires the REVERSE_CONNECTION
 * API, and handleReverseConnectionResponse either hands the channel to the callback or fails the
 * node's future. The tests also cover refusal, disconnection, an unknown broker and the wrapping
 * of node ids.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.clients;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.KafkaException;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Node;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Uuid;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.errors.AuthenticationException;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.errors.ClusterAuthorizationException;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.errors.NetworkException;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.memory.MemoryPool;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.message.ApiVersionsResponseData.ApiVersion;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.message.ApiVersionsResponseData.ApiVersionCollection;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.message.ReverseConnectionRequestData;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.message.ReverseConnectionResponseData;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.KafkaChannel;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ReverseNode;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.Selector;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ApiKeys;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Errors;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.AbstractRequest;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.MetadataResponse;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.RequestHeader;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.ReverseConnectionRequest;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.ReverseConnectionResponse;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.junit.jupiter.api.Test;

/** Plays the broker host around the manager, with the host's stand-ins and served Kafka types. */
class SourceReverseConnectionManagerTest {

    /**
     * Keeps the manager's calls in lists and a counter, so tests can assert which node ids were
     * readied, closed or removed, which requests were sent, and how often metadata was requested.
     */
    static class HostClient extends NetworkClient {
        final List<String> readied = new ArrayList<>();
        final List<AbstractRequest.Builder<?>> sent = new ArrayList<>();
        final List<String> closed = new ArrayList<>();
        final List<String> removed = new ArrayList<>();
        /**
         * While false, maybeSend returns false and records nothing, so a test can check that a
         * refused send is tried again on a later tick.
         */
        boolean acceptsSends;
        int metadataUpdates;

        @Override
        public boolean ready(Node node, long now) {
            readied.add(node.idString());
            // Always false, so progress past the ready step depends on the API versions response
            // the test delivers.
            return false;
        }

        @Override
        public boolean maybeSend(String nodeId, AbstractRequest.Builder<?> builder, boolean expectResponse, long now) {
            if (acceptsSends) {
                sent.add(builder);
            }
            return acceptsSends;
        }

        @Override
        public void close(String nodeId) {
            closed.add(nodeId);
        }

        @Override
        public void removeNode(String nodeId) {
            removed.add(nodeId);
        }

        @Override
        public void requestClusterLinkMetadataUpdate() {
            metadataUpdates++;
        }
    }

    /**
     * Channels live in a plain map. removeChannelWithoutClosing drops an entry by value, so the
     * test can see that the handed-over channel left the selector.
     */
    static class HostSelector extends Selector {
        final Map<String, KafkaChannel> channels = new HashMap<>();

        @Override
        public KafkaChannel channel(String id) {
            return channels.get(id);
        }

        @Override
        public void removeChannelWithoutClosing(KafkaChannel channel) {
            // Removing through values() deletes whichever id maps to this channel, without needing
            // the id.
            channels.values().remove(channel);
        }
    }

    /**
     * Broker 1 and broker 2 are the only known nodes; a remote id outside this list has no broker
     * to pick.
     */
    static final List<Node> BROKERS = List.of(new Node(1, "broker-1", 9092), new Node(2, "broker-2", 9093));

    final HostClient client = new HostClient();
    final HostSelector selector = new HostSelector();
    /**
     * Filled by the manager's callback with each ReverseNode and the channel handed over for it.
     */
    final Map<ReverseNode, KafkaChannel> reversed = new HashMap<>();
    /**
     * The updater never reports an update as due, returns Long.MAX_VALUE from maybeUpdate and
     * ignores every event, so the broker list stays fixed for each test.
     */
    final SourceReverseConnectionManager manager = new SourceReverseConnectionManager(client, selector,
            new MetadataUpdater() {
                @Override
                public List<Node> fetchNodes() {
                    return BROKERS;
                }

                @Override
                public boolean isUpdateDue(long now) {
                    return false;
                }

                @Override
                public long maybeUpdate(long now) {
                    return Long.MAX_VALUE;
                }

                @Override
                public void handleServerDisconnect(long now, String nodeId, Optional<AuthenticationException> e) {}

                @Override
                public void handleFailedRequest(long now, Optional<KafkaException> e) {}

                @Override
                public void handleSuccessfulResponse(RequestHeader header, long now, MetadataResponse response) {}

                @Override
                public void close() {}
            },
            Uuid.randomUuid(), new ReverseConnectionRequestData(), (channel, node) -> reversed.put(node, channel),
            new LogContext());

    /**
     * Only the request id and remote node id vary; every other argument is null, empty or time 0.
     */
    ReverseNode create(int requestId, int remoteNodeId) {
        return manager.createReversibleConnection(requestId, remoteNodeId, null, null, Optional.empty(), null, 0L);
    }

    /**
     * Lists only the given API keys, so leaving out REVERSE_CONNECTION makes the broker look
     * unable to serve it.
     */
    static ApiVersionsResponse apiVersions(ApiKeys... keys) {
        ApiVersionCollection versions = new ApiVersionCollection();
        for (ApiKeys key : keys) {
            versions.add(new ApiVersion().setApiKey(key.id));
        }
        return new ApiVersionsResponse(new ApiVersionsResponseData().setApiKeys(versions));
    }

    @Test
    void reversesAConnectionToTheGivenBroker() {
        // First node of this manager: its id is MIN_REVERSE_NODE_ID + 1, and remote id 2 selects
        // broker-2's host.
        ReverseNode node = create(7, 2);
        String id = node.idString();
        assertThat(node.id()).isEqualTo(SourceReverseConnectionManager.MIN_REVERSE_NODE_ID + 1);
        assertThat(node.host()).isEqualTo("broker-2");

        // Two ticks produce a single ready call for the node.
        manager.handleReverseConnectionsRequests(0);
        manager.handleReverseConnectionsRequests(1);
        assertThat(client.readied).containsExactly(id);
        // The broker advertises REVERSE_CONNECTION, so later ticks may send the request.
        manager.handleApiVersionsResponse(id, apiVersions(ApiKeys.API_VERSIONS, ApiKeys.REVERSE_CONNECTION));
        // The client refuses the send on this tick, so nothing is recorded.
        manager.handleReverseConnectionsRequests(2);
        assertThat(client.sent).isEmpty();
        client.acceptsSends = true;
        // Tick 3 sends, and tick 4 must not send again, leaving exactly one request.
        manager.handleReverseConnectionsRequests(3);
        manager.handleReverseConnectionsRequests(4);
        assertThat(client.sent).hasSize(1);
        // The request carries the initiating request id 7 passed to create.
        assertThat(((ReverseConnectionRequest) client.sent.get(0).build()).data().initiateRequestId()).isEqualTo(7);

        // Registers an open channel under the node's id, as the selector would hold it.
        KafkaChannel channel = new KafkaChannel(id, null, () -> null, 0, MemoryPool.NONE, null);
        selector.channels.put(id, channel);
        // A response without an error code hands the channel to the callback and detaches it from
        // the selector. It removes the node from the client without closing it, and the manager
        // stops tracking the node.
        manager.handleReverseConnectionResponse(id, new ReverseConnectionResponse(new ReverseConnectionResponseData()));
        assertThat(reversed).containsExactly(Map.entry(node, channel));
        assertThat(selector.channels).isEmpty();
        assertThat(client.removed).containsExactly(id);
        assertThat(client.closed).isEmpty();
        assertThat(manager.reverseNodes()).isEmpty();
    }

    @Test
    void failsWithoutTheApiAfterErrorsAndOnDisconnection() {
        // With remote id -1 the test gets broker-1; an API versions reply without
        // REVERSE_CONNECTION raises UnsupportedVersionException.
        ReverseNode any = create(1, -1);
        assertThat(any.host()).isEqualTo("broker-1");
        assertThatThrownBy(() -> manager.handleApiVersionsResponse(any.idString(), apiVersions(ApiKeys.API_VERSIONS)))
                .isInstanceOf(UnsupportedVersionException.class);

        ReverseNode refused = create(2, 1);
        // An error code fails the node's future with the matching exception and closes its
        // connection.
        manager.handleReverseConnectionResponse(refused.idString(), new ReverseConnectionResponse(
                new ReverseConnectionResponseData().setErrorCode(Errors.CLUSTER_AUTHORIZATION_FAILED.code()).setErrorMessage("no")));
        // A zero timeout passes only because the future has already completed exceptionally.
        assertThat(refused.future()).failsWithin(java.time.Duration.ZERO).withThrowableOfType(Exception.class)
                .withCauseInstanceOf(ClusterAuthorizationException.class);
        assertThat(client.closed).containsExactly(refused.idString());

        ReverseNode dropped = create(3, 1);
        // The first disconnect finds the node and returns true. The second returns false because
        // the node is gone, so a late response for it throws IllegalStateException.
        assertThat(manager.processDisconnection(dropped.idString())).isTrue();
        assertThat(manager.processDisconnection(dropped.idString())).isFalse();
        assertThat(dropped.future()).failsWithin(java.time.Duration.ZERO).withThrowableOfType(Exception.class)
                .withCauseInstanceOf(NetworkException.class);
        assertThatThrownBy(() -> manager.handleReverseConnectionResponse(dropped.idString(),
                new ReverseConnectionResponse(new ReverseConnectionResponseData())))
                .isInstanceOf(IllegalStateException.class);

        // Remote id 9 is not in BROKERS, so creation throws NetworkException and asks for exactly
        // one cluster-link metadata update.
        assertThatThrownBy(() -> create(4, 9)).isInstanceOf(NetworkException.class);
        assertThat(client.metadataUpdates).isEqualTo(1);
    }

    @Test
    void nodeIdsStayNegativeDistinctAndWrap() throws Exception {
        // Consecutive nodes get consecutive negative ids, e.g. MIN_REVERSE_NODE_ID + 1, then + 2
        // on a fresh manager.
        int first = create(1, 1).id();
        int second = create(2, 1).id();
        assertThat(second).isEqualTo(first + 1).isNegative();
        // The private counter is set by reflection so the test can reach the wrap point. After it
        // is set to Integer.MAX_VALUE / 4 - 1, the next node's id is MIN_REVERSE_NODE_ID again.
        Field index = SourceReverseConnectionManager.class.getDeclaredField("lastReverseIndex");
        index.setAccessible(true);
        ((AtomicInteger) index.get(manager)).set(Integer.MAX_VALUE / 4 - 1);
        assertThat(create(3, 1).id()).isEqualTo(SourceReverseConnectionManager.MIN_REVERSE_NODE_ID);
    }
}
