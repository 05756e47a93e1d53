/*
 * Printer fault conditions; PrintingServiceAdapter receives one through onPrintStatus.
 */
package com.syvivia.mobile.android.pos;

public enum PrinterStatus {
    ERROR_OPEN,
    ERROR_SEND_DATA,
    COVER_OPEN,
    OUT_OF_PAPER,
    OFFLINE


}
