package org.apache.flink.kafka.shaded.org.apache.kafka.clients;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.Node;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Uuid;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.errors.NetworkException;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.message.ReverseConnectionRequestData;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.KafkaChannel;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ListenerName;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ReverseNode;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.Selector;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.ApiKeys;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.protocol.Errors;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.ReverseConnectionRequest;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.ReverseConnectionResponse;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.KafkaPrincipalSerde;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.LogContext;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;

/**
 * Manages the client side of reverse connections. This class runs as part of the NetworkClient poll loop
 * and is used on the source cluster. Pending reversals are tracked in a concurrent map so that connection
 * reversal can be initiated from any thread.
 *
 * Clients request reverse connections using {@link #createReversibleConnection} and receive notifications
 * via callbacks to {@link ReverseNode} objects.
 *
 * ## Reverse connection life cycle (Source side of the reverse connection)
 *
 * 1. User code on the Source cluster calls {@link #createReversibleConnection} to initiate request for a
 *    new reverse connection. A new unique index for the reverse node is created in this function.
 *    A {@link ReverseNode} object is created to represent the connection at the source cluster.
 *    The reverse node is marked as [connectionPending=true] which will initiate establishing the connection.
 *
 * 2. The next time the NetworkClient event loop runs, the connection is created to the remote broker.
 *    The reverse connection is tracked with key {idString}.
 *
 * 3. When the connection is ready, [ApiVersionResponse] received from the same {idString} is used as a signal
 *    to send the [ReverseConnectionRequest] to the server to let it know that it has to reverse the current
 *    connection for the node id. The [ReverseConnectionRequest] is retried until it is successfully sent.
 *
 * 4. When the [ReverseConnectionResponse] is received, the channel is removed from the Selector and the
 *    NetworkClient and handed to the reverse callback.
 */
public class SourceReverseConnectionManager implements ReverseConnectionManager {

    // Start with a large negative starting point to avoid collisions with the node ids created
    // near Integer.MIN_VALUE for NetworkClient.initiateConnect. The generated node id cycles from
    // MIN_REVERSE_NODE_ID to (MIN_REVERSE_NODE_ID + NUM_REVERSE_IDS - 1).
    static final int MIN_REVERSE_NODE_ID = Integer.MIN_VALUE / 2;

    // Number of unique reverse node ids before the generated ids wrap around.
    private static final int NUM_REVERSE_IDS = Integer.MAX_VALUE / 4; // 536870911

    private final NetworkClient networkClient;
    private final Uuid linkId;
    private final Selector selector;
    private final MetadataUpdater metadataUpdater;
    private final ReverseNode.ReverseCallback reverseCallback;
    private final ReverseConnectionRequestData reversalData;
    private final Logger log;

    // Maps from nodeId to reversalState for all pending reverse connections on the source cluster that
    // have not yet received a reverse connection response. Once we receive a successful response,
    // we notify the reverseCallback with the reverse channel. Otherwise, the reversal state is removed
    // and the reverse future is failed.
    private final Map<String, ReversalState> reverseConnectionStates;

    /**
     * Starts at 0 and is only advanced in nextReverseNodeId, so concurrent callers get distinct
     * ids until the range wraps.
     */
    private final AtomicInteger lastReverseIndex;

    public SourceReverseConnectionManager(NetworkClient networkClient,
                                          Selector selector,
                                          MetadataUpdater metadataUpdater,
                                          Uuid linkId,
                                          ReverseConnectionRequestData reversalData,
                                          ReverseNode.ReverseCallback reverseCallback,
                                          LogContext logContext) {
        this.log = logContext.logger(SourceReverseConnectionManager.class);
        this.linkId = linkId;
        this.networkClient = networkClient;
        this.selector = selector;
        this.metadataUpdater = metadataUpdater;
        this.reverseCallback = reverseCallback;
        this.reversalData = reversalData;
        this.reverseConnectionStates = new ConcurrentHashMap<>();
        this.lastReverseIndex = new AtomicInteger(0);
    }

    /**
     * Invoked when an [ApiVersionResponse] response has been received from a node. For a pending reversal,
     * this prepares the reverse connection request for that node.
     */
    @Override
    public void handleApiVersionsResponse(String nodeId, ApiVersionsResponse apiVersionsResponse) {
        // An error response leaves any pending state untouched with no request builder, so no
        // reverse request is sent for it.
        if (apiVersionsResponse.data().errorCode() != Errors.NONE.code())
            return;

        ReversalState reversalState = reverseConnectionStates.get(nodeId);
        if (reversalState != null) {
            ReverseNode reverseNode = reversalState.reverseNode;

            // Throw an error if the source cluster is trying to talk to an unsupported cluster.
            if (apiVersionsResponse.apiVersion(ApiKeys.REVERSE_CONNECTION.id) == null) {
                log.error("Remote server does not support connection reversal, closing connection");
                throw new UnsupportedVersionException("Remote server does not support connection reversal");
            }

            // Remote server supports connection reversal, send a reverse connection request to remote
            // ReverseConnectionRequest will be sent in the next `handleReverseConnectionsRequests` poll.
            ReverseConnectionRequestData reversalData = this.reversalData.duplicate()
                    .setInitiateRequestId(reverseNode.requestId().orElse(-1));
            reversalState.reverseRequestBuilder = new ReverseConnectionRequest.Builder(reversalData);
        }
    }

    /**
     * Invoked when a ReverseConnectionResponse response has been received. On success, the reverse channel
     * is removed from the Selector and NetworkClient and sent to the reverse callback. On failure, the
     * connection is closed and the reverse node's future is failed.
     */
    @Override
    public void handleReverseConnectionResponse(String nodeId, ReverseConnectionResponse reverseConnectionResponse) {
        // Removing the state before handling means each response is processed at most once. A
        // later disconnection of this node then finds no state and returns false, so the future is
        // never completed twice.
        ReversalState reversalState = reverseConnectionStates.remove(nodeId);
        if (reversalState == null) {
            throw new IllegalStateException("Unexpected reverse connection response for " + nodeId);
        }
        ReverseNode reverseNode = reversalState.reverseNode;
        KafkaChannel reverseChannel = null;
        if (reverseConnectionResponse.data.errorCode() == Errors.NONE.code()) {
            try {
                reverseChannel = removeReverseChannel(nodeId, reverseNode);
                if (reverseChannel != null)
                    reverseCallback.onReverseConnection(reverseChannel, reverseNode);
                else if (reverseNode != null) {
                    // Handle the unlikely case when the channel could have become disconnected before
                    // we could complete callbacks.
                    log.debug("Channel was disconnected before reversal {}", reverseNode);
                    reverseNode.future().completeExceptionally(new NetworkException("Channel was disconnected"));
                }
                log.debug("Processed reverse channel response {}", reverseNode);
            } catch (Exception e) {
                log.error("Connection reversal failed for " + nodeId, e);
                if (reverseChannel != null)
                    Utils.closeQuietly(reverseChannel, "reverse channel $channel");
                // On any failure while handing over, the connection is closed in the NetworkClient
                // as well, before the future is failed.
                networkClient.close(nodeId);
                if (reverseNode != null)
                    reverseNode.future().completeExceptionally(e);
            }
        } else {
            log.warn("Connection reversal for node {} failed with error {} : {}", nodeId,
                    reverseConnectionResponse.data.errorCode(), reverseConnectionResponse.data.errorMessage());
            networkClient.close(nodeId);
            // This branch reads reverseNode without the null check used on the success path, so
            // the state must hold a node here.
            reverseNode.future().completeExceptionally(Errors.forCode(reverseConnectionResponse.data.errorCode()).exception(reverseConnectionResponse.data.errorMessage()));
        }
    }

    /**
     * Handle any pending reverse connection requests. This is invoked in the NetworkClient poll loop.
     */
    @Override
    public void handleReverseConnectionsRequests(long now) {
        // Iteration over the concurrent map is weakly consistent. A reversal added by another
        // thread during this pass may be missed and is picked up on the next poll. Entries removed
        // meanwhile by response or disconnect handling do not break the loop.
        reverseConnectionStates.forEach((nodeId, reversal) -> {
            // Create connection to the remote broker for reversal if connection pending is true.
            if (reversal.connectionPending) {
                log.debug("Initiate reverse connection for node {}", nodeId);
                networkClient.ready(reversal.reverseNode, now);
                // Clearing the flag means connect is initiated once per reversal. Later polls only
                // retry sending the request, not connecting.
                reversal.connectionPending = false;
            }

            // If the request is ready, attempt to send the reverse connection request.
            if (reversal.reverseRequestBuilder != null) {
                log.debug("Attempt to send reverse connection request for node {}", nodeId);
                // If the send is not possible yet, the builder is kept so the request is tried
                // again on the next poll. It is cleared only after a successful send, so it goes
                // out once.
                boolean requestSent = networkClient.maybeSend(nodeId, reversal.reverseRequestBuilder, true, now);
                if (requestSent)
                    reversal.reverseRequestBuilder = null;
            }
        });
    }


    /**
     * Called from user code on the source cluster to request a reverse connection.
     * The returned {@link ReverseNode} lets user code know when a reverse connection is established.
     */
    @Override
    public ReverseNode createReversibleConnection(int requestId,
                                                  int remoteNodeId,
                                                  ListenerName localListenerName,
                                                  KafkaPrincipal localPrincipal,
                                                  Optional<KafkaPrincipalSerde> localPrincipalSerde,
                                                  AuthenticationContext authenticationContext,
                                                  long now) {

        log.debug("Create reversible connection from source for requestId={} remoteId={} localListener={} localPrincipal={}", requestId, remoteNodeId, localListenerName, localPrincipal);
        // create new ReverseNode with negative node id
        Optional<Node> node = metadataUpdater.fetchNodes().stream()
                // Pick any broker if no specific remote node id is requested.
                .filter(n -> (remoteNodeId < 0 && n.id() >= 0) || (n.id() == remoteNodeId))
                .findFirst();

        if (!node.isPresent()) {
            log.warn("Reverse connection to node {} could not be created since broker is not available in the metadata.", remoteNodeId);
            // A metadata refresh is requested so a later call may find the broker; this call still
            // fails.
            networkClient.requestClusterLinkMetadataUpdate();
            throw new NetworkException("Remote broker with id " + remoteNodeId +  " not available in metadata.");
        }

        ReverseNode reverseNode = new ReverseNode(nextReverseNodeId(),
                remoteNodeId,
                node.get().host(), node.get().port(),
                linkId, requestId,
                localListenerName, localPrincipal, localPrincipalSerde,
                authenticationContext);
        // The key is the node's idString, the same string the NetworkClient uses as node id, so
        // ApiVersions, response and disconnect callbacks can find this state. It is stored before
        // the wakeup so the poll loop sees it.
        reverseConnectionStates.put(reverseNode.idString(), new ReversalState(reverseNode));
        // Wakes the poll loop so the connection is started without waiting for the current poll
        // timeout.
        networkClient.wakeup();
        return reverseNode;
    }

    /**
     * Whenever a connection is disconnected, use this function to clean up the state on
     * the reverse connection. Returns true if the node had a pending reversal, which is then failed.
     */
    @Override
    public boolean processDisconnection(String nodeIdString) {
        // Removing before failing the future ensures only one of disconnect or response handling
        // completes it.
        ReversalState reversalState = reverseConnectionStates.remove(nodeIdString);
        if (reversalState != null) {
            reversalState.reverseNode.future().completeExceptionally(
                new NetworkException("Connection reversal aborted because connection to " +
                    reversalState.reverseNode +
                    " was disconnected"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the reverse channel from the Selector (without closing it) and from the NetworkClient.
     * If there is no reverse node for the channel, the connection is closed and null is returned.
     */
    private KafkaChannel removeReverseChannel(String nodeId, ReverseNode reverseNode) {
        // If the Selector no longer has the channel, null is returned and the caller fails the
        // future with a NetworkException.
        KafkaChannel channel = selector.channel(nodeId);
        if (channel != null) {
            if (reverseNode == null) {
                log.warn("Reverse node not found for node id {}", nodeId);
                networkClient.close(nodeId);
                return null;
            }
            // The channel is detached without closing so the open socket stays usable by the
            // reverse callback. It is also removed from the NetworkClient so the client no longer
            // treats it as one of its own connections.
            selector.removeChannelWithoutClosing(channel);
            networkClient.removeNode(nodeId);
        }
        return channel;
    }

    private int nextReverseNodeId() {
        // The index is bumped before use, so the first id handed out is MIN_REVERSE_NODE_ID + 1
        // (-1073741823). The highest index is 536870910, giving id -536870914; the next call wraps
        // the index to 0, giving -1073741824. Since i stays below NUM_REVERSE_IDS, i + 1 cannot
        // overflow, and every id stays negative and clear of broker ids, which are non-negative.
        int index = lastReverseIndex.updateAndGet(i -> (i + 1) % NUM_REVERSE_IDS);
        return MIN_REVERSE_NODE_ID + index;
    }

    /**
     * Returns a new list built from the current values, so later map changes do not alter it.
     */
    Collection<ReverseNode> reverseNodes() {
        // Returns a snapshot copy of the tracked reverse nodes
        return reverseConnectionStates.values().stream().map(r -> r.reverseNode).collect(Collectors.toList());
    }

    private static class ReversalState {

        // ReverseNode used to create channels on the source cluster
        final ReverseNode reverseNode;
        /**
         * Volatile so a change made on one thread is visible to the poll loop thread that reads
         * it.
         */
        volatile boolean connectionPending;

        // Request builder for the reverse connection request that is set only after the API version
        // check is complete. This is built in `handleApiVersionsResponse` and sent in `handleReverseConnectionsRequests`.
        ReverseConnectionRequest.Builder reverseRequestBuilder;

        ReversalState(ReverseNode reverseNode) {
            this.reverseNode = reverseNode;
            // A new state starts pending, so the next poll initiates the connection.
            this.connectionPending = true;
        }
    }
}
