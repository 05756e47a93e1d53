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
        app.gateway.stop();
    }

    private AppDriver loggedIn() throws Exception {
        app = AppDriver.withGateway();
        return app.login("secret");
    }

    private static AppDriver pin(AppDriver app, String digits) {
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

        AppDriver restarted = new AppDriver().start();
        assertTrue(restarted.screenText().contains("Locked"));
        pin(restarted, "9999");
        assertTrue(restarted.screenText().contains("Locked"));
        pin(restarted, "1234").waitFor("Pay");
        assertFalse(restarted.screenText().contains("Locked"));

        restarted.controller.pause().resume();
        restarted.idle();
        assertTrue(restarted.screenText().contains("Locked"));
        pin(restarted, "1234");
        assertFalse(restarted.screenText().contains("Locked"));

        restarted.drawer(11).tap("Remove Application Passcode");
        pin(restarted, "1234");
        assertTrue(restarted.screenText().contains("Passcode is Off"));
    }

    @Test
    public void functionPasscodeGuardsTheProtectedFunctions() throws Exception {
        loggedIn().drawer(11).tap("Set Function Passcode");
        pin(pin(app, "4321"), "4321");
        pin(app.tap("Protected Functions"), "4321").tap("Void").back();

        app.drawer(3);
        assertTrue(app.screenText().contains("Enter Function Passcode"));
        app.tap("Cancel");
        assertFalse(app.screenText().contains("Enter Function Passcode"));

        app.drawer(3);
        pin(app, "4321");
        assertTrue(app.find("buttonVoid").isShown());
    }
}
