/*
 * Simulates a payment device with timed callbacks on Android Handlers instead of hardware.
 * startPayment reports CONNECTED after DEVICE_CONNECTED_TIME and, if an adapter is set, delivers a
 * DemoCardData after PAYMENT_INPUT_TIME more, about 1000 ms in all. stopPayment reports
 * DISCONNECTED after DEVICE_DISCONNECTED_TIME. A session counter lets stopPayment or a later
 * startPayment cancel callbacks still pending. The other device operations return fixed results.
 */
package com.syvivia.mobile.android.pos;

import android.content.Context;
import android.os.Handler;

import com.syvivia.mobile.android.common.PPSCRADeviceSettings;
import com.syvivia.mobile.android.common.SCRADeviceSettings;

public class DemoDeviceManager implements IDeviceManager  {

	/**
	 * Delays in milliseconds, as postDelayed expects.
	 */
	static final long DEVICE_CONNECTED_TIME = 500;
	static final long DEVICE_DISCONNECTED_TIME = 500;
	static final long PAYMENT_INPUT_TIME = 500;

	private Context mContext;
	private PaymentDeviceAdapter mPaymentDeviceAdapter;
	private boolean mConnected;
	/**
	 * Raised by each start and stop. Callbacks compare it with the value captured when they were
	 * posted and do nothing if it changed.
	 */
	private int mSession;

	protected void SimulatePaymentInput() {
		final int session = mSession;
		// A Handler built with no arguments uses the calling thread's Looper, so these methods
		// must be called on a thread that has one, such as the main thread.
		Handler handler = new Handler();		 
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(session != mSession) {
					return;
				}
				DemoCardData cardData = new DemoCardData();

				//Card data is captured
				if(mPaymentDeviceAdapter != null) {
					mPaymentDeviceAdapter.onSCRAData(cardData);
				}
			}
		}, PAYMENT_INPUT_TIME);
	}
	
	public DemoDeviceManager(Context context, PaymentDeviceAdapter adapter) {
		mContext = context;
		mPaymentDeviceAdapter = adapter;
		mConnected = false;
	}
	
	public boolean startPayment(double amount, boolean createCardData) {		
		final boolean success = true;
		// Incrementing before capture gives this start its own number, so a second startPayment
		// makes the first one's pending callbacks return early.
		final int session = ++mSession;
		Handler handler = new Handler();		 
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(session != mSession) {
					return;
				}
				mConnected = true;
				if(mPaymentDeviceAdapter != null) {
					mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.CONNECTED);
					//Simulates slide the card
					SimulatePaymentInput();
				}				
			}
		}, DEVICE_CONNECTED_TIME);
		return success;
	}
	
	/**
	 * Posts on a separate Handler; callbacks already posted by startPayment are skipped once
	 * this is called.
	 */
	public void stopPayment() {
		mSession++;
		Handler handler = new Handler();		 
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// This callback is not checked against mSession, so DISCONNECTED is reported even
				// if a new payment has started in the meantime.
				mConnected = false;
				if(mPaymentDeviceAdapter != null) {
					mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.DISCONNECTED);
				} 
			}
		}, DEVICE_DISCONNECTED_TIME);
	}
	
	/**
	 * Fixed results: retries, menu choices and acquirer responses report success, while encryption
	 * reports false.
	 */
	public boolean retryPayment(double amount) {
		return true;
	}
	
	public boolean setUserSelectionResult(byte mainMenuResult, byte subMenuResult) {
		return true;
	}
	
	public void setPPSCRADeviceSettings(PPSCRADeviceSettings deviceSettings) {
		
	}

	public void setSCRADeviceSettings(SCRADeviceSettings deviceSettings) {

	}

	public void requestDeviceInfo() {
		
	}
	
	public boolean isDeviceConnected() {
		return mConnected;
	}

	public boolean setAcquirerResponse(byte[] acquirerResp) {
		return true;
	}

	public boolean encryptData(byte[] data) {
		return false;
	}

	public boolean checkEncryptionRestriction() {
		return false;
	}
}
