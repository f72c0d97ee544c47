package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.authenticator;

import java.io.File;

import org.apache.flink.kafka.shaded.org.apache.kafka.common.Reconfigurable;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

/**
 * An interface for callback handlers that read credential information from a file,
 * a file watcher for triggering periodic re-reading of the credential configuration file,
 * and dynamic reconfiguration capabilities.
 */
public interface FileBasedDynamicCallbackHandler
        extends AuthenticateCallbackHandler, Reconfigurable {
    /**
     * Returns the File object in use for obtaining the configuration data.
     * @return the File object in use for obtaining the configuration data.
     */
    File configFile();
    /**
     * Returns the File object in use for watching for changes to the configuration data.
     * @return the File object in use for watching for changes to the configuration data.
     */
    File watchFile();
}
