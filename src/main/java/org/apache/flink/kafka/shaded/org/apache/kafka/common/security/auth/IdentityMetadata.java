package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.flink.kafka.shaded.io.confluent.kafka.multitenant.CallingResourceIdentityType;

/**
 * Holds identity information for a principal that can be used later in the application stack.
 */
public class IdentityMetadata {
    private final String poolId;
    private final String providerId;
    private final String identity;
    private final String externalIdentityId;
    private final String issuer;
    private final List<String> audience;
    private final CallingResourceIdentityType callingResourceIdentityType;

    /**
     * Leaves issuer and audience null and uses the DEFAULT calling-resource type.
     */
    public IdentityMetadata(
            String poolId,
            String providerId,
            String identity,
            String externalIdentityId) {
        this(poolId, providerId, identity, externalIdentityId, null, null,
                CallingResourceIdentityType.DEFAULT);
    }

    /**
     * Only callingResourceIdentityType must be non-null; a null there throws NullPointerException.
     * Use the Builder to get the DEFAULT fallback. The audience list is stored by reference, so
     * later changes by the caller are visible here.
     */
    public IdentityMetadata(
            String poolId,
            String providerId,
            String identity,
            String externalIdentityId,
            String issuer,
            List<String> audience,
            CallingResourceIdentityType callingResourceIdentityType) {
        this.poolId = poolId;
        this.providerId = providerId;
        this.identity = identity;
        this.externalIdentityId = externalIdentityId;
        this.issuer = issuer;
        this.audience = audience;
        this.callingResourceIdentityType = Objects.requireNonNull(callingResourceIdentityType);
    }

    /**
     * Returns the value for the pool id, if available.
     */
    public String poolId() {
        return poolId;
    }

    /**
     * Returns the value for the provider id, if available.
     */
    public String providerId() {
        return providerId;
    }

    /**
     * Returns the identity from the pool and provider.
     */
    public String identity() {
        return identity;
    }

    /**
     * Returns the external identity id, if available.
     */
    public String externalIdentityId() {
        return externalIdentityId;
    }

    /**
     * Returns the issuer, if available.
     */
    public String issuer() {
        return issuer;
    }

    /**
     * Returns the audience, if available.
     */
    public List<String> audience() {
        return audience;
    }

    /**
     * The type of identity that is calling a resource.
     */
    public CallingResourceIdentityType callingResourceIdentityType() {
        return callingResourceIdentityType;
    }

    /**
     * Returns the value for the identity pool id, if available. Empty pool ids (empty strings) are treated
     * the same as null (i.e. not available).
     */
    public Optional<String> maybeGetPoolId() {
        return Optional.ofNullable(poolId).filter(s -> !s.isEmpty());
    }

    /**
     * Returns the value for the provider id, if available. Empty provider ids are treated the same as
     * null (i.e. not available).
     */
    public Optional<String> maybeGetProviderId() {
        return Optional.ofNullable(providerId).filter(s -> !s.isEmpty());
    }

    /**
     * Returns the value for the identity, if available. Empty identities are treated the same as
     * null (i.e. not available).
     */
    public Optional<String> maybeGetIdentity() {
        return Optional.ofNullable(identity).filter(s -> !s.isEmpty());
    }

    /**
     * Returns the value for the issuer, if available. Empty issuers are treated the same as
     * null (i.e. not available).
     */
    public Optional<String> maybeGetIssuer() {
        return Optional.ofNullable(issuer).filter(s -> !s.isEmpty());
    }

    /**
     * Returns the value for the audience, if available. Empty audiences are treated the same as
     * null (i.e. not available).
     */
    public Optional<List<String>> maybeGetAudience() {
        return Optional.ofNullable(audience).filter(s -> !s.isEmpty());
    }

    /**
     * Compares the raw stored values, so a null field and an empty field are not equal, even
     * though the maybeGet methods treat them the same. The method is final so subclasses cannot
     * break symmetry with the instanceof check.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IdentityMetadata)) {
            return false;
        }

        IdentityMetadata that = (IdentityMetadata) o;
        return Objects.equals(poolId, that.poolId)
                && Objects.equals(providerId, that.providerId)
                && Objects.equals(identity, that.identity)
                && Objects.equals(externalIdentityId, that.externalIdentityId)
                && Objects.equals(issuer, that.issuer)
                && Objects.equals(audience, that.audience)
                && callingResourceIdentityType == that.callingResourceIdentityType;
    }

    /**
     * Must hash the same seven fields that equals compares. If a field is added to one, add it to
     * the other.
     */
    @Override
    public int hashCode() {
        int result = Objects.hashCode(poolId);
        result = 31 * result + Objects.hashCode(providerId);
        result = 31 * result + Objects.hashCode(identity);
        result = 31 * result + Objects.hashCode(externalIdentityId);
        result = 31 * result + Objects.hashCode(issuer);
        result = 31 * result + Objects.hashCode(audience);
        result = 31 * result + callingResourceIdentityType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "IdentityMetadata{"
                + "poolId='" + poolId + '\''
                + ", providerId='" + providerId + '\''
                + ", identity='" + identity + '\''
                + ", externalIdentityId='" + externalIdentityId + '\''
                + ", issuer='" + issuer + '\''
                + ", audience=" + audience
                + ", callingResourceIdentityType=" + callingResourceIdentityType
                + '}';
    }

    /**
     * Fields not set stay null. The calling-resource type falls back to DEFAULT in build().
     */
    public static class Builder {
        private String poolId;
        private String providerId;
        private String identity;
        private String externalIdentityId;
        private String issuer;
        private List<String> audience;
        private CallingResourceIdentityType callingResourceIdentityType;

        public Builder poolId(String poolId) {
            this.poolId = poolId;
            return this;
        }

        public Builder providerId(String providerId) {
            this.providerId = providerId;
            return this;
        }

        public Builder identity(String identity) {
            this.identity = identity;
            return this;
        }

        public Builder externalIdentityId(String externalIdentityId) {
            this.externalIdentityId = externalIdentityId;
            return this;
        }

        public Builder issuer(String issuer) {
            this.issuer = issuer;
            return this;
        }

        public Builder audience(List<String> audience) {
            this.audience = audience;
            return this;
        }

        public Builder callingResourceIdentityType(CallingResourceIdentityType callingResourceIdentityType) {
            this.callingResourceIdentityType = callingResourceIdentityType;
            return this;
        }

        /**
         * Fills in DEFAULT here because the constructor rejects a null type.
         */
        public IdentityMetadata build() {
            CallingResourceIdentityType callingResourceIdentityType = this.callingResourceIdentityType == null
                    ? CallingResourceIdentityType.DEFAULT : this.callingResourceIdentityType;
            return new IdentityMetadata(poolId, providerId, identity, externalIdentityId, issuer, audience,
                    callingResourceIdentityType);
        }
    }
}
