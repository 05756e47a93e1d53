package com.syvivia.mobile.android.QwickPAY;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvivia.mobile.android.mtlib.MTSCRA;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.thirdparty.starmicronics.Communication;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptTest {
    /**
     * Assigned by every test, directly or through approvedSale and invoiceCreated, so stopGateway
     * reaches the driver that actually ran.
     */
    private AppDriver app;

    @After
    public void stopGateway() {
        // Guarded because some tests here build their drivers with new AppDriver() rather than
        // withGateway().
        if (app.gateway != null) {
            app.gateway.stop();
        }
    }

    private AppDriver approvedSale() throws Exception {
        app = AppDriver.withGateway().login("secret");
        return app.swipedSale("8");
    }

    /**
     * Exactly one stored transaction is required, so a missing save or an extra record fails here
     * instead of checking the wrong sale.
     */
    private Transaction storedSale() {
        List<Transaction> sales = app.stored();
        assertEquals(1, sales.size());
        return sales.get(0);
    }

    private String receiptPage(Transaction sale) throws Exception {
        // Everything from "/QwickPAY/" to the end of the service URL becomes "/receipt/" and the
        // sale ID is appended, e.g. a URL ending in /QwickPAY/Service with ID 42 turns into one
        // ending in /receipt/42.
        String url = app.session().getServiceSettings().getServiceURL().replaceFirst("/QwickPAY/.*", "/receipt/") + sale.getID();
        // The stream is closed by try-with-resources and the whole page is decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void signatureIsStoredWithTheSaleAndTheGatewayReceipt() throws Exception {
        // The drag leaves a signature and waiting for "Pay" lets the app finish and store the sale
        // before storedSale reads it.
        approvedSale().drag("gestureOverlayView").tap("imageButtonDone").waitFor("Pay");

        Transaction sale = storedSale();
        assertTrue(sale.getTransactionInfo().Signature.length > 0);
        // The gateway's receipt page must embed the signature as a base64 PNG data URI.
        assertTrue(receiptPage(sale).contains("data:image/png;base64,"));
    }

    @Test
    public void receiptIsMailedAndAnEmptyAddressRefused() throws Exception {
        approvedSale().drag("gestureOverlayView").tap("imageButtonReceipt").tap("Email");
        // Sending with the address still empty must raise the validation message, which has to be
        // dismissed with "Okay" before typing.
        app.tap("sendTextView");
        assertTrue(app.screenText().contains("Please enter valid email."));

        app.tap("Okay").type("toEditText", "ann@example.com").type("notesEditText", "Thanks").tap("sendTextView");
        // Polls until the gateway has recorded a mail; after 50 idles the count assertion below
        // fails instead of hanging.
        for (int i = 0; i < 50 && app.gateway.getMails().isEmpty(); i++) {
            app.idle();
        }
        assertEquals(1, app.gateway.getMails().size());
        String[] mail = app.gateway.getMails().get(0);
        // Index 1 is checked against the typed address and index 3 for the receipt path with the
        // stored sale's ID.
        assertEquals("ann@example.com", mail[1]);
        assertTrue(mail[3].contains("/receipt/" + storedSale().getID()));
    }

    private AppDriver invoiceCreated(AppDriver started) {
        app = started.tap("1").tap("5").tap("0").tap("0").tap("Pay").tap("imageViewInvoice");
        app.tap("contactButton").type("mPrompt_first_name", "ANN").type("mPrompt_last_name", "LEE")
                .type("mPrompt_email", "ann@example.com").menu("action_save_contact");
        return app.tap("buttonGenerateInvoice");
    }

    @Test
    public void invoiceIsCreatedWithItsTokenStoredAndMailedWithItsQRCode() throws Exception {
        invoiceCreated(AppDriver.withGateway().login("secret")).waitFor("Invoice Created");
        assertTrue(app.find("imageView").isShown());
        Transaction invoice = storedSale();
        assertTrue(invoice.isInvoice());
        // A stored invoice carries a 32-character token and a 12-character number.
        assertEquals(32, invoice.getTransactionInfo().InvoiceToken.length());
        assertEquals(12, invoice.getTransactionInfo().InvoiceNumber.length());

        app.tap("imageButtonReceipt").tap("Email").type("toEditText", "ann@example.com").tap("sendTextView");
        for (int i = 0; i < 50 && app.gateway.getMails().isEmpty(); i++) {
            app.idle();
        }
        String[] mail = app.gateway.getMails().get(0);
        // An invoice mail must be of kind SendEmail10, carry the invoice token in its body and
        // have an attachment named Attachment.jpg.
        assertEquals("SendEmail10", mail[0]);
        assertTrue(mail[3].contains(invoice.getTransactionInfo().InvoiceToken));
        assertEquals("Attachment.jpg", mail[4]);
    }

    @Test
    public void demoInvoiceEndsAtInvoiceCreatedAndIsNotStored() throws Exception {
        // In demo mode the flow needs an extra "Continue" and must end at "Invoice Created"
        // without storing anything.
        invoiceCreated(AppDriver.withGateway().tap("Demo Mode")).tap("Continue").waitFor("Invoice Created");
        assertTrue(app.screenText().contains("Invoice Created"));
        assertTrue(app.stored().isEmpty());
    }

    private static final String PRINTER_PORT = "BT:00:11:22:33:44:55";

    private static File starPrinter() throws Exception {
        // Type 1 is the value that picking a Star printer in settings stores; commit writes
        // synchronously so the app reads the settings when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("Printer", 0).edit().putBoolean("PrintReceipt", true)
                .putInt("Type", 1).putString("Port", PRINTER_PORT).putString("Address", "00:11:22:33:44:55").commit();
        File paper = File.createTempFile("paper", ".bin");
        // Every byte the app sends to this port lands in the returned file.
        Communication.attachPrinter(PRINTER_PORT, paper);
        return paper;
    }

    @Test
    public void aPrinterThatCannotBeOpenedReportsItsError() throws Exception {
        starPrinter();
        // The Port is moved to an address with no attached printer, so opening fails with
        // ERROR_OPEN and the receipt is reported as not printed.
        RuntimeEnvironment.getApplication().getSharedPreferences("Printer", 0).edit().putString("Port", "BT:66:77:88:99:AA:BB").commit();
        approvedSale().drag("gestureOverlayView").tap("imageButtonReceipt").tap("Print").tap("Customer Copy");
        for (int i = 0; i < 50 && !ShadowToast.showedToast("Receipt was not printed"); i++) {
            app.idle();
        }

        assertTrue(ShadowToast.showedToast("Printer: ERROR_OPEN"));
        assertTrue(ShadowToast.showedToast("Receipt was not printed"));
    }

    @Test
    public void cashDrawerOpensThroughTheStarPrinterOnly() throws Exception {
        File paper = starPrinter();
        app = new AppDriver().start().tap("Demo Mode").menu("action_open_drawer");
        // Opening the drawer must write exactly the single byte 7 to the printer and nothing else.
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(paper.toPath()));

        // With Type 0 no Star printer is configured, and a freshly started driver's drawer action
        // must show "No Printer".
        RuntimeEnvironment.getApplication().getSharedPreferences("Printer", 0).edit().putInt("Type", 0).commit();
        assertTrue(new AppDriver().start().tap("Demo Mode").menu("action_open_drawer").screenText().contains("No Printer"));
    }

    @Test
    public void bothCopiesPrintOnTheStarPrinter() throws Exception {
        File paper = starPrinter();
        approvedSale().drag("gestureOverlayView").tap("imageButtonReceipt").tap("Print").tap("Both");
        for (int i = 0; i < 50 && !ShadowToast.showedToast("Receipt is ready"); i++) {
            app.idle();
        }

        // ISO-8859-1 maps each byte to one char, so printer command bytes cannot break decoding;
        // the failure message reports how much was printed.
        String printed = new String(Files.readAllBytes(paper.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue("printed " + printed.length(), printed.contains("Customer Copy\n"));
        assertTrue(printed.contains("Merchant Copy\n"));
        assertTrue(ShadowToast.showedToast("Receipt is ready"));
    }

    /** Customer Copy, then the user's answer in the device's print dialog. */
    private PrintServiceHost.Job printedCustomerCopy(boolean print) throws Exception {
        // Each call taps Print again, and the newest job is polled until its dialog waits for an
        // answer.
        app.tap("imageButtonReceipt").tap("Print").tap("Customer Copy");
        List<PrintServiceHost.Job> jobs = app.printService().getJobs();
        // Taking the last job lets a second call answer its own new job instead of the one
        // answered before.
        for (int i = 0; i < 50 && !jobs.get(jobs.size() - 1).waiting(); i++) {
            app.idle();
        }
        PrintServiceHost.Job job = jobs.get(jobs.size() - 1);
        job.answer(print);
        // Printing must end with "Receipt is ready", cancelling with "Receipt was not printed".
        String toast = print ? "Receipt is ready" : "Receipt was not printed";
        for (int i = 0; i < 50 && !ShadowToast.showedToast(toast); i++) {
            app.idle();
        }
        assertTrue(ShadowToast.showedToast(toast));
        return job;
    }

    @Test
    public void customerCopyGoesToTheDevicePrintServiceAndIsPrintedOrCancelledInItsDialog() throws Exception {
        // Type 0 leaves no Star printer, so the customer copy goes to the device print service.
        RuntimeEnvironment.getApplication().getSharedPreferences("Printer", 0).edit().putBoolean("PrintReceipt", true)
                .putInt("Type", 0).commit();
        approvedSale().drag("gestureOverlayView");
        PrintServiceHost.Job job = printedCustomerCopy(true);
        assertEquals("Receipt", job.name);
        // The adapter must have written a PDF into the job's document file.
        assertTrue(new String(Files.readAllBytes(job.document.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF"));

        // A second receipt, cancelled in its dialog this time.
        printedCustomerCopy(false);
    }
}
