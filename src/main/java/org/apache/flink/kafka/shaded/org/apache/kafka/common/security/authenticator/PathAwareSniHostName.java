/*
 * Splits an SNI hostname into an optional two-character routing prefix, the hostname without that
 * prefix, a logical cluster id beginning with lkc-, and an optional subdomain found after that id.
 * All parsing happens once in the constructor, and the accessors return the stored results. A null
 * raw hostname throws NullPointerException, and a null or empty subdomain prefix leaves the
 * subdomain null.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.authenticator;

import java.util.Objects;

/**
 * Represent the parts of a Wrapped SNI hostname.
 */
public class PathAwareSniHostName {

    private final String routingPathPrefix;
    private final String strippedHostName;
    private final String logicalClusterId;
    private final String subdomain;

    /**
     * Create a PathAwareSniHostName using a raw, potentially path-encoded, SNI hostname.
     */
    public PathAwareSniHostName(String rawHostName) {
        this(rawHostName, null);
    }

    public PathAwareSniHostName(String rawHostName, String subdomainPrefix) {
        Objects.requireNonNull(rawHostName);
        // A prefix is recognised only when the third character is a dash and the remainder starts
        // with lkc- or e-; e.g. ab-lkc-123.x gives prefix ab and stripped lkc-123.x, while abc.x
        // is kept whole.
        if (rawHostName.length() <=  3 || rawHostName.charAt(2) != '-'
            || (!rawHostName.startsWith("lkc-", 3) && !rawHostName.startsWith("e-", 3))) {
            this.routingPathPrefix = null;
            this.strippedHostName = rawHostName;
        } else {
            this.routingPathPrefix = rawHostName.substring(0, 2);
            this.strippedHostName = rawHostName.substring(3);
        }
        int endLkcPos = -1;
        if (strippedHostName.startsWith("lkc-")) {
            int dashPos = strippedHostName.indexOf('-', 4);
            int dotPos = strippedHostName.indexOf('.', 4);
            // The id ends at whichever of dash or dot comes first after lkc-; max picks the only
            // one found; lkc-123.x gives lkc-123, plain lkc-123 gives null.
            endLkcPos = (dashPos != -1 && dotPos != -1) ? Math.min(dashPos, dotPos)
                : Math.max(dashPos, dotPos);
            if (endLkcPos != -1) {
                this.logicalClusterId = strippedHostName.substring(0, endLkcPos);
            } else {
                this.logicalClusterId = null;
            }
        } else {
            this.logicalClusterId = null;
        }
        // Without a cluster id the subdomain search starts at index 0.
        endLkcPos = endLkcPos == -1 ? 0 : endLkcPos;
        if (subdomainPrefix == null || subdomainPrefix.isEmpty()) {
            this.subdomain = null;
        } else {
            // The subdomain keeps the matched prefix itself; prefix x in lkc-123.xy yields xy.
            int subdomainPos = strippedHostName.indexOf(subdomainPrefix, endLkcPos);
            if (subdomainPos != -1) {
                this.subdomain = this.strippedHostName.substring(subdomainPos);
            } else {
                this.subdomain = null;
            }
        }
    }

    public String routingPathPrefix() {
        return routingPathPrefix;
    }

    public String strippedHostname() {
        return strippedHostName;
    }

    public String logicalClusterId() {
        return logicalClusterId;
    }

    public String subdomain() {
        return subdomain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PathAwareSniHostName that = (PathAwareSniHostName) o;
        // Subdomain is left out of equals and hashCode, so names differing only in subdomain
        // compare equal.
        return Objects.equals(routingPathPrefix, that.routingPathPrefix) &&
                strippedHostName.equals(that.strippedHostName) &&
                Objects.equals(logicalClusterId, that.logicalClusterId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(routingPathPrefix, strippedHostName, logicalClusterId);
    }

    @Override
    public String toString() {
        return "PathAwareSniHostName["
            + "routingPathPrefix=" + routingPathPrefix
            + ",strippedHostName=" + strippedHostName
            + ",logicalClusterId=" + logicalClusterId
            + ",subdomain=" + subdomain + "]";
    }
}
