/*
 * Supplies a request callback that takes each request's principal, request, client id and listener
 * name and ignores them all, so no per-request work happens.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.security;

import java.util.Optional;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.RequestCallback;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.AbstractRequest;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.KafkaPrincipal;

public class DefaultRequestCallbackManager implements RequestCallback {
    /**
     * Returns without reading any argument; nothing is recorded or rejected.
     */
    @Override
    public void onRequest(
        KafkaPrincipal principal,
        AbstractRequest request,
        Optional<String> clientID,
        Optional<String> listenerName
    ) {
        // Do Nothing
    }
}
