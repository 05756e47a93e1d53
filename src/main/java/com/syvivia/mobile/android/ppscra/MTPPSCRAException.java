/*
 * Checked exception that carries only a message string, with no wrapped cause.
 */
package com.syvivia.mobile.android.ppscra;

public class MTPPSCRAException extends java.lang.Exception {
	public MTPPSCRAException(String msg) { super(msg); }
}
