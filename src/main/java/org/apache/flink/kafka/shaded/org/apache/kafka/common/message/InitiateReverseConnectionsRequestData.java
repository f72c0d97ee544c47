package org.apache.flink.kafka.shaded.org.apache.kafka.common.message;

import java.util.List;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.Uuid;

/** The InitiateReverseConnections request: which brokers of a cluster link connect back. */
public class InitiateReverseConnectionsRequestData {
    Uuid clusterLinkId;
    String sourceClusterId;
    String targetClusterId;
    boolean forwardToBroker;
    int timeoutMs;
    List<EntryData> entries;

    /** One reverse connection to initiate, from a source broker to a target broker. */
    public static class EntryData {
        int initiateRequestId;
        int sourceBrokerId;
        int targetBrokerId;
    }
}
