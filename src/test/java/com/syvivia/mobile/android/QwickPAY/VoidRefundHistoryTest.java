package com.syvivia.mobile.android.QwickPAY;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionType;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoidRefundHistoryTest {
    private AppDriver app;

    @After
    public void stopGateway() {
        if (app.gateway != null) {
            app.gateway.stop();
        }
    }

    /** Logged in, with a stored 5.00 swipe sale. */
    private AppDriver storedSale() throws Exception {
        app = AppDriver.withGateway().login("secret");
        return app.swipedSale("5", "0", "0").drag("gestureOverlayView").tap("imageButtonDone").waitFor("Pay");
    }

    private List<Transaction> stored(TransactionType type) {
        List<Transaction> all = app.stored();
        all.removeIf(t -> t.getType() != type);
        return all;
    }

    private AppDriver pickSale(int drawerPosition, String searchView) {
        return app.drawer(drawerPosition).search(searchView, "S").tap("tvID");
    }

    @Test
    public void storedSaleIsVoidedOnceAndTheVoidLinkedToIt() throws Exception {
        storedSale();
        pickSale(3, "searchViewVoid").tap("buttonVoid").waitFor("Void Approved");

        Transaction sale = stored(TransactionType.SALE).get(0);
        Transaction voided = stored(TransactionType.VOID).get(0);
        assertEquals(sale.getID(), voided.getRelatedID());

        app.tap("imageButtonDone");
        pickSale(3, "searchViewVoid").tap("buttonVoid").waitFor("Something went wrong");
        assertFalse(app.screenText().contains("Void Approved"));
        assertEquals(1, stored(TransactionType.VOID).size());
    }

    @Test
    public void saleIsRefundedInPartsButNotBeyondWhatIsLeft() throws Exception {
        storedSale();
        pickSale(4, "searchViewRefund").tap("editTextAmountRefund").tap("6").tap("0").tap("0").tap("buttonRefund");
        assertTrue(app.screenText().contains("Amount Exceeded"));

        app.tap("OK").tap("editTextAmountRefund").tap("buttonBackspace").tap("buttonBackspace").tap("buttonBackspace")
                .tap("2").tap("0").tap("0").tap("buttonRefund").waitFor("Refund Approved").drag("gestureOverlayView").tap("imageButtonDone");
        pickSale(4, "searchViewRefund").tap("editTextAmountRefund").tap("3").tap("0").tap("0").tap("buttonRefund").waitFor("Refund Approved")
                .drag("gestureOverlayView").tap("imageButtonDone");
        assertEquals(2, stored(TransactionType.REFUND).size());

        pickSale(4, "searchViewRefund").tap("editTextAmountRefund").tap("1").tap("0").tap("0").tap("buttonRefund").waitFor("Something went wrong");
        assertEquals(2, stored(TransactionType.REFUND).size());
    }

    @Test
    public void refundKeyedOnADeviceWithADecimalCommaRefundsTheKeyedAmount() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            storedSale();
            pickSale(4, "searchViewRefund").tap("editTextAmountRefund").tap("2").tap("0").tap("0").tap("buttonRefund").waitFor("Refund Approved");
            assertEquals(2.00, stored(TransactionType.REFUND).get(0).getTotalAmount(), 0.001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void demoVoidAndRefundUseTheSampleAfterTheWarning() {
        app = new AppDriver().start().tap("Demo Mode").drawer(3);
        assertTrue(app.screenText().contains("VTHA123456789"));
        app.tap("buttonVoid").tap("Continue").waitFor("Void Approved");
        assertTrue(app.screenText().contains("$9.99"));

        app.drawer(4).tap("buttonRefund").tap("Continue").waitFor("Refund Approved");
        assertTrue(stored(TransactionType.REFUND).isEmpty());
    }

    @Test
    public void voidAndRefundWithoutATransactionAreRefused() throws Exception {
        storedSale().drawer(3).tap("buttonVoid");
        assertTrue(app.screenText().contains("Missing Field(s)"));
        app.tap("OK").drawer(4).tap("buttonRefund");
        assertTrue(app.screenText().contains("Missing Field(s)"));
    }

    @Test
    public void historyListsFiltersAndOpensTheItemAndItsReceipt() throws Exception {
        storedSale();
        pickSale(3, "searchViewVoid").tap("buttonVoid").waitFor("Void Approved").tap("imageButtonDone");

        app.drawer(6).tap("searchViewHistory").tap("voidTransactionButton");
        assertFalse(app.screenText().contains("Voided"));
        app.tap("allTransactionButton").tap("Voided");
        assertTrue(app.screenText().contains("$ 5.00"));
        assertTrue(app.screenText().contains("1111"));

        app.menu("action_receipt_options").tap("View Receipt").idle();
        WebView receipt = (WebView) app.find("webViewReceipt");
        assertTrue(shadowOf(receipt).getLastLoadedUrl().contains("/receipt/S"));

        app.back().menu("action_refund");
        assertTrue(app.screenText().contains(stored(TransactionType.SALE).get(0).getID()));
    }
}
