package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth;

import java.net.InetAddress;

public interface AuthenticationContext {
    SecurityProtocol securityProtocol();

    /**
     * Callers see the context's address as given; this interface does not check it.
     */
    InetAddress clientAddress();

    String listenerName();

    /**
     * Returns -1 when an implementation supplies no session id.
     */
    default long sessionId() {
        return -1;
    }

    /**
     * Whether to disable switchover checks for this authentication request.
     *
     * @return whether to bypass switchover checks for the request. Default is false
     */
    default boolean disableSwitchover() {
        return false;
    }
}
