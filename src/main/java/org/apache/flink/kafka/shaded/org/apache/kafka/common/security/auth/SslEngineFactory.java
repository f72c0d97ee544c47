package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth;

import java.io.Closeable;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.Configurable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.metrics.Metrics;

/**
 * Factory for SslEngine. It can be configured with implementation specific configs
 */
public interface SslEngineFactory extends Configurable, Closeable {

    /**
     * Returns a configured SSLEngine for client side connections.
     * @param peerHost the peer hostname
     * @param peerPort the peer port
     * @param endpointIdentification the endpoint identification algorithm
     * @return the configured SSLEngine.
     */
    SSLEngine createClientSslEngine(String peerHost, int peerPort, String endpointIdentification);

    /**
     * Returns a configured SSLEngine for server side connections.
     * @param peerHost the peer hostname
     * @param peerPort the peer port
     */
    SSLEngine createServerSslEngine(String peerHost, int peerPort);

    /**
     * Determine if this instance should be rebuilt.
     * @param nextConfigs updated configs that may or may not differ from the current configs
     * @return true if this instance should be rebuilt or false if no changes are required
     */
    boolean shouldBeRebuilt(Map<String, Object> nextConfigs);

    /**
     * Returns the names of the configs that are reconfigurable for this factory.
     */
    Set<String> reconfigurableConfigs();

    /**
     * Exposes the key store the factory builds engines from.
     */
    KeyStore keystore();

    /**
     * Exposes the trust store the factory builds engines from.
     */
    KeyStore truststore();

    /**
     * No-op by default, so implementations that do not override it ignore the metrics they are
     * given.
     */
    default void setMetrics(Metrics metrics) {
        // no-op
    }

}
