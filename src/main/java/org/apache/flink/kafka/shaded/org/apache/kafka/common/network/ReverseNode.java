/*
 * A Kafka Node that also carries what a connection reversal needs: the remote broker's id, the
 * link id, the id of the initiating request, and the local listener, principal, principal serde
 * and authentication context. The node's own id, host and port go to Node. Every field is final.
 * The only changing state is the future, which is created with the node and returned as is by
 * future(), so every holder of the node sees the same completion.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.network;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.Node;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Uuid;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.AuthenticationContext;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.KafkaPrincipalSerde;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The local end of a connection to a remote broker that is to be reversed. Its future fails when
 * the reversal fails; the {@link ReverseCallback} gets the channel when it succeeds.
 */
public class ReverseNode extends Node {

    /** Takes over the channel of a reversed connection. */
    public interface ReverseCallback {
        /**
         * Receives the taken-over channel together with the node it was reversed for.
         */
        void onReverseConnection(KafkaChannel channel, ReverseNode reverseNode);
    }

    /**
     * Kept apart from the id given to Node, and toString prints both.
     */
    private final int remoteNodeId;
    private final Uuid linkId;
    private final int requestId;
    private final ListenerName localListenerName;
    private final KafkaPrincipal localPrincipal;
    private final Optional<KafkaPrincipalSerde> localPrincipalSerde;
    private final AuthenticationContext authenticationContext;
    /**
     * Never replaced, so a caller that keeps the returned future sees its later completion or
     * failure.
     */
    private final CompletableFuture<KafkaChannel> future = new CompletableFuture<>();

    public ReverseNode(int id, int remoteNodeId, String host, int port, Uuid linkId, int requestId,
                       ListenerName localListenerName, KafkaPrincipal localPrincipal,
                       Optional<KafkaPrincipalSerde> localPrincipalSerde,
                       AuthenticationContext authenticationContext) {
        // Host and port are stored by Node, and toString reads them back through host() and
        // port().
        super(id, host, port);
        this.remoteNodeId = remoteNodeId;
        this.linkId = linkId;
        this.requestId = requestId;
        this.localListenerName = localListenerName;
        this.localPrincipal = localPrincipal;
        this.localPrincipalSerde = localPrincipalSerde;
        this.authenticationContext = authenticationContext;
    }

    /** The id of the request that asked for this reversal. */
    public Optional<Integer> requestId() {
        // Always present, because requestId is a plain int with no absent value.
        return Optional.of(requestId);
    }

    public CompletableFuture<KafkaChannel> future() {
        return future;
    }

    @Override
    public String toString() {
        // Prints only whether a principal serde is present, not the serde itself.
        return "ReverseNode(id=" + idString() + ", remoteNodeId=" + remoteNodeId + ", address=" + host() + ":"
                + port() + ", linkId=" + linkId + ", requestId=" + requestId + ", listener=" + localListenerName
                + ", principal=" + localPrincipal + ", principalSerde=" + localPrincipalSerde.isPresent()
                + ", authenticationContext=" + authenticationContext + ")";
    }
}
