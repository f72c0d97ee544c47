/*
 * Declares a login contract: configure takes configs, a context name, a JAAS configuration and a
 * callback handler; login returns a LoginContext; the subject, service name and close are exposed
 * too.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public interface Login {
    void configure(Map<String, ?> configs, String contextName, Configuration jaasConfigObject, AuthenticateCallbackHandler callbackHandler);

    LoginContext login() throws LoginException;
    
    /**
     * Implementations that cannot refresh credentials inherit this, so callers get
     * UnsupportedOperationException rather than a silent no-op.
     */
    default void relogin() throws LoginException {
        throw new UnsupportedOperationException("Re-login not supported");
    }
    
    Subject subject();
    
    String serviceName();
    
    void close();
}
