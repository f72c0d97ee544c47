package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.flink.kafka.shaded.io.confluent.kafka.multitenant.CallingResourceIdentityType;

/**
 * The Principal class for confluent cloud multi-tenant security.
 *
 * We use the existing Principal.name to refer to the authorized username.
 *
 * In addition, each instance has an authenticationId (defaults to the same value as the name),
 * an optional networkId, a set of groups, the non-empty list of authorization ids and
 * identity metadata.
 */
public class ConfluentPrincipal extends KafkaPrincipal {

    private final String authenticationId;
    private final Optional<String> networkId;
    private final List<String> authorizationIds;
    private final Set<String> groups;
    private final IdentityMetadata identityMetadata;

    public static final String GROUP_TYPE = "Group";

    /**
     * Not token-authenticated; no network id, no groups, and the name as the only authorization
     * id.
     */
    public ConfluentPrincipal(String principalType, String name, String authenticationId) {
        this(principalType, name, authenticationId, false);
    }

    public ConfluentPrincipal(String principalType,
                              String name,
                              String authenticationId,
                              boolean isTokenAuthenticated) {
        this(principalType, name, authenticationId, Optional.empty(), isTokenAuthenticated,
                Collections.emptySet());
    }

    /**
     * Uses the name as the single authorization id. Null metadata here is replaced with empty
     * metadata by the main constructor.
     */
    public ConfluentPrincipal(String principalType, String name, String authenticationId,
            Optional<String> networkId, boolean delegationTokenAuthenticated, Set<String> groups) {
        this(principalType, name, authenticationId, networkId, delegationTokenAuthenticated, groups, Arrays.asList(name), null);
    }

    /**
     * A null authenticationId falls back to name, null groups become an empty set, and null
     * metadata becomes empty metadata. networkId is stored as given and is not checked for null.
     * An empty or null authorizationIds list throws IllegalArgumentException.
     */
    public ConfluentPrincipal(String principalType, String name, String authenticationId,
                              Optional<String> networkId, boolean delegationTokenAuthenticated,
                              Set<String> groups, List<String> authorizationIds, IdentityMetadata identityMetadata) {
        super(principalType, name, delegationTokenAuthenticated);
        this.authenticationId = authenticationId == null ? name : authenticationId;
        this.networkId = networkId;
        this.groups = groups != null ? groups : Collections.emptySet();
        if (authorizationIds == null || authorizationIds.size() == 0) {
            throw new IllegalArgumentException("Authorization id list should contain at least one id");
        }
        this.authorizationIds = authorizationIds;
        if (identityMetadata == null) {
            identityMetadata = new IdentityMetadata.Builder().build();
        }
        this.identityMetadata = identityMetadata;
    }

    public IdentityMetadata identityMetadata() {
        return identityMetadata;
    }

    /**
     * Returns Optional.of(IdentityMetadata) if there is identity metadata available for this
     * ConfluentPrincipal.
     *
     * Otherwise, this method returns Optional.empty().
     */
    public Optional<IdentityMetadata> maybeGetIdentityMetadata() {
        // The constructor never leaves the metadata null, so this is always present.
        return Optional.ofNullable(identityMetadata);
    }

    /**
     * Returns the authentication identifier. Defaults to the principal name when none was given.
     */
    public String authenticationId() {
        return authenticationId;
    }

    /**
     * Returns the network id, if any.
     */
    public Optional<String> networkId() {
        return networkId;
    }

    public List<String> authorizationIds() {
        return authorizationIds;
    }

    public Set<String> getGroups() {
        return groups;
    }

    /**
     * Equality covers only the superclass fields and the identity metadata. Principals differing
     * only in authenticationId, networkId, groups or authorizationIds compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ConfluentPrincipal that = (ConfluentPrincipal) o;
        return Objects.equals(identityMetadata, that.identityMetadata);
    }

    /**
     * Hashes the same fields equals compares, so equal principals share a hash.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (identityMetadata != null ? identityMetadata.hashCode() : 0);
        return result;
    }
}
