package com.syvivia.mobile.android.pos;

/**
 * Printing backend. A print job is a receipt page's URL plus a footer line.
 */
public interface IPrintingService
{
    void setAdapter(PrintingServiceAdapter printingServiceAdapter);
    void print(String url, String footer);
    boolean openCashDrawer();
}
