package org.apache.flink.util;

/** Input of a schema registry format that cannot be read or written. */
public class InvalidSchemaRegistryInputException extends FlinkRuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidSchemaRegistryInputException(String message) {
        super(message);
    }

    public InvalidSchemaRegistryInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
