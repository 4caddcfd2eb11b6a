/*
 * Launches the app through AppHost, prints the bridge URL, then posts each non-blank line of the
 * "messages" property and prints the page script it produces.
 */
package com.sysadex.bogglewizard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the Android host here: launches MainActivity, posts each line of
 * the system property "messages" to the bridge and prints the reply. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        AppHost app = new AppHost();
        System.out.println("started " + app.activity.getBridge().getAppUrl());
        // With the property unset, the default "" splits into one empty line, which isBlank then
        // skips.
        for (String message : System.getProperty("messages", "").split("\n")) {
            if (!message.isBlank()) {
                // Prints the last evaluated script, which can be null or an earlier reply if this
                // message sent nothing new.
                System.out.println(app.post(message));
            }
        }
    }
}
