/*
 * Checks the two passcodes set from drawer item 11: the application passcode locks the app after a
 * restart or a resume until the right PIN is typed, and the function passcode guards the functions
 * picked under Protected Functions. PINs are entered digit by digit on the buttonNum buttons, and
 * setting one takes the same digits twice.
 */
package com.syvivia.mobile.android.QwickPAY;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecurityTest {
    private AppDriver app;

    @After
    public void stopGateway() {
        // Stops the gateway that loggedIn started.
        app.gateway.stop();
    }

    private AppDriver loggedIn() throws Exception {
        app = AppDriver.withGateway();
        return app.login("secret");
    }

    private static AppDriver pin(AppDriver app, String digits) {
        // Taps buttonNum followed by the digit, e.g. "1234" taps buttonNum1 to buttonNum4; returns
        // the same driver for chaining.
        for (char digit : digits.toCharArray()) {
            app.tap("buttonNum" + digit);
        }
        return app;
    }

    @Test
    public void appPasscodeLocksTheStartAndTheResumeUntilItIsEntered() throws Exception {
        loggedIn().drawer(11).tap("Set Application Passcode");
        pin(pin(app, "1234"), "1234");
        assertTrue(app.screenText().contains("Passcode is On"));

        app.restart();
        assertTrue(app.screenText().contains("Locked"));
        // A wrong PIN leaves the lock screen up.
        pin(app, "9999");
        assertTrue(app.screenText().contains("Locked"));
        pin(app, "1234").waitFor("Pay");
        assertFalse(app.screenText().contains("Locked"));

        // A resume locks again, like a restart.
        app.resume();
        assertTrue(app.screenText().contains("Locked"));
        pin(app, "1234");
        assertFalse(app.screenText().contains("Locked"));

        app.drawer(11).tap("Remove Application Passcode");
        pin(app, "1234");
        assertTrue(app.screenText().contains("Passcode is Off"));
    }

    @Test
    public void functionPasscodeGuardsTheProtectedFunctions() throws Exception {
        loggedIn().drawer(11).tap("Set Function Passcode");
        pin(pin(app, "4321"), "4321");
        // Void is chosen under Protected Functions after the passcode is entered; after that
        // drawer item 3 asks for the function passcode.
        pin(app.tap("Protected Functions"), "4321").tap("Void").back();

        app.drawer(3);
        assertTrue(app.screenText().contains("Enter Function Passcode"));
        app.tap("Cancel");
        assertFalse(app.screenText().contains("Enter Function Passcode"));

        app.drawer(3);
        pin(app, "4321");
        // The right passcode opens the screen that shows buttonVoid.
        assertTrue(app.find("buttonVoid").isShown());
    }
}
