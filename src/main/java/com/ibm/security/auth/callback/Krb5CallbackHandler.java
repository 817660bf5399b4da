package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * <p>
 * This CallbackHandler handles basic prompts and messages on the console:
 * NameCallbacks, PasswordCallbacks and TextOutputCallbacks.
 *
 * @see javax.security.auth.callback.Callback
 * @see javax.security.auth.callback.NameCallback
 * @see javax.security.auth.callback.PasswordCallback
 */

public class Krb5CallbackHandler implements CallbackHandler {

    /**
     * Constructs the callback handler
     */
    public Krb5CallbackHandler()
    {
    }

    /**
     * <p>
     * Handles NameCallbacks and PasswordCallbacks by prompting the user.
     * TextOutputCallbacks are displayed for the user.
     *
     * @param callbacks
     * the Callbacks to process
     * @throws IOException
     * <ul>
     * <li>If reading the user's input fails</li>
     * </ul>
     * @throws UnsupportedCallbackException
     * <ul>
     * <li>A Callback was not an instance of NameCallback, PasswordCallback,
     * or TextOutputCallback</li>
     * </ul>
     */
    public void handle(Callback[] callbacks) throws IOException,
        UnsupportedCallbackException
    {
        if (callbacks == null)
            return;

        NameCallback nameCallback = null;
        PasswordCallback pwdCallback = null;
        PropertyResource res = PropertyResource.getGeneralInstance();

        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                nameCallback = (NameCallback) callbacks[i];
            } else if (callbacks[i] instanceof PasswordCallback) {
                pwdCallback = (PasswordCallback) callbacks[i];
            } else if (callbacks[i] instanceof TextOutputCallback) {
                TextOutputCallback textOutput =
                    (TextOutputCallback) callbacks[i];
                String outputString = null;
                switch (textOutput.getMessageType()) {
                    case TextOutputCallback.INFORMATION:
                        outputString = res.getString(strings[0]);
                        break;
                    case TextOutputCallback.WARNING:
                        outputString = res.getString(strings[2]);
                        break;
                    case TextOutputCallback.ERROR:
                        outputString = res.getString(strings[3]);
                        break;
                    default:
                        outputString = res.getString(strings[1]);
                }
                outputString = res.getString(outputString);
                System.out.println(outputString + " "
                                   + textOutput.getMessage() + "\n");
                System.out.flush();
            } else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }

        if (nameCallback != null) {
            System.err.print(nameCallback.getPrompt());
            System.err.flush();
            nameCallback.setName(reader().readLine());
        }

        if (pwdCallback != null) {
            System.err.print(pwdCallback.getPrompt());
            System.err.flush();

            String pwd = reader().readLine();
            if (pwd != null) {
                pwdCallback.setPassword(pwd.toCharArray());
                pwd = null;
            }
        }
    }

    private static String[] strings = Krb5CallbackHandler.getStrings();

    // One reader for the console input, so that no line read ahead is lost
    private static InputStream readerSource = null;
    private static BufferedReader reader = null;

    private static synchronized BufferedReader reader() {
        if (readerSource != System.in) {
            readerSource = System.in;
            reader = new BufferedReader(new InputStreamReader(System.in));
        }
        return reader;
    }

    private static String[] getStrings() {
        String[] stringArray = new String[] {
            Krb5CallbackHandler.decodeString("".toCharArray()),
            Krb5CallbackHandler.decodeString("".toCharArray()),
            Krb5CallbackHandler.decodeString("".toCharArray()),
            Krb5CallbackHandler.decodeString("".toCharArray()) };

        return stringArray;
    }

    private static String decodeString(char[] encoded) {
        int i = 0;
        if (encoded.length == 0)
            return new String(encoded); // an emptied argument: nothing to decode
        // Every character is XORed with a key chosen by its position
        do {
            switch (i % 5) {
                case 0: // '\0'
                    encoded[i] ^= 11;
                    break;

                case 1: // '\001'
                    encoded[i] ^= 90;
                    break;

                case 2: // '\002'
                    encoded[i] ^= 42;
                    break;

                case 3: // '\003'
                    encoded[i] ^= 85;
                    break;

                default:
                    encoded[i] ^= 72;
                    break;
            }
            i++;
        } while (i < encoded.length);

        String decoded = (new String(encoded)).intern();
        return decoded;
    }
}
