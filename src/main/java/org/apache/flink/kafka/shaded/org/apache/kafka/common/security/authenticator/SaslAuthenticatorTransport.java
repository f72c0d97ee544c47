package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.authenticator;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Optional;

import javax.net.ssl.SSLSession;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.ReauthenticationContext;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.network.Send;

/**
 * This interface defines the minimal API needed for the SASL authentication protocol.
 */
public interface SaslAuthenticatorTransport {

    /**
     * Read the next SASL token or Kafka request and return it.
     * @return Received SASL token or Kafka request
     */
    byte[] receiveClientTokenOrKafkaRequest(int prevNetInBytes) throws IOException;

    /**
     * Start reauthentication.
     * @param reauthenticationContext the context of the reauthentication
     */
    void startReauthentication(ReauthenticationContext reauthenticationContext);

    /**
     * Send the provided response to the remote end.
     */
    void sendResponse(Send response) throws IOException;

    /**
     * Send any previously queued messages.
     * @return Whether there is sent in progress
     */
    boolean finishInProgressSend() throws IOException;

    /**
     * Whether a send operation is in progress.
     * @return true if there is a send in progress
     */
    boolean isSendInProgress();

    void muteReading();

    /**
     * Implementations return empty rather than null when there is no SSL session.
     */
    Optional<SSLSession> sslSession();

    InetAddress serverAddress();

    InetAddress clientAddress();

    int clientPort();

    /**
     * Reported per connection by the transport.
     */
    boolean isProxyModeLocal();

    Principal peerPrincipal();
}
