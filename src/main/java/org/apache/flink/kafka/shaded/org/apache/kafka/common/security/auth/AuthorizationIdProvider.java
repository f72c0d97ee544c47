package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth;

/**
 * This interface can be implemented by {@link AuthenticateCallbackHandler} instances if they want to
 * provide an authorizationID that is different from the authenticated principal.
 */
public interface AuthorizationIdProvider {
}
