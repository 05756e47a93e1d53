/*
 * Kinds of transaction; UNAVAILABLE has no stored letter.
 */
package com.syvivia.mobile.android.pos;

public enum TransactionType {
	SALE, VOID, REFUND, UNAVAILABLE
}
