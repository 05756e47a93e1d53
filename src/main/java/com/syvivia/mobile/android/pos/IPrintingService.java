package com.syvivia.mobile.android.pos;

/**
 * Printing backend. A print job is a header plus a body.
 */
public interface IPrintingService
{
    void setAdapter(PrintingServiceAdapter printingServiceAdapter);
    void print(String header, String body);
    boolean openCashDrawer();
}
