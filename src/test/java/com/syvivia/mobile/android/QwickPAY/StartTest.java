package com.syvivia.mobile.android.QwickPAY;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.widget.DrawerLayout;
import android.location.LocationManager;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsOnTheEmptyMerchantScreenInPortrait() {
        AppDriver app = new AppDriver().start();

        assertEquals("", ((EditText) app.find("editTextMerchantID")).getText().toString());
        assertEquals("", ((EditText) app.find("editTextPassword")).getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertFalse(app.activity.getSupportActionBar().isShowing());
    }

    @Test
    public void locationIsWatchedUntilTheAppCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        AppDriver app = new AppDriver().start();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        app.controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void networkWatchTellsOfLossAndReturn() {
        AppDriver app = new AppDriver().start().network(false);
        assertTrue(app.screenText().contains("No Network"));

        app.tap("No Network").network(true);
        assertTrue(app.screenText().contains("Network Restored"));
    }

    @Test
    public void demoModeLogsInToTheSaleScreenAndItsSwitchLogsOut() {
        AppDriver app = new AppDriver().start().tap("Demo Mode");

        assertTrue(app.find("buttonPay").isShown());
        assertEquals("Demo Mode", app.activity.getSupportActionBar().getTitle());

        app.drawer(9).tap("demoSwitch");

        assertFalse(app.activity.getSupportActionBar().isShowing());
        assertTrue(app.find("buttonLogin").isShown());
        assertFalse(new AppDriver().start().screenText().contains("Pay"));
    }

    @Test
    public void drawerOpensTheOnlineAccountAndTheMerchantScreen() {
        AppDriver app = new AppDriver().start().tap("Demo Mode");
        DrawerLayout drawer = (DrawerLayout) app.find("drawer_layout");
        drawer.openDrawer(Gravity.START, false);
        app.idle();
        assertTrue(app.activity.mNavigationDrawerFragment.isDrawerOpen());

        app.tap("Online Account");
        Intent browser;
        do {
            browser = shadowOf(app.activity).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(browser.getAction()));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.payportal.example/", browser.getDataString());

        app.drawer(9);
        assertTrue(app.find("demoSwitch").isShown());
    }

    @Test
    public void signUpShowsThePortalPage() {
        AppDriver app = new AppDriver().start().tap("Sign Up");

        WebView web = (WebView) app.find("webViewSignUpPortal");
        assertEquals("https://www.merchant-portal.example/merchant-contact.aspx", shadowOf(web).getLastLoadedUrl());
    }
}
