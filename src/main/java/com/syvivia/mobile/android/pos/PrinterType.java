package com.syvivia.mobile.android.pos;

/**
 * This is the PrinterType class
 */
public enum PrinterType
{
    /**
     * DEFAULT is the type that PrinterSettings starts with.
     */
    DEFAULT,
    STAR_PRINTER
}
