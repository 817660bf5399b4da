package com.ibm.security.auth.callback;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.Test;

public class Krb5CallbackHandlerTest {

    @Test
    public void answersPromptsFromPipedInputAndShowsText() throws Exception {
        InputStream savedIn = System.in;
        PrintStream savedOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream("bob\nsecret\n".getBytes("UTF-8")));
        System.setOut(new PrintStream(out, true));
        NameCallback name = new NameCallback("name: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        try {
            Krb5CallbackHandler handler = new Krb5CallbackHandler();
            // one call a prompt, the way a login module asks
            handler.handle(new Callback[] {
                new TextOutputCallback(TextOutputCallback.WARNING, "expires soon"), name });
            handler.handle(new Callback[] {password});
        } finally {
            System.setIn(savedIn);
            System.setOut(savedOut);
        }
        assertEquals("bob", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());
        assertTrue(out.toString().contains("expires soon"));
    }

    @Test(expected = UnsupportedCallbackException.class)
    public void refusesOtherCallbacks() throws Exception {
        new Krb5CallbackHandler().handle(new Callback[] {new LanguageCallback()});
    }
}
