/*
 * Callback contract: implementers receive a transaction together with its payment details when an
 * update is reported.
 */
package com.syvivia.mobile.android.QwickPAY;

import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.TransactionInfo;

public interface TransactionDetailsAdapter
{
    public abstract void onTransactionDetailsUpdate(TransactionInfo transaction, PaymentInfo payment);
}
