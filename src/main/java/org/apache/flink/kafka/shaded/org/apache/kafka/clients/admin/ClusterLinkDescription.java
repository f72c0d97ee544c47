/*
 * Holds a snapshot of one cluster link, with final fields for its name and id, both cluster ids,
 * mirrored topics, local and remote state and errors, where its coordinator broker is, its task
 * descriptions and partition counts per state category. Callers either chain setters on the nested
 * Builder and call build(), or call one of the public constructors. Every path ends in the private
 * constructor, which gets a fixed default for any value not supplied: UNKNOWN state, NO_ERROR,
 * Node.noNode(), -1 times and ids, an empty task list and an empty count map. The coordinator is
 * kept as separate id, host and port fields rather than as a Node. The three nested enums convert
 * between constants and short codes, and any code they don't recognise becomes UNKNOWN.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.ClusterLinkError;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Node;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Uuid;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.replica.ReplicaStatus.MirrorInfo.StateCategory;

/**
 * A detailed description of a single cluster link.
 */
public class ClusterLinkDescription {

    /**
     * Required: the private constructor rejects a null value for this field and for linkId,
     * throwing a NullPointerException that names the field.
     */
    private final String linkName;
    private final Uuid linkId;
    private final String remoteClusterId;
    private final String localClusterId;
    /**
     * May be null; topics() then returns an empty Optional, while equals, hashCode and toString
     * use the null directly.
     */
    private final Collection<String> topics;
    private final LinkMode linkMode;
    private final ConnectionMode connectionMode;
    private final LinkState linkState;
    /**
     * NO_ERROR unless a caller sets a local error; the message next to it defaults to null.
     */
    private final ClusterLinkError clusterLinkError;
    private final String linkErrorMessage;
    /**
     * The coordinator's location is stored as three flat values; when no coordinator was given,
     * these hold whatever Node.noNode() reports.
     */
    private final int linkCoordinatorId;
    private final String linkCoordinatorHost;
    private final int linkCoordinatorPort;
    /**
     * The remote-side state, error, message and time are separate from the local ones above; the
     * shorter constructors set them to UNKNOWN, NO_ERROR, null and -1.
     */
    private final LinkState remoteLinkState;
    private final ClusterLinkError remoteLinkError;
    private final String remoteLinkErrorMessage;
    /**
     * -1 when the caller gave no remote state time, which is what the shorter constructors and the
     * Builder use.
     */
    private final long remoteLinkStateTimeMs;
    private final List<ClusterLinkTaskDescription> taskDescriptions;
    /**
     * Keyed by the mirror state category; empty when the caller supplied no counts.
     */
    private final Map<StateCategory, Integer> partitionStateCategoryCounts;
    /**
     * -1 unless a caller sets a coordinator partition id.
     */
    private final int linkCoordinatorPartitionId;

    /**
     * Collects values through chained setters, each of which returns this builder; the field
     * initialisers below are the values build() passes for any setter not called. linkName and
     * linkId have no default, so build() throws NullPointerException unless both were set.
     * linkMode, connectionMode, both cluster ids and topics stay null if unset.
     */
    public static class Builder {

        private String linkName;
        private Uuid linkId;
        private String remoteClusterId;
        private String localClusterId;
        private Collection<String> topics;
        /**
         * The local and remote states both start as UNKNOWN and both errors as NO_ERROR, the same
         * defaults the shorter public constructors use.
         */
        private LinkState linkState = LinkState.UNKNOWN;
        private LinkMode linkMode;
        private ConnectionMode connectionMode;
        private ClusterLinkError clusterLinkError = ClusterLinkError.NO_ERROR;
        private String linkErrorMessage = null;
        /**
         * Defaults to Node.noNode(); setting it to null makes build() throw, because the private
         * constructor passes it through requireNonNull.
         */
        private Node linkCoordinator = Node.noNode();
        private LinkState remoteLinkState = LinkState.UNKNOWN;
        private ClusterLinkError remoteLinkError = ClusterLinkError.NO_ERROR;
        private String remoteLinkErrorMessage = null;
        private long remoteLinkStateTimeMs = -1L;
        /**
         * Setting this to null makes build() throw NullPointerException in the private
         * constructor; the count map below is stored as given.
         */
        private List<ClusterLinkTaskDescription> taskDescriptions = Collections.emptyList();
        private Map<StateCategory, Integer> partitionStateCategoryCounts = Collections.emptyMap();
        private int linkCoordinatorPartitionId = -1;

        public Builder setLinkName(String linkName) {
            this.linkName = linkName;
            return this;
        }

        public Builder setLinkId(Uuid linkId) {
            this.linkId = linkId;
            return this;
        }

        public Builder setRemoteClusterId(String remoteClusterId) {
            this.remoteClusterId = remoteClusterId;
            return this;
        }

        public Builder setLocalClusterId(String localClusterId) {
            this.localClusterId = localClusterId;
            return this;
        }

        public Builder setTopics(Collection<String> topics) {
            this.topics = topics;
            return this;
        }

        public Builder setLinkState(LinkState linkState) {
            this.linkState = linkState;
            return this;
        }

        public Builder setLinkMode(LinkMode linkMode) {
            this.linkMode = linkMode;
            return this;
        }

        public Builder setConnectionMode(ConnectionMode connectionMode) {
            this.connectionMode = connectionMode;
            return this;
        }

        public Builder setClusterLinkError(ClusterLinkError clusterLinkError) {
            this.clusterLinkError = clusterLinkError;
            return this;
        }

        public Builder setLinkErrorMessage(String linkErrorMessage) {
            this.linkErrorMessage = linkErrorMessage;
            return this;
        }

        public Builder setRemoteLinkState(LinkState remoteLinkState) {
            this.remoteLinkState = remoteLinkState;
            return this;
        }

        public Builder setRemoteLinkError(ClusterLinkError remoteLinkError) {
            this.remoteLinkError = remoteLinkError;
            return this;
        }

        public Builder setRemoteLinkErrorMessage(String remoteLinkErrorMessage) {
            this.remoteLinkErrorMessage = remoteLinkErrorMessage;
            return this;
        }

        public Builder setRemoteLinkStateTimeMs(long remoteLinkStateTimeMs) {
            this.remoteLinkStateTimeMs = remoteLinkStateTimeMs;
            return this;
        }

        public Builder setTaskDescriptions(List<ClusterLinkTaskDescription> taskDescriptions) {
            this.taskDescriptions = taskDescriptions;
            return this;
        }

        public Builder setLinkCoordinator(Node linkCoordinator) {
            this.linkCoordinator = linkCoordinator;
            return this;
        }

        public Builder setPartitionStateCategoryCounts(Map<StateCategory, Integer> partitionStateCategoryCounts) {
            this.partitionStateCategoryCounts = partitionStateCategoryCounts;
            return this;
        }

        public Builder setLinkCoordinatorPartitionId(int linkCoordinatorPartitionId) {
            this.linkCoordinatorPartitionId = linkCoordinatorPartitionId;
            return this;
        }

        /**
         * Passes every field, whether set or defaulted, to the private constructor in its
         * parameter order. Setter calls made afterwards reassign only the builder's fields, so a
         * description already built is unchanged and the builder can be reused.
         */
        public ClusterLinkDescription build() {
            return new ClusterLinkDescription(linkName, linkId, remoteClusterId, localClusterId,
                    topics, linkState, linkMode, connectionMode, clusterLinkError, linkErrorMessage, linkCoordinator,
                    remoteLinkState, remoteLinkError, remoteLinkErrorMessage, remoteLinkStateTimeMs,
                    taskDescriptions, partitionStateCategoryCounts, linkCoordinatorPartitionId);
        }
    }

    /**
     * Splits the coordinator Node into id, host and port and delegates to the constructor that
     * takes a flat coordinator; a null Node throws NullPointerException before any field is set.
     */
    public ClusterLinkDescription(String linkName, Uuid linkId, String remoteClusterId, String localClusterId,
            Collection<String> topics, LinkState linkState, LinkMode linkMode, ConnectionMode connectionMode,
            ClusterLinkError clusterLinkError, String linkErrorMessage,
            Node linkCoordinator) {
        this(linkName, linkId, remoteClusterId, localClusterId, topics, linkState, linkMode, connectionMode,
                clusterLinkError, linkErrorMessage, Objects.requireNonNull(linkCoordinator).id(),
                Objects.requireNonNull(linkCoordinator).host(), Objects.requireNonNull(linkCoordinator).port());
    }

    /**
     * For a link with no known coordinator: it passes Node.noNode() to the Node overload. As a
     * result the remote state is UNKNOWN, the remote error NO_ERROR, the remote time -1, the task
     * list and count map empty, and the coordinator partition -1.
     */
    public ClusterLinkDescription(String linkName, Uuid linkId, String remoteClusterId, String localClusterId,
            Collection<String> topics, LinkState linkState, LinkMode linkMode, ConnectionMode connectionMode,
            ClusterLinkError clusterLinkError, String linkErrorMessage) {
        this(linkName, linkId, remoteClusterId, localClusterId, topics, linkState, linkMode, connectionMode,
                clusterLinkError, linkErrorMessage, Node.noNode());
    }

    public ClusterLinkDescription(String linkName, Uuid linkId, String remoteClusterId, String localClusterId,
            Collection<String> topics, LinkState linkState, LinkMode linkMode, ConnectionMode connectionMode,
            ClusterLinkError clusterLinkError, String linkErrorMessage, int linkCoordinatorId,
            String linkCoordinatorHost, int linkCoordinatorPort) {
        // Fills the remote-side values with the same defaults the Builder uses: state UNKNOWN,
        // error NO_ERROR, a null message and time -1.
        this(linkName, linkId, remoteClusterId, localClusterId, topics, linkState, linkMode, connectionMode,
                clusterLinkError, linkErrorMessage, linkCoordinatorId, linkCoordinatorHost, linkCoordinatorPort,
                LinkState.UNKNOWN, ClusterLinkError.NO_ERROR, null, -1L);
    }

    public ClusterLinkDescription(String linkName, Uuid linkId, String remoteClusterId, String localClusterId,
            Collection<String> topics, LinkState linkState, LinkMode linkMode, ConnectionMode connectionMode,
            ClusterLinkError clusterLinkError, String linkErrorMessage, int linkCoordinatorId,
            String linkCoordinatorHost, int linkCoordinatorPort,
            LinkState remoteLinkState, ClusterLinkError remoteLinkError, String remoteLinkErrorMessage,
            long remoteLinkStateTimeMs) {
        // Rebuilds a Node from the flat coordinator values so the call can reach the single
        // private constructor, adding an empty task list, an empty count map and partition id -1.
        this(linkName, linkId, remoteClusterId, localClusterId, topics, linkState, linkMode, connectionMode,
                clusterLinkError, linkErrorMessage, new Node(linkCoordinatorId, linkCoordinatorHost, linkCoordinatorPort),
                remoteLinkState, remoteLinkError, remoteLinkErrorMessage, remoteLinkStateTimeMs,
                Collections.emptyList(), Collections.emptyMap(), -1);
    }

    public ClusterLinkDescription(String linkName, Uuid linkId, String remoteClusterId, String localClusterId,
            Collection<String> topics, LinkState linkState, LinkMode linkMode, ConnectionMode connectionMode,
            ClusterLinkError clusterLinkError, String linkErrorMessage, int linkCoordinatorId,
            String linkCoordinatorHost, int linkCoordinatorPort,
            LinkState remoteLinkState, ClusterLinkError remoteLinkError, String remoteLinkErrorMessage,
            long remoteLinkStateTimeMs, int linkCoordinatorPartitionId) {
        // Same as the overload above, except that the caller's coordinator partition id is kept
        // instead of -1.
        this(linkName, linkId, remoteClusterId, localClusterId, topics, linkState, linkMode, connectionMode,
                clusterLinkError, linkErrorMessage, new Node(linkCoordinatorId, linkCoordinatorHost, linkCoordinatorPort),
                remoteLinkState, remoteLinkError, remoteLinkErrorMessage, remoteLinkStateTimeMs,
                Collections.emptyList(), Collections.emptyMap(), linkCoordinatorPartitionId);
    }

    public ClusterLinkDescription(String linkName, Uuid linkId, String remoteClusterId, String localClusterId,
            Collection<String> topics, LinkState linkState, LinkMode linkMode, ConnectionMode connectionMode,
            ClusterLinkError clusterLinkError, String linkErrorMessage,
            List<ClusterLinkTaskDescription> taskDescriptions,
            Map<StateCategory, Integer> partitionStateCategoryCounts) {
        // The only public constructor that takes tasks and partition counts; it has no coordinator
        // or remote-state parameters, so those get Node.noNode(), UNKNOWN, NO_ERROR, null and -1.
        this(linkName, linkId, remoteClusterId, localClusterId, topics, linkState, linkMode, connectionMode,
                clusterLinkError, linkErrorMessage, Node.noNode(), LinkState.UNKNOWN, ClusterLinkError.NO_ERROR, null,
                -1L, taskDescriptions, partitionStateCategoryCounts, -1);
    }

    /**
     * Every constructor and the Builder end here. Example: a Builder with only linkName and linkId
     * set yields state UNKNOWN, error NO_ERROR, the no-node coordinator, remote time -1, an empty
     * task list, an empty count map and coordinator partition -1.
     */
    private ClusterLinkDescription(String linkName, Uuid linkId, String remoteClusterId, String localClusterId,
            Collection<String> topics, LinkState linkState, LinkMode linkMode, ConnectionMode connectionMode,
            ClusterLinkError clusterLinkError, String linkErrorMessage, Node linkCoordinator,
            LinkState remoteLinkState, ClusterLinkError remoteLinkError, String remoteLinkErrorMessage, long remoteLinkStateTimeMs,
            List<ClusterLinkTaskDescription> taskDescriptions, Map<StateCategory, Integer> partitionStateCategoryCounts,
            int linkCoordinatorPartitionId) {
        // The null checks run in field order, so a call missing both linkName and linkId reports
        // linkName.
        this.linkName = Objects.requireNonNull(linkName, "linkName");
        this.linkId = Objects.requireNonNull(linkId, "linkId");
        this.remoteClusterId = remoteClusterId;
        this.localClusterId = localClusterId;
        this.topics = topics;
        this.linkState = linkState;
        this.linkMode = linkMode;
        this.connectionMode = connectionMode;
        this.clusterLinkError = clusterLinkError;
        this.linkErrorMessage = linkErrorMessage;
        // Only the coordinator's id, host and port are kept; the Node object itself is not
        // retained.
        this.linkCoordinatorId = Objects.requireNonNull(linkCoordinator).id();
        this.linkCoordinatorHost = Objects.requireNonNull(linkCoordinator).host();
        this.linkCoordinatorPort = Objects.requireNonNull(linkCoordinator).port();
        this.remoteLinkState = remoteLinkState;
        this.remoteLinkError = remoteLinkError;
        this.remoteLinkErrorMessage = remoteLinkErrorMessage;
        this.remoteLinkStateTimeMs = remoteLinkStateTimeMs;
        // A null task list throws here; pass an empty list when there are no tasks.
        this.taskDescriptions = Objects.requireNonNull(taskDescriptions);
        this.partitionStateCategoryCounts = partitionStateCategoryCounts;
        this.linkCoordinatorPartitionId = linkCoordinatorPartitionId;
    }

    /**
     * The name of the link.
     */
    public String linkName() {
        return linkName;
    }

    /**
     * The cluster link ID.
     */
    public Uuid clusterLinkId() {
        return linkId;
    }

    /**
     * The cluster ID at the far end of the cluster link.
     */
    public String remoteClusterId() {
        return remoteClusterId;
    }

    /**
     * The cluster ID for this cluster.
     */
    public String localClusterId() {
        return localClusterId;
    }

    /**
     * The explicitly enumerated topics mirrored over the cluster link.
     */
    public Optional<Collection<String>> topics() {
        // Wraps the topic collection, which may be null, on each call, so a missing collection
        // comes back as an empty Optional rather than null.
        return Optional.ofNullable(topics);
    }

    /**
     * The state of the cluster link.
     */
    public LinkState linkState() {
        return linkState;
    }

    /**
     * The mode the cluster link is configured to.
     */
    public LinkMode linkMode() {
        return linkMode;
    }

    /**
     * The connection mode of the cluster link.
     */
    public ConnectionMode connectionMode() {
        return connectionMode;
    }

    /**
     * The reason for the failed state.
     */
    public ClusterLinkError clusterLinkError() {
        return clusterLinkError;
    }

    /**
     * A human readable description of errors.
     */
    public String linkErrorMessage() {
        return linkErrorMessage;
    }


    /**
     * The broker ID of the broker hosting the link coordinator of this cluster link.
     */
    public int linkCoordinatorId() {
        return linkCoordinatorId;
    }

    /**
     * The host name of the broker hosting the link coordinator of this cluster link.
     */
    public String linkCoordinatorHost() {
        return linkCoordinatorHost;
    }

    /**
     * The port of the broker hosting the link coordinator side of this cluster link.
     */
    public int linkCoordinatorPort() {
        return linkCoordinatorPort;
    }

    /**
     * The state of the cluster link as seen on the remote side.
     */
    public LinkState remoteLinkState() {
        return remoteLinkState;
    }

    /**
     * The reason for the remoteLinkState.
     */
    public ClusterLinkError remoteLinkError() {
        return remoteLinkError;
    }

    /**
     * A human readable description of errors.
     */
    public String remoteLinkErrorMessage() {
        return remoteLinkErrorMessage;
    }

    /**
     * The timestamp of state change of remote link state.
     */
    public long remoteLinkStateTimeMs() {
        return remoteLinkStateTimeMs;
    }

    /**
     * The descriptions of the cluster link's tasks.
     */
    public List<ClusterLinkTaskDescription> taskDescriptions() {
        return taskDescriptions;
    }

    /**
     *  A mapping of state category to number of partitions.
     */
    public Map<StateCategory, Integer> partitionStateCategoryCounts() {
        return partitionStateCategoryCounts;
    }

    /**
     * The cluster link coordinator's partition id.
     */
    public int linkCoordinatorPartitionId() {
        return linkCoordinatorPartitionId;
    }

    /**
     * Compares all twenty fields, with primitives going through boxing and collections through
     * their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the check uses getClass(), an instance of a subclass never equals a plain
        // description.
        if (o == null || getClass() != o.getClass()) return false;

        ClusterLinkDescription that = (ClusterLinkDescription) o;
        return
                Objects.equals(linkName, that.linkName) &&
                        Objects.equals(linkId, that.linkId) &&
                        Objects.equals(remoteClusterId, that.remoteClusterId) &&
                        Objects.equals(localClusterId, that.localClusterId) &&
                        Objects.equals(topics, that.topics) &&
                        Objects.equals(linkState, that.linkState) &&
                        Objects.equals(linkMode, that.linkMode) &&
                        Objects.equals(connectionMode, that.connectionMode) &&
                        Objects.equals(clusterLinkError, that.clusterLinkError) &&
                        Objects.equals(linkErrorMessage, that.linkErrorMessage) &&
                        Objects.equals(linkCoordinatorId, that.linkCoordinatorId) &&
                        Objects.equals(linkCoordinatorHost, that.linkCoordinatorHost) &&
                        Objects.equals(linkCoordinatorPort, that.linkCoordinatorPort) &&
                        Objects.equals(remoteLinkState, that.remoteLinkState) &&
                        Objects.equals(remoteLinkError, that.remoteLinkError) &&
                        Objects.equals(remoteLinkErrorMessage, that.remoteLinkErrorMessage) &&
                        Objects.equals(remoteLinkStateTimeMs, that.remoteLinkStateTimeMs) &&
                        Objects.equals(taskDescriptions, that.taskDescriptions) &&
                        Objects.equals(partitionStateCategoryCounts, that.partitionStateCategoryCounts) &&
                        Objects.equals(linkCoordinatorPartitionId, that.linkCoordinatorPartitionId)
                ;
    }

    /**
     * Hashes the same twenty fields that equals compares, so equal descriptions get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(linkName,
                linkId,
                remoteClusterId,
                localClusterId,
                topics,
                linkState,
                linkMode,
                connectionMode,
                clusterLinkError,
                linkErrorMessage,
                linkCoordinatorId,
                linkCoordinatorHost,
                linkCoordinatorPort,
                remoteLinkState,
                remoteLinkError,
                remoteLinkErrorMessage,
                remoteLinkStateTimeMs,
                taskDescriptions,
                partitionStateCategoryCounts,
                linkCoordinatorPartitionId
        );
    }

    /**
     * Prints every field, but in its own order, with state and modes before topics; a null topics
     * collection prints as null.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("ClusterLinkDescription(");
        str.append("linkName=").append(linkName);
        str.append(", linkId=").append(linkId);
        str.append(", remoteClusterId=").append(remoteClusterId);
        str.append(", localClusterId=").append(localClusterId);

        str.append(", linkState=").append(linkState);
        str.append(", linkMode=").append(linkMode);
        str.append(", connectionMode=").append(connectionMode);
        str.append(", topics=").append(topics);

        str.append(", clusterLinkError=").append(clusterLinkError);
        str.append(", linkErrorMessage=").append(linkErrorMessage);
        str.append(", linkCoordinatorId=").append(linkCoordinatorId);
        str.append(", linkCoordinatorHost=").append(linkCoordinatorHost);
        str.append(", linkCoordinatorPort=").append(linkCoordinatorPort);
        str.append(", remoteLinkState=").append(remoteLinkState);
        str.append(", remoteLinkError=").append(remoteLinkError);
        str.append(", remoteLinkErrorMessage=").append(remoteLinkErrorMessage);
        str.append(", remoteLinkStateTimeMs=").append(remoteLinkStateTimeMs);
        str.append(", taskDescriptions=").append(taskDescriptions);
        str.append(", partitionStateCategoryCounts=").append(partitionStateCategoryCounts);
        str.append(", linkCoordinatorPartitionId=").append(linkCoordinatorPartitionId);
        str.append(")");
        return str.toString();
    }

    /**
     * An enumeration of the states of a cluster link.
     */
    public enum LinkState {
        /**
         * Each constant carries a short code and a flag for whether the state counts as available;
         * only ACTIVE, PAUSED and UNMANAGED_SOURCE are available.
         */
        UNKNOWN((short) -1, false),
        ACTIVE((short) 0, true),
        FAILED((short) 1, false),
        UNAVAILABLE((short) 2, false),
        PAUSED((short) 3, true),
        UNMANAGED_SOURCE((short) 4, true),
        REMOTE_LINK_NOT_FOUND((short) 5, false);

        private short value;
        private boolean available;

        /**
         * Takes an int, so the short casts in the constant list widen here and are narrowed back
         * without loss, since every code fits in a short.
         */
        LinkState(int value, boolean available) {
            this.value = (short) value;
            this.available = available;
        }

        public short getValue() {
            return value;
        }

        /**
         * Reverses getValue(): each code from -1 to 5 maps to its constant, and any other code,
         * such as 9, falls through to UNKNOWN.
         */
        public static LinkState fromShort(short x) {
            switch (x) {
                case -1: return UNKNOWN;
                case 0: return ACTIVE;
                case 1: return FAILED;
                case 2: return UNAVAILABLE;
                case 3: return PAUSED;
                case 4: return UNMANAGED_SOURCE;
                case 5: return REMOTE_LINK_NOT_FOUND;
                default: return UNKNOWN;
            }
        }

        /**
         * Looks the state up again from its own code and reads that constant's flag. Every code
         * maps back to its own constant, so the result equals this constant's flag. For example,
         * PAUSED has code 3, fromShort(3) gives PAUSED, and the answer is true.
         */
        public boolean available() {
            LinkState state = LinkState.fromShort(value);
            return state.available;
        }
    }

    /**
     * An enumeration of the modes of a cluster link.
     */
    public enum LinkMode {
        /**
         * Unlike in LinkState, UNKNOWN here uses code 0 rather than -1.
         */
        UNKNOWN((short) 0),
        DESTINATION((short) 1),
        SOURCE((short) 2),
        BIDIRECTIONAL((short) 3);

        private short value;

        LinkMode(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /**
         * Codes 0 to 3 map to their constants; any other code returns UNKNOWN, the same constant
         * as code 0.
         */
        public static LinkMode fromShort(short x) {
            switch (x) {
                case 0: return UNKNOWN;
                case 1: return DESTINATION;
                case 2: return SOURCE;
                case 3: return BIDIRECTIONAL;
                default: return UNKNOWN;
            }
        }
    }

    /**
     * An enumeration of the connection modes of a cluster link.
     */
    public enum ConnectionMode {
        /**
         * Codes follow the same scheme as LinkMode, with UNKNOWN at 0.
         */
        UNKNOWN((short) 0),
        INBOUND((short) 1),
        OUTBOUND((short) 2);

        private short value;

        ConnectionMode(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /**
         * Codes 0 to 2 map to their constants, and any other code, such as -1, returns UNKNOWN.
         */
        public static ConnectionMode fromShort(short x) {
            switch (x) {
                case 0: return UNKNOWN;
                case 1: return INBOUND;
                case 2: return OUTBOUND;
                default: return UNKNOWN;
            }
        }
    }
}
