/*
 * Builds a BasePaymentManager that holds a device manager and a payment processor. Each is created
 * with the same context and a reference back to this manager, and the processor takes the supplied
 * logo as its default.
 */
package com.syvivia.mobile.android.pos;

import android.content.Context;
import android.graphics.Bitmap;

public class PaymentManager extends BasePaymentManager {

    public PaymentManager(Context context, PaymentAdapter paymentAdapter, Bitmap logo) {
        super(context, paymentAdapter);

        DeviceManager mDeviceManager = new DeviceManager(context, this);
        setDeviceManager(mDeviceManager);

        PaymentProcessor mPaymentProcessor = new PaymentProcessor(context, this);
        mPaymentProcessor.setDefaultLogo(logo);
        setPaymentProcessor(mPaymentProcessor);
    }

}
