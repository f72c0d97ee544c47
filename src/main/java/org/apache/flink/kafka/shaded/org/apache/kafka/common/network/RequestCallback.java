package org.apache.flink.kafka.shaded.org.apache.kafka.common.network;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.requests.AbstractRequest;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.KafkaPrincipal;

import java.util.Optional;

/** Told of every request a broker receives, with who sent it and where. */
public interface RequestCallback {

    void onRequest(KafkaPrincipal principal, AbstractRequest request, Optional<String> clientId,
                   Optional<String> listenerName);
}
