package com.syvivia.mobile.android.pos;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syvivia.mobile.android.common.PPSCRADeviceSettings;
import com.syvivia.mobile.android.common.SCRADeviceSettings;
import com.syvivia.mobile.android.mtlib.IMTCardData;
import com.syvivia.mobile.android.mtlib.MTConnectionState;
import com.syvivia.mobile.android.mtlib.MTSCRA;

/**
 * The card reader driver. The reader chosen by the most recent settings is opened when a payment
 * starts; what it reads is passed on to the PaymentDeviceAdapter on the main thread.
 */
public class DeviceManager implements IDeviceManager {

    private Context mContext;
    private PaymentDeviceAdapter mPaymentDeviceAdapter;
    private Handler mHandler;
    private SCRADeviceSettings mSCRADeviceSettings;
    private PPSCRADeviceSettings mPPSCRADeviceSettings;
    private MTSCRA mSCRA;
    private double mAmount;
    private boolean mStartPending;

    public DeviceManager(Context context, PaymentDeviceAdapter adapter) {
        mContext = context;
        mPaymentDeviceAdapter = adapter;
        mHandler = new Handler(Looper.getMainLooper(), new SCRAHandlerCallback());
    }

    public void setSCRADeviceSettings(SCRADeviceSettings deviceSettings) {
        mSCRADeviceSettings = deviceSettings;
        mPPSCRADeviceSettings = null;
    }

    public void setPPSCRADeviceSettings(PPSCRADeviceSettings deviceSettings) {
        mPPSCRADeviceSettings = deviceSettings;
        mSCRADeviceSettings = null;
    }

    public boolean isDeviceConnected() {
        return (mSCRA != null) && mSCRA.isDeviceConnected();
    }

    /**
     * Opens the reader, or reuses the open one, and has it read a card for the amount. False when
     * no reader is set.
     */
    public boolean startPayment(double amount, boolean emvFullService) {
        mAmount = amount;
        if (mSCRADeviceSettings == null) {
            mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.UNAVAILABLE);
            return false;
        }
        if (isDeviceConnected()) {
            startTransaction();
        } else {
            mSCRA = new MTSCRA(mContext, mHandler);
            mSCRA.setConnectionType(mSCRADeviceSettings.getConnectionType());
            mSCRA.setAddress(mSCRADeviceSettings.getAddress());
            mSCRA.setDeviceConfiguration(mSCRADeviceSettings.getConfig());
            mStartPending = true;
            mSCRA.openDevice();
        }
        return true;
    }

    private void startTransaction() {
        boolean chip = mSCRADeviceSettings.getEnableChip() || mSCRADeviceSettings.getEnableContactless();
        mSCRA.startTransaction(mAmount, chip);
    }

    public void stopPayment() {
        mStartPending = false;
        if (mSCRA != null) {
            mSCRA.cancelTransaction();
            mSCRA.closeDevice();
            mSCRA = null;
        }
    }

    public boolean retryPayment(double amount) {
        return startPayment(amount, false);
    }

    /**
     * The reader answers through OnEncryptRestriction.
     */
    public boolean checkEncryptionRestriction() {
        return (mSCRA != null) && (mSCRA.requestEncryptionRestriction() == 0);
    }

    public void requestDeviceInfo() {
    }

    /**
     * The reader answers through OnDataEncrypted.
     */
    public boolean encryptData(byte[] plainText) {
        return (mSCRA != null) && (mSCRA.encryptData(plainText) == 0);
    }

    public boolean setAcquirerResponse(byte[] responseCode) {
        return (mSCRA != null) && (mSCRA.setAcquirerResponse(responseCode) == 0);
    }

    public boolean setUserSelectionResult(byte status, byte item) {
        return (mSCRA != null) && (mSCRA.setUserSelectionResult(status, item) == 0);
    }

    private class SCRAHandlerCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MTSCRA.MESSAGE_CONNECTION_STATE:
                    onConnectionState((MTConnectionState) msg.obj);
                    break;
                case MTSCRA.MESSAGE_CARD_DATA:
                    mPaymentDeviceAdapter.onSCRAData((IMTCardData) msg.obj);
                    break;
                case MTSCRA.MESSAGE_TRANSACTION_STATUS:
                    mPaymentDeviceAdapter.OnTransactionStatus((byte[]) msg.obj);
                    break;
                case MTSCRA.MESSAGE_ARQC:
                    mPaymentDeviceAdapter.onARQCReceived((byte[]) msg.obj);
                    break;
                case MTSCRA.MESSAGE_TRANSACTION_RESULT:
                    mPaymentDeviceAdapter.OnTransactionResult((byte[]) msg.obj);
                    break;
                case MTSCRA.MESSAGE_DATA_ENCRYPTED:
                    byte[][] data = (byte[][]) msg.obj;
                    mPaymentDeviceAdapter.OnDataEncrypted(data[0], data[1], data[2]);
                    break;
                case MTSCRA.MESSAGE_ENCRYPTION_RESTRICTED:
                    mPaymentDeviceAdapter.OnEncryptRestriction((Boolean) msg.obj);
                    break;
            }
            return true;
        }
    }

    private void onConnectionState(MTConnectionState state) {
        switch (state) {
            case Connecting:
                mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.CONNECTING);
                break;
            case Connected:
                mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.CONNECTED);
                if (mStartPending && mSCRA != null) {
                    mStartPending = false;
                    startTransaction();
                }
                break;
            case Disconnecting:
                mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.DISCONNECTING);
                break;
            case Disconnected:
                mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.DISCONNECTED);
                break;
            case Error:
                mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.UNAVAILABLE);
                break;
        }
    }
}
