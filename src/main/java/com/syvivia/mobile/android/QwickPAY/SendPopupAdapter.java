/*
 * Callback through which the send popup reports a cancel, or an email or SMS to send.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.graphics.Bitmap;

public interface SendPopupAdapter
{
    void onCancelSend();
    void onSendEmail(String replyTo, String to, String cc, String bcc, String subject, String body, Bitmap attachment);
    void onSendSMS(String to, String body);
}
