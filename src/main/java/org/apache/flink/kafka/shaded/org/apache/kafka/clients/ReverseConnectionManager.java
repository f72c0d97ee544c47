package org.apache.flink.kafka.shaded.org.apache.kafka.clients;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ListenerName;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ReverseNode;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.ReverseConnectionResponse;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.KafkaPrincipalSerde;

import java.util.Optional;

/** Reverses connections of a client: what the NetworkClient poll loop hands it. */
public interface ReverseConnectionManager {

    /** An ApiVersions response from a node; for a pending reversal it prepares the request. */
    void handleApiVersionsResponse(String nodeId, ApiVersionsResponse apiVersionsResponse);

    void handleReverseConnectionResponse(String nodeId, ReverseConnectionResponse reverseConnectionResponse);

    /** Connects and sends what pending reversals need; called on every poll. */
    void handleReverseConnectionsRequests(long now);

    /** Asks for a connection to the remote node, to be reversed; a negative id means any broker. */
    ReverseNode createReversibleConnection(int requestId,
                                           int remoteNodeId,
                                           ListenerName localListenerName,
                                           KafkaPrincipal localPrincipal,
                                           Optional<KafkaPrincipalSerde> localPrincipalSerde,
                                           AuthenticationContext authenticationContext,
                                           long now);

    /** Fails the node's pending reversal after a disconnection; true if there was one. */
    boolean processDisconnection(String nodeIdString);
}
