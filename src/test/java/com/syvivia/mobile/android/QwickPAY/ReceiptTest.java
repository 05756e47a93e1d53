package com.syvivia.mobile.android.QwickPAY;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvivia.mobile.android.mtlib.MTSCRA;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptTest {
    private AppDriver app;

    @After
    public void stopGateway() {
        app.gateway.stop();
    }

    private AppDriver approvedSale() throws Exception {
        app = new AppDriver().startGateway(Collections.singletonMap("M1001", "secret")).start();
        app.type("editTextMerchantID", "M1001").type("editTextPassword", "secret").tap("Login").waitFor("Pay");
        app.tap("8").tap("Pay").tap("imageViewSwipeCard").swipeCard(GatewaySaleTest.TRACK1, GatewaySaleTest.TRACK2);
        return app.waitFor("Submit").tap("Submit").waitFor("Sale Approved");
    }

    private static Transaction storedSale() {
        List<Transaction> sales = new TransactionManager(RuntimeEnvironment.getApplication()).getTransactions("");
        assertEquals(1, sales.size());
        return sales.get(0);
    }

    private String receiptPage(Transaction sale) throws Exception {
        String url = app.session().getServiceSettings().getServiceURL().replaceFirst("/QwickPAY/.*", "/receipt/") + sale.getID();
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signatureIsStoredWithTheSaleAndTheGatewayReceipt() throws Exception {
        approvedSale().drag("gestureOverlayView").tap("imageButtonDone").waitFor("Pay");

        Transaction sale = storedSale();
        assertTrue(sale.getTransactionInfo().Signature.length > 0);
        assertTrue(receiptPage(sale).contains("data:image/png;base64,"));
    }

    @Test
    public void receiptIsMailedAndAnEmptyAddressRefused() throws Exception {
        approvedSale().drag("gestureOverlayView").tap("imageButtonReceipt").tap("Email");
        app.tap("sendTextView");
        assertTrue(app.screenText().contains("Please enter valid email."));

        app.tap("Okay").type("toEditText", "ann@example.com").type("notesEditText", "Thanks").tap("sendTextView");
        for (int i = 0; i < 50 && app.gateway.getMails().isEmpty(); i++) {
            app.idle();
        }
        assertEquals(1, app.gateway.getMails().size());
        String[] mail = app.gateway.getMails().get(0);
        assertEquals("ann@example.com", mail[1]);
        assertTrue(mail[3].contains("/receipt/" + storedSale().getID()));
    }
}
