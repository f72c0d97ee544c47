/* Stand-in for the schema registry client's error answer (the registry client is not served). */
package io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions;

/** The registry answered a request with an error. */
public class RestClientException extends Exception {

    public RestClientException(String message, int status) {
        super(message + "; status " + status);
    }
}
