/*
 * Ten printing error categories covering port, cover, paper, power, temperature and exception
 * failures.
 */
package com.syvivia.mobile.android.pos;

public enum PrintingErrorTypes {
    PORT_NULL,
    COVER_IS_OPEN,
    PAPER_JAM_ERROR,
    PRINTER_OFFLINE,
    PAPER_POSITION_ERROR,
    RECEIPT_PAPER_IS_EMPTY,
    RECEIPT_PAPER_NEAR_EMPTY,
    VOLTAGE_ERROR,
    OVER_TEMP,
    ERROR_EXCEPTION,
}
