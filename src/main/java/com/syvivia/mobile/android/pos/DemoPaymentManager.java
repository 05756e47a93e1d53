package com.syvivia.mobile.android.pos;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Payment manager for demo mode, built from simulated parts.
 */
public class DemoPaymentManager extends BasePaymentManager {

	public DemoPaymentManager(Context context, PaymentAdapter adapter, Bitmap logo) {
		super(context, adapter);
		
		// Passing this as the adapter makes the demo device and processor report their events back
		// to this manager.
		setDeviceManager(new DemoDeviceManager(context, this));
		
		DemoPaymentProcessor paymentProcessor = new DemoPaymentProcessor(context, this);
		paymentProcessor.setDefaultLogo(logo);
		setPaymentProcessor(paymentProcessor);
	}

}
