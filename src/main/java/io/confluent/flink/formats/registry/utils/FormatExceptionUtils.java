package io.confluent.flink.formats.registry.utils;

import io.confluent.flink.registry.shaded.io.confluent.flink.registry.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.function.Supplier;

import org.apache.flink.table.api.TableException;
import org.apache.flink.util.ExceptionUtils;

/** Tells failures to reach the schema registry apart from other failures of the formats. */
public final class FormatExceptionUtils {

    /** A call to the schema registry. */
    @FunctionalInterface
    public interface RegistryCall<T> {
        T call() throws RestClientException, IOException;
    }

    /** Runs the call; a failure to reach the registry becomes a {@link TableException}. */
    public static <T> T rethrowCategorizedExceptionOnConnectionError(RegistryCall<T> call, String message)
            throws RestClientException, IOException {
        try {
            return call.call();
        } catch (IOException e) {
            throw categorized(e, message);
        }
    }

    /** Runs a deserialization; a failure to reach the registry becomes a {@link TableException}. */
    public static <T> T rethrowCategorizedExceptionOnConnectionErrorDuringDeserialization(
            Supplier<T> deserialization, String message) {
        try {
            return deserialization.get();
        } catch (RuntimeException e) {
            throw categorized(e, message);
        }
    }

    private static <E extends Exception> E categorized(E e, String message) {
        final boolean connectionError =
                ExceptionUtils.findThrowable(e, SocketException.class).isPresent()
                        || ExceptionUtils.findThrowable(e, SocketTimeoutException.class).isPresent()
                        || ExceptionUtils.findThrowable(e, UnknownHostException.class).isPresent();
        if (connectionError) {
            throw new TableException(message + " The schema registry could not be reached.", e);
        }
        return e;
    }

    private FormatExceptionUtils() {}
}
