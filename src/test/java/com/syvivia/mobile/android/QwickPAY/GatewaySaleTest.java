package com.syvivia.mobile.android.QwickPAY;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvivia.mobile.android.common.TLVParser;
import com.syvivia.mobile.android.mtlib.MTSCRA;
import com.syvivia.mobile.android.ppscra.MTPPSCRA;
import com.syvivia.mobile.android.pos.Transaction;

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
public class GatewaySaleTest {

    private AppDriver app;

    @After
    public void stopGateway() {
        MTSCRA.removeCard();
        MTSCRA.restrictEncryption(false);
        app.gateway.stop();
    }

    private AppDriver login(String password) throws Exception {
        app = AppDriver.withGateway();
        return app.login(password);
    }

    @Test
    public void merchantLogsInOutAndIsLoggedInAgainAfterARestart() throws Exception {
        login("secret");
        assertTrue(app.find("buttonPay").isShown());

        // Drawer position 9 opens the screen with the "Last logged in" line and the Logout button.
        app.drawer(9);
        assertTrue(app.screenText().contains("Last logged in"));
        app.tap("Logout");
        assertFalse(app.screenText().contains("Logout"));

        // After logging in again, a second driver on the same application goes straight to the
        // sale screen, so the login outlasts the activity.
        app.tap("Login").waitFor("Pay");
        AppDriver restarted = new AppDriver().start().waitFor("Pay");
        assertTrue(restarted.find("buttonPay").isShown());
    }

    @Test
    public void wrongPasswordShowsTheValidationFailure() throws Exception {
        login("wrong");

        // The login screen stays, with its button shown and the action bar hidden.
        assertTrue(app.screenText().contains("Login Failed"));
        assertTrue(app.find("buttonLogin").isShown());
        assertFalse(app.activity.getSupportActionBar().isShowing());
    }

    @Test
    public void swipedCardSaleIsApprovedAndStored() throws Exception {
        login("secret").tap("1").tap("2").tap("5").tap("Pay").tap("imageViewSwipeCard");
        app.swipeCard(AppDriver.TRACK1, AppDriver.TRACK2).waitFor("Submit");
        // The masked number ends in the last four digits of TRACK1's card number, 1111.
        assertTrue(app.screenText().contains("**** 1111"));

        app.tap("Submit").waitFor("Sale Approved");
        assertTrue(app.screenText().contains("$1.25"));
        // Exactly one transaction is stored for M1001, and its total is the keyed $1.25.
        List<Transaction> sales = app.stored();
        assertEquals(1, sales.size());
        assertEquals(1.25, sales.get(0).getTotalAmount(), 0.001);
    }

    @Test
    public void saleKeyedOnADeviceWithADecimalCommaIsApprovedAndStored() throws Exception {
        // Locale.setDefault applies to the whole JVM, so finally puts the old default back
        // whatever the outcome.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            login("secret").tap("1").tap("2").tap("5").tap("Pay").tap("imageViewSwipeCard");
            app.swipeCard(AppDriver.TRACK1, AppDriver.TRACK2).waitFor("Submit").tap("Submit").waitFor("Sale Approved");
            assertEquals(1.25, app.stored().get(0).getTotalAmount(), 0.001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void qwickCodesSaleIsApprovedAndACodeIsNotTakenTwice() throws Exception {
        login("secret").tap("5").tap("Pay").tap("imageViewQwickCodes");
        // The code is typed without its dash. Without a last name, the process step stops at
        // "Missing Field(s)", and OK closes that message.
        app.type("editTextQwickCodes", "AB3412GH").type("editTextFirstName", "JOHN").tap("buttonProcess");
        assertTrue(app.screenText().contains("Missing Field(s)"));
        app.tap("OK").type("editTextLastName", "DOE");
        app.tap("buttonProcess").waitFor("Submit").tap("Submit").waitFor("Sale Approved");
        assertEquals(1, app.stored().size());

        // A second sale of $0.07 with the same code ends in "Something went wrong", and the store
        // still holds only the first transaction.
        app.drag("gestureOverlayView").tap("imageButtonDone").waitFor("Pay");
        app.tap("7").tap("Pay").tap("imageViewQwickCodes");
        app.type("editTextQwickCodes", "AB3412GH").type("editTextFirstName", "JOHN").type("editTextLastName", "DOE");
        app.tap("buttonProcess").waitFor("Submit").tap("Submit").waitFor("Something went wrong");
        assertTrue(app.screenText().contains("Something went wrong"));
        assertEquals(1, app.stored().size());
    }

    @Test
    public void manualEntryIsEncryptedByTheReaderAndApproved() throws Exception {
        login("secret").tap("9").tap("Pay").tap("imageViewManualEntry").tap("Continue");
        // A two-digit CVV is refused before any sale is sent. Okay closes the message, and 123 is
        // accepted for the $0.09 sale.
        app.type("editTextFirstNameManualEntry", "JOHN").type("editTextLastNameManualEntry", "DOE")
                .type("editTextCardNumberManualEntry", "4111111111111111").type("editTextExpirationDateManualEntry", "1228")
                .type("editTextCVV2ManualEntry", "12").tap("buttonProcessManualTransaction");
        assertTrue(app.screenText().contains("CVV is wrong length."));

        app.tap("Okay").type("editTextCVV2ManualEntry", "123").tap("buttonProcessManualTransaction").waitFor("Submit");
        app.tap("Submit").waitFor("Sale Approved");
        assertTrue(app.screenText().contains("$0.09"));
    }

    @Test
    public void scannedBarcodeIsAuthenticatedAndApproved() throws Exception {
        login("secret").tap("4").tap("Pay").tap("imageViewBarcode");
        // The scanned text carries both tracks as hex between pipe separators, with masked track
        // data at its start and end; scan hands it back as the scanner's result.
        String hex1 = TLVParser.getHexString(AppDriver.TRACK1.getBytes());
        String hex2 = TLVParser.getHexString(AppDriver.TRACK2.getBytes());
        app.scan("%B4111********1111^DOE/JOHN^?||" + hex1 + "|" + hex2 + "||00002000|ABCDEF|B3A7C2D90010||9010010B3A7C2D000001|||||||;4111********1111=2512?");
        app.waitFor("Submit").tap("Submit").waitFor("Sale Approved");
        assertTrue(app.screenText().contains("$0.04"));
    }

    @Test
    public void chipCardIsApprovedAndAskedToBeRemoved() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Reader", 0).edit().putInt("Type", 1).commit();
        login("secret").tap("3").tap("Pay").tap("imageViewDipCard").waitFor("Insert card when ready");
        MTSCRA.insertCard("5A084111111111111111" + "5F2008444F452F4A4F484E" + "5F24032512319F0607A0000000031010" + "500456495341", false);
        app.waitFor("Submit").tap("Submit").waitFor("Sale Approved");
        assertTrue(app.screenText().contains("$0.03"));

        // After the signature and Done, the screen asks for the card to be removed; the check
        // ignores case.
        app.drag("gestureOverlayView").tap("imageButtonDone");
        assertTrue(app.screenText().toLowerCase().contains("remove"));
    }

    @Test
    public void pinPadReadsASwipedAndAKeyedCard() throws Exception {
        // With reader type 102, the first sale is swiped through MTSCRA and the second keyed
        // through MTPPSCRA.keyCard after manual entry's Continue; both sales end up stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("Reader", 0).edit().putInt("Type", 102).commit();
        login("secret").tap("2").tap("Pay").tap("imageViewSwipeCard");
        app.swipeCard(AppDriver.TRACK1, AppDriver.TRACK2).waitFor("Submit").tap("Submit").waitFor("Sale Approved");
        assertTrue(app.screenText().contains("$0.02"));

        app.drag("gestureOverlayView").tap("imageButtonDone").waitFor("Pay");
        app.tap("6").tap("Pay").tap("imageViewManualEntry").tap("Continue");
        MTPPSCRA.keyCard("4111111111111111", "123");
        app.waitFor("Submit").tap("Submit").waitFor("Sale Approved");
        assertTrue(app.screenText().contains("$0.06"));
        assertEquals(2, app.stored().size());
    }

    @Test
    public void restrictedReaderIsUnlockedByTheDeviceConfigurationServiceForAManualSale() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Reader", 0).edit().putInt("Type", 1).commit();
        MTSCRA.restrictEncryption(true);
        login("secret").tap("7").tap("Pay").tap("imageViewManualEntry").tap("Continue");
        app.type("editTextFirstNameManualEntry", "JOHN").type("editTextLastNameManualEntry", "DOE")
                .type("editTextCardNumberManualEntry", "4111111111111111").type("editTextExpirationDateManualEntry", "1228")
                .type("editTextCVV2ManualEntry", "123").tap("buttonProcessManualTransaction");
        app.waitFor("Submit").tap("Submit").waitFor("Sale Approved");
        assertTrue(app.screenText().contains("$0.07"));
    }
}
