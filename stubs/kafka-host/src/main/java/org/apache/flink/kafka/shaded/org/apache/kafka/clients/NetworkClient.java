/*
 * Plain stand-in for the Kafka broker host's NetworkClient, with the fork's maybeSend, removeNode
 * and requestClusterLinkMetadataUpdate. It connects nowhere and sends nothing; a host gives it its
 * own behaviour.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.clients;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.Node;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.AbstractRequest;

public class NetworkClient {

    /** Starts connecting to the node; true once the connection is ready for requests. */
    public boolean ready(Node node, long now) {
        return false;
    }

    /** Sends the request if the connection can take it now; false when it cannot yet. */
    public boolean maybeSend(String nodeId, AbstractRequest.Builder<?> requestBuilder, boolean expectResponse, long now) {
        return false;
    }

    public void close(String nodeId) {}

    /** Forgets the node's connection without closing it. */
    public void removeNode(String nodeId) {}

    public void requestClusterLinkMetadataUpdate() {}

    public void wakeup() {}
}
