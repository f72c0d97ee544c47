/*
 * Extends AbstractLogin with a re-login that reuses the existing login context, a fixed service
 * name and a close that does nothing.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.authenticator;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Login class.
 *
 * Re-login logs out first when the subject holds private credentials, then logs in again.
 */
public class DefaultLogin extends AbstractLogin {
    private static final Logger log = LoggerFactory.getLogger(DefaultLogin.class);

    @Override
    public void relogin() throws LoginException {
        log.debug("Re-login for updating credential");
        LoginContext loginContext = loginContext();
        // Logout is called only when the subject holds private credentials; a subject without them
        // goes straight to a fresh login on the same context.
        if (!loginContext.getSubject().getPrivateCredentials().isEmpty()) {
            log.debug("Log out since subject contains credentials");
            loginContext.logout();
        }
        log.debug("Login again");
        loginContext.login();
    }

    @Override
    public String serviceName() {
        // Constant value, independent of any configuration passed in.
        return "kafka";
    }

    @Override
    public void close() {

    }
}
