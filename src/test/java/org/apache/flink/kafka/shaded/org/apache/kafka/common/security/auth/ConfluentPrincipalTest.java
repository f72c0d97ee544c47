/*
 * Checks the defaults and equality rules of `ConfluentPrincipal`, and that `DefaultLogin.relogin`
 * logs out and back in on the same JAAS login context. `RecordingLoginModule` is loaded by class
 * name from an in-memory JAAS configuration. It records each login and logout in a static list and
 * holds a private credential between commit and logout, which the relogin test then inspects.
 */
package org.apache.flink.kafka.shaded.org.apache.kafka.common.security.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.spi.LoginModule;

import org.apache.flink.kafka.shaded.io.confluent.kafka.multitenant.CallingResourceIdentityType;
import org.apache.flink.kafka.shaded.org.apache.kafka.common.security.authenticator.DefaultLogin;
import org.junit.jupiter.api.Test;

class ConfluentPrincipalTest {

    @Test
    void principalsGetDefaultsAndNeedAuthorizationIds() {
        // With only a type, a name and a null third argument, the principal gets an empty network
        // id, no groups, and its authentication id as its only authorization id. Its identity
        // metadata equals that of an empty builder.
        ConfluentPrincipal principal = new ConfluentPrincipal("User", "alice", null);
        assertThat(principal.authenticationId()).isEqualTo("alice");
        assertThat(principal.networkId()).isEmpty();
        assertThat(principal.getGroups()).isEmpty();
        assertThat(principal.authorizationIds()).containsExactly("alice");
        assertThat(principal.identityMetadata().callingResourceIdentityType())
                .isEqualTo(CallingResourceIdentityType.DEFAULT);
        assertThat(principal.maybeGetIdentityMetadata()).contains(new IdentityMetadata.Builder().build());
        // This principal differs from the one above in its third argument, network id, flag and
        // groups, yet it is equal to it. None of those values take part in `equals`.
        assertThat(new ConfluentPrincipal("User", "alice", "other", Optional.of("n-1"), false, Set.of("g")))
                .isEqualTo(principal);

        // Only the pool and issuer are set, so the audience stays empty.
        IdentityMetadata metadata = new IdentityMetadata.Builder().poolId("pool").issuer("issuer").build();
        ConfluentPrincipal withMetadata = new ConfluentPrincipal("User", "bob", "bob", Optional.empty(), false,
                null, List.of("u-1", "u-2"), metadata);
        assertThat(withMetadata.identityMetadata().maybeGetPoolId()).contains("pool");
        assertThat(withMetadata.identityMetadata().maybeGetAudience()).isEmpty();
        // Explicit authorization ids or metadata make it unequal to a principal built from the
        // same names alone.
        assertThat(withMetadata).isNotEqualTo(new ConfluentPrincipal("User", "bob", "bob"));
        // An empty list of authorization ids is rejected with `IllegalArgumentException`.
        assertThatThrownBy(() -> new ConfluentPrincipal("User", "bob", "bob", Optional.empty(), false, null,
                List.of(), null)).isInstanceOf(IllegalArgumentException.class);
    }

    /** Records what the login context asks of it, and holds a private credential while logged in. */
    public static class RecordingLoginModule implements LoginModule {
        /**
         * Static because the login context creates the module itself from its class name, leaving
         * the test no instance to read from.
         */
        static final List<String> EVENTS = new ArrayList<>();
        /**
         * Kept from `initialize` so that commit and logout can change the subject's credentials.
         */
        private Subject subject;

        @Override
        public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> state, Map<String, ?> options) {
            this.subject = subject;
        }

        @Override
        public boolean login() {
            EVENTS.add("login");
            return true;
        }

        @Override
        public boolean commit() {
            subject.getPrivateCredentials().add("secret");
            return true;
        }

        @Override
        public boolean abort() {
            return true;
        }

        @Override
        public boolean logout() {
            EVENTS.add("logout");
            // Logout removes the credential, so after a relogin it is present only because the
            // second commit added it again.
            subject.getPrivateCredentials().clear();
            return true;
        }
    }

    @Test
    void defaultLoginLogsOutAndInAgainOnTheSameContext() throws Exception {
        // Returns the same single `REQUIRED` entry for any context name asked for.
        Configuration jaas = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(RecordingLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of())};
            }
        };
        DefaultLogin login = new DefaultLogin();
        // Uses the context name "KafkaClient" with no options. The null final argument is passed
        // as given.
        login.configure(Map.of(), "KafkaClient", jaas, null);
        Subject subject = login.login().getSubject();
        // Relogin must call logout and then login, giving the events login, logout, login.
        login.relogin();
        assertThat(RecordingLoginModule.EVENTS).containsExactly("login", "logout", "login");
        // The relogin reuses the existing `Subject` instead of creating a new one.
        assertThat(login.subject()).isSameAs(subject);
        assertThat(subject.getPrivateCredentials()).containsExactly("secret");
        // With empty configuration, the service name defaults to "kafka".
        assertThat(login.serviceName()).isEqualTo("kafka");
    }
}
