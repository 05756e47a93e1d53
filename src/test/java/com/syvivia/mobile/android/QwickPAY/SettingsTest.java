/*
 * Drives the settings screen (drawer item 10) and checks both the preferences it writes in
 * "Printer", "Trans" and "Reader" and that a freshly started driver acts on them: tax and tip in
 * the total, reader types and their payment options, a Star printer chosen from the bonded
 * Bluetooth devices, and the help and support web pages. Bluetooth devices are made bonded through
 * Robolectric shadows before the app starts so its lists show them.
 */
package com.syvivia.mobile.android.QwickPAY;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private static SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE; returns the application's preferences file of that name.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    @Test
    public void settingsAreKeptAfterARestartAndTakeEffect() {
        AppDriver app = new AppDriver().start().tap("Demo Mode").drawer(10);
        // Each edit field is tapped before typing, and tapping tip_two_edit_text_view after the
        // tax rate leaves that field; the switches after it are toggled once each.
        app.tap("prompt_tip_switch").select("tip_type_list_spinner", 1).select("default_tip_list_view_spinner", 0)
                .tap("tip_one_edit_text_view").type("tip_one_edit_text_view", "1.00")
                .tap("tax_rate_edit_text_view").type("tax_rate_edit_text_view", "8250").tap("tip_two_edit_text_view")
                .tap("print_receipt_switch").tap("line_item_tally_switch").tap("prompt_to_save_contact_switch")
                .tap("prompt_to_not_show_manual_entry_switch").tap("signature_optional_switch");
        // A dialog offering "Yes" must appear, and tapping it saves the settings checked below.
        assertTrue(app.screenText().contains("Yes"));
        app.tap("Yes");

        assertTrue(prefs("Printer").getBoolean("PrintReceipt", false));
        assertTrue(prefs("Trans").getBoolean("SaveContactPrompt", false));
        assertTrue(prefs("Trans").getBoolean("NoManuEntryPrompt", false));
        assertTrue(prefs("Trans").getBoolean("SignatureOptional", false));

        // A new driver reads only what was stored, so these checks show the settings outlived the
        // restart.
        AppDriver restarted = new AppDriver().start().waitFor("Pay");
        // Typed digits "8250" must show as 8.250%.
        assertTrue(restarted.screenText().contains("Tax (8.250%)"));
        assertFalse(restarted.find("buttonPay").getRootView().findViewById(R.id.buttonPlus).isShown());
        restarted.tap("1").tap("0").tap("0").tap("0").tap("Pay").tap("imageViewSwipeCard").waitFor("Submit");
        // Consistent with a 10.00 sale: 8.25% tax is 0.825, rounded to 0.83, plus the 1.00 tip
        // gives 11.83.
        assertEquals("$11.83", ((android.widget.TextView) restarted.find("totalAmountTextView")).getText().toString());
    }

    @Test
    public void readersAreChosenAndThePaymentScreenOffersWhatTheyRead() throws Exception {
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(reader).setName("eDynamo-1");
        // Made bonded before the app starts so the reader list can offer it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(reader));
        AppDriver app = AppDriver.withGateway().login("secret").drawer(10).tap("card_reader_text_view");

        app.tap("audioUdynamoRadioButton").tap("updateAudioConfigButton").idle();
        assertTrue(prefs("Reader").getString("ReaderConfig", "").contains("INPUT_SAMPLE_RATE_IN_HZ"));
        app.tap("clearAudioConfigButton");
        // The default "x" proves the config was stored as an empty string rather than removed.
        assertEquals("", prefs("Reader").getString("ReaderConfig", "x"));

        app.tap("dynaProEthernetRadioButton").type("dynaProEditText", "127.0.0.1").tap("dynaProConfigButton").idle();
        assertEquals(103, prefs("Reader").getInt("Type", 0));
        // DynaPro over Ethernet at a local address must store reader type 103 and a config
        // containing CLE=2.
        assertTrue(prefs("Reader").getString("ReaderConfig", "").contains("CLE=2"));

        // List rows read as the device name, a newline, then its address.
        app.tap("bleEDynamoRadioButton").tap("eDynamo-1\n00:11:22:AA:BB:CC");
        assertEquals(1, prefs("Reader").getInt("Type", 0));
        assertEquals("00:11:22:AA:BB:CC", prefs("Reader").getString("ReaderAddress", ""));

        app.drawer(2).tap("5").tap("Pay");
        // With reader type 1 the payment screen offers the dip-card image.
        assertTrue(app.find("imageViewDipCard").isShown());
        prefs("Reader").edit().putInt("Type", 2).commit();
        // Type 2 is read by a freshly started driver, whose payment screen must not offer "Dip
        // Card".
        AppDriver dynamax = new AppDriver().start().waitFor("Pay").tap("5").tap("Pay");
        assertFalse(dynamax.screenText().contains("Dip Card"));
        // Stopped here, as this class has no @After hook.
        app.gateway.stop();
    }

    @Test
    public void starPrinterIsPickedFromThePairedDevices() {
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Star mPOP");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // Position 1 of the printer spinner lists the bonded devices to choose from.
        AppDriver app = new AppDriver().start().tap("Demo Mode").drawer(10).select("receipt_printer_list_view_spinner", 1);

        app.tap("Star mPOP\n00:11:22:33:44:55");
        assertEquals(1, prefs("Printer").getInt("Type", 0));
        // Picking the device stores Type 1 and a port of "BT:" plus its address.
        assertEquals("BT:00:11:22:33:44:55", prefs("Printer").getString("Port", ""));

        app.select("receipt_printer_list_view_spinner", 0);
        // The default 1 passes only if position 0 wrote Type 0.
        assertEquals(0, prefs("Printer").getInt("Type", 1));
    }

    @Test
    public void supportAndHelpShowTheirPages() {
        AppDriver app = new AppDriver().start().tap("Help");
        // Help from the start screen must load a page whose URL contains merchant-help; after
        // going back into demo mode, drawer item 12 loads merchant-support.
        assertTrue(shadowOf((WebView) app.find("webViewReceipt")).getLastLoadedUrl().contains("merchant-help"));
        app.back().tap("Demo Mode").drawer(12);
        assertTrue(shadowOf((WebView) app.find("webViewReceipt")).getLastLoadedUrl().contains("merchant-support"));
    }
}
