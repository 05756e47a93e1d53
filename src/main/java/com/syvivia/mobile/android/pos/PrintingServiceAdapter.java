/*
 * Callbacks reporting whether printing succeeded and any PrinterStatus fault raised.
 */
package com.syvivia.mobile.android.pos;

public interface PrintingServiceAdapter {
    void onPrinted(boolean pPrinted);
    void onPrintStatus(PrinterStatus pPrinterError);
}
