/*
 * Holds a short summary of one cluster link: its name and id, both cluster ids, an optional topic
 * list, an error and a state. The constructor fixes every field at creation. It requires a name,
 * an id and a non-null Optional for topics, and it replaces a null state with UNKNOWN, so
 * available() can always delegate to the state's own flag. equals, hashCode and toString all read
 * the same eight fields.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.ClusterLinkDescription.LinkState;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.ClusterLinkError;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.Uuid;

/**
 * A listing of a small set of information about cluster links.
 */
public class ClusterLinkListing {

    private final String linkName;
    private final Uuid linkId;
    private final String remoteClusterId;
    private final String localClusterId;
    /**
     * Never null; an empty Optional means the link has no explicit topic list.
     */
    private final Optional<Collection<String>> topics;
    private final ClusterLinkError clusterLinkError;
    private final String linkErrorMessage;
    private final LinkState linkState;

    public ClusterLinkListing(String linkName, Uuid linkId, String remoteClusterId, String localClusterId,
            Optional<Collection<String>> topics, ClusterLinkError clusterLinkError, String linkErrorMessage, LinkState linkState) {
        this.linkName = Objects.requireNonNull(linkName, "linkName");
        this.linkId = Objects.requireNonNull(linkId, "linkId");
        this.remoteClusterId = remoteClusterId;
        this.localClusterId = localClusterId;
        this.topics = Objects.requireNonNull(topics, "topics");
        this.clusterLinkError = clusterLinkError;
        this.linkErrorMessage = linkErrorMessage;
        // A null state becomes UNKNOWN, whose available flag is false, so available() returns
        // false instead of throwing.
        this.linkState = linkState != null ? linkState : LinkState.UNKNOWN;
    }

    /**
     * The name of the link.
     */
    public String linkName() {
        return linkName;
    }

    /**
     * The cluster Link ID.
     */
    public Uuid clusterLinkId() {
        return linkId;
    }

    /**
     * The cluster ID; same as {@link #remoteClusterId()}.
     */
    public String clusterId() {
        return remoteClusterId();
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
     * Whether the cluster link's state counts as available.
     */
    public boolean available() {
        // Delegates to LinkState.available(), which is true only for ACTIVE, PAUSED and
        // UNMANAGED_SOURCE; FAILED, UNAVAILABLE, REMOTE_LINK_NOT_FOUND and UNKNOWN give false.
        return linkState.available();
    }

    /**
     * A human readable description of errors.
     */
    public String linkErrorMessage() {
        return linkErrorMessage;
    }

    /**
     * The reason for the failed state.
     */
    public ClusterLinkError clusterLinkError() {
        return clusterLinkError;
    }

    /**
     * The explicitly enumerated topics mirrored over the cluster link.
     */
    public Optional<Collection<String>> topics() {
        return topics;
    }

    /**
     * The state of the cluster link.
     */
    public LinkState linkState() {
        return linkState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the check uses getClass(), an instance of a subclass never equals a plain
        // listing.
        if (o == null || getClass() != o.getClass()) return false;

        ClusterLinkListing that = (ClusterLinkListing) o;
        return
                Objects.equals(linkName, that.linkName) &&
                        Objects.equals(linkId, that.linkId) &&
                        Objects.equals(remoteClusterId, that.remoteClusterId) &&
                        Objects.equals(localClusterId, that.localClusterId) &&
                        Objects.equals(topics, that.topics) &&
                        Objects.equals(clusterLinkError, that.clusterLinkError) &&
                        Objects.equals(linkErrorMessage, that.linkErrorMessage) &&
                        Objects.equals(linkState, that.linkState);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields equals compares; topics is hashed as the Optional itself.
        return Objects.hash(linkName, linkId, remoteClusterId, localClusterId, topics, clusterLinkError, linkErrorMessage, linkState);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("ClusterLinkListing(");
        str.append("linkName=").append(linkName);
        str.append(", linkId=").append(linkId);
        // The remote cluster id is printed twice, once under clusterId and once under
        // remoteClusterId.
        str.append(", clusterId=").append(clusterId());
        str.append(", remoteClusterId=").append(remoteClusterId);
        str.append(", localClusterId=").append(localClusterId);
        // Topics appear only when present; an empty Optional leaves the entry out entirely rather
        // than printing an empty value.
        topics.ifPresent(strings -> str.append(", topics=").append(strings));
        str.append(", clusterLinkError=").append(clusterLinkError);
        str.append(", linkErrorMessage=").append(linkErrorMessage);
        str.append(", linkState=").append(linkState);
        str.append(")");
        return str.toString();
    }
}
