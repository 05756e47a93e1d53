/*
 * Runs the app's demo mode end to end through AppDriver, with no gateway started. Each test starts
 * a fresh activity, taps Demo Mode and keys an amount. It then walks a screen flow and asserts on
 * what the screen shows or on the session's transaction. Tax, tip and reader type are written to
 * shared preferences before the driver starts, so the new activity reads them.
 */
package com.syvivia.mobile.android.QwickPAY;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoSaleTest {

    /**
     * Keys are found by their visible text, so "1" reaches the keypad digit and "Pay" the pay
     * button; the driver is returned on whatever screen the last tap left.
     */
    private static AppDriver demoSale(String... keys) {
        AppDriver app = new AppDriver().start().tap("Demo Mode");
        for (String key : keys) {
            app.tap(key);
        }
        return app;
    }

    /**
     * find throws when no shown view has this id, and the cast expects that view to be a TextView.
     */
    private static String text(AppDriver app, String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    @Test
    public void buildsASaleWithTaxDeletesASwipedLineAndClearsAfterAsking() {
        // Amounts are keyed as cents: 1, 2, 5 gives $1.25 and + starts a second line of $3.00;
        // 4.25 plus 10% tax is 4.675, shown as $4.68.
        RuntimeEnvironment.getApplication().getSharedPreferences("Tax", 0).edit().putFloat("Rate", 10f).commit();
        AppDriver app = demoSale("1", "2", "5", "+", "3", "0", "0");

        assertEquals("2", text(app, "textViewSaleItemCount"));
        assertEquals("$4.68", text(app, "textViewSaleTotal"));

        // Dragging the $1.25 line from right to left brings up its Delete; what is left is $3.00
        // plus 10%, or $3.30.
        app.drag("$1.25").tap("Delete");
        assertEquals("1", text(app, "textViewSaleItemCount"));
        assertEquals("$3.30", text(app, "textViewSaleTotal"));

        // Clearing asks first, and the list is emptied only once the dialog is answered through
        // button1.
        app.menu("action_clear_list");
        assertTrue(app.screenText().contains("Clear All Items"));
        app.tap("button1");
        assertEquals("$0.00", text(app, "textViewSaleTotal"));

        // 3, 5, 0 makes $3.50 and backspace drops the last digit to $0.35; with 10% tax that is
        // 0.385, shown as $0.39.
        app.tap("3").tap("5").tap("0").tap("buttonBackspace");
        assertEquals("$0.39", text(app, "textViewSaleTotal"));
    }

    @Test
    public void swipeSaleIsApprovedAndDoneStartsANewSale() {
        // No card is swiped here: in demo mode the swipe tile reaches Submit by itself, with a
        // card ending in 4321.
        AppDriver app = demoSale("9", "9", "9", "Pay").tap("imageViewSwipeCard").waitFor("Submit");
        assertTrue(app.screenText().contains("**** 4321"));

        app.tap("Submit").tap("Continue").waitFor("Sale Approved");
        assertTrue(app.screenText().contains("$9.99"));

        // The drag across gestureOverlayView signs, and Done goes back to an empty sale.
        app.drag("gestureOverlayView").tap("imageButtonDone").waitFor("Pay");
        assertEquals("$0.00", text(app, "textViewSaleTotal"));
    }

    @Test
    public void tipsContactAndDetailsGoIntoTheCardPayment() {
        // The tip prompt is on, with 10 as the first rate; on $10.00 the first tip button gives
        // $11.00, and a custom tip of 2.50 replaces it for $12.50.
        RuntimeEnvironment.getApplication().getSharedPreferences("Tip", 0).edit()
                .putBoolean("TipPrompt", true).putInt("TipType", 0).putFloat("Rate1", 10f).commit();
        AppDriver app = demoSale("1", "0", "0", "0", "Pay").tap("imageViewSwipeCard").waitFor("Submit");

        app.tap("buttonTip1");
        assertEquals("$11.00", text(app, "totalAmountTextView"));
        app.tap("buttonCustomTip").tap("customTipAmountButton").tap("customTipEditText").type("customTipEditText", "2.50");
        assertEquals("$12.50", text(app, "totalAmountTextView"));

        app.tap("contactButton").type("mPrompt_first_name", "ANN").type("mPrompt_last_name", "LEE")
                .type("mPrompt_email", "ann@example.com").menu("action_save_contact");
        // Contact and invoice details are checked on the session's transaction, because the screen
        // does not show them once saved.
        assertEquals("ANN", app.session().getTransaction().getContactInfo().FirstName);

        app.tap("transactionDetailsButton").type("mPrompt_invoice_number", "INV7").type("mPrompt_notes", "window seat")
                .menu("action_save_invoice");
        assertEquals("INV7", app.session().getTransaction().getTransactionInfo().InvoiceNumber);
        assertTrue(app.find("buttonSubmit").isShown());
    }

    @Test
    public void qwickCodesSaleIsApproved() {
        AppDriver app = demoSale("5", "0", "0", "Pay").tap("imageViewQwickCodes");
        // Demo mode fills the code field itself, so nothing is typed.
        assertEquals("AB34-12GH", text(app, "editTextQwickCodes"));

        app.tap("buttonProcess").waitFor("Submit").tap("Submit").tap("Continue").waitFor("Sale Approved");
        assertTrue(app.screenText().contains("$5.00"));
    }

    @Test
    public void scanDipDipTapAndManualEntryAreUnavailableInDemo() {
        // With reader type 1, each of the three tiles gives the demo-mode message, and back
        // returns to the tiles for the next one.
        RuntimeEnvironment.getApplication().getSharedPreferences("Reader", 0).edit().putInt("Type", 1).commit();
        AppDriver app = demoSale("1", "0", "0", "Pay");
        for (String tile : new String[] {"imageViewBarcode", "imageViewManualEntry", "imageViewDipCard"}) {
            app.tap(tile);
            assertTrue(app.screenText().contains("This feature is not available in demo mode."));
            app.back();
        }

        // A second activity starts over the same application with reader type 5; it reaches the
        // sale screen without the Demo Mode tap, and its dip-and-tap tile gives the same message.
        RuntimeEnvironment.getApplication().getSharedPreferences("Reader", 0).edit().putInt("Type", 5).commit();
        app = new AppDriver().start().waitFor("Pay").tap("1").tap("Pay").tap("imageViewDipTap");
        assertTrue(app.screenText().contains("This feature is not available in demo mode."));
    }
}
