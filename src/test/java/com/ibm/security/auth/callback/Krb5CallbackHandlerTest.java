/*
 * Tests Krb5CallbackHandler in two ways. The first test runs the JDK's Kerberos login module
 * against a temporary krb5.conf whose only KDC is a local port with nothing listening. The user
 * name and password are piped through System.in, and the prompts are captured from System.err.
 * Reaching the KDC, shown by a ConnectException cause, proves the handler answered both questions.
 * The second test calls handle directly: a text message must be printed to System.out and a
 * LanguageCallback refused. The stream, property and temporary-file changes are undone in finally
 * blocks.
 */
package com.ibm.security.auth.callback;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Test;

public class Krb5CallbackHandlerTest {

    // The JDK's Kerberos login module asks the handler for the name, then for
    // the password, and fails only when it reaches for the KDC (none listens)
    @Test(timeout = 20000)
    public void answersTheLoginModuleFromPipedInput() throws Exception {
        int port;
        // Binding to port 0 and closing at once yields a local port that is very likely free.
        // Connections to it are then refused rather than left to time out.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path conf = Files.createTempFile("krb5", ".conf");
        // A UDP preference limit of 1 makes the library use TCP, so a refused connection surfaces
        // as ConnectException. The short timeout and single retry keep the failure fast.
        Files.write(conf, ("[libdefaults]\n default_realm = EXAMPLE.TEST\n udp_preference_limit = 1\n"
            + " kdc_timeout = 2000\n max_retries = 1\n[realms]\n EXAMPLE.TEST = {\n  kdc = 127.0.0.1:"
            + port + "\n }\n").getBytes("UTF-8"));
        System.setProperty("java.security.krb5.conf", conf.toString());
        Configuration login = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Map<String, String> options = new HashMap<>();
                // Without a ticket cache and with prompting allowed, the module has to ask the
                // handler for both the name and the password.
                options.put("useTicketCache", "false");
                options.put("doNotPrompt", "false");
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        InputStream savedIn = System.in;
        PrintStream savedErr = System.err;
        ByteArrayOutputStream prompts = new ByteArrayOutputStream();
        // Each line answers one prompt in order: the name first, then the password.
        System.setIn(new ByteArrayInputStream("bob\nsecret\n".getBytes("UTF-8")));
        // Prompts go to System.err, which is captured here and searched for the name after the
        // login.
        System.setErr(new PrintStream(prompts, true));
        try {
            // A null subject lets LoginContext create its own, and "krb5" is passed to the custom
            // configuration, which ignores it.
            new LoginContext("krb5", null, new Krb5CallbackHandler(), login).login();
            fail("logged in without a KDC");
        } catch (LoginException e) {
            // without a password the module would stop before the KDC
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ConnectException);
        } finally {
            System.setIn(savedIn);
            System.setErr(savedErr);
            // The property is cleared so later tests do not read a krb5.conf that has just been
            // deleted.
            System.clearProperty("java.security.krb5.conf");
            Files.delete(conf);
        }
        // the password prompt names the principal read first
        assertTrue(prompts.toString(), prompts.toString().contains("bob"));
    }

    @Test
    public void showsTextAndRefusesOtherCallbacks() throws Exception {
        PrintStream savedOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Text messages are expected on System.out, unlike the prompts, which go to System.err.
        System.setOut(new PrintStream(out, true));
        try {
            new Krb5CallbackHandler().handle(new Callback[] {
                new TextOutputCallback(TextOutputCallback.WARNING, "expires soon")});
        } finally {
            System.setOut(savedOut);
        }
        assertTrue(out.toString().contains("expires soon"));
        try {
            // LanguageCallback is not among the callbacks the handler serves, so handle must
            // throw.
            new Krb5CallbackHandler().handle(new Callback[] {new LanguageCallback()});
            fail();
        } catch (UnsupportedCallbackException e) {
        }
    }
}
