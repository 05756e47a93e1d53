/*
 * Keeps one reader object in mSCRA and whichever settings were set last, since setting one kind
 * clears the other. A request that needs a connection is stored in mPendingAction. open either
 * reuses a connected reader and runs the request at once, or closes the old reader and opens a new
 * MTSCRA or MTPPSCRA; the request then runs when the Connected state arrives through the handler.
 * The other calls go straight to the current reader and give false when there is none or it
 * returns non-zero.
 */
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
import com.syvivia.mobile.android.ppscra.CardDataInfo;
import com.syvivia.mobile.android.ppscra.MTPPSCRA;

/**
 * The card reader driver: the card readers (SCRA settings) through the reader SDK's MTSCRA, the
 * PIN pads (PPSCRA settings) through the PIN pad SDK's MTPPSCRA. The reader chosen by the most
 * recent settings is opened when a payment starts; what it reads is passed on to the
 * PaymentDeviceAdapter on the main thread.
 */
public class DeviceManager implements IDeviceManager {

    private Context mContext;
    private PaymentDeviceAdapter mPaymentDeviceAdapter;
    private Handler mHandler;
    private SCRADeviceSettings mSCRADeviceSettings;
    private PPSCRADeviceSettings mPPSCRADeviceSettings;
    /**
     * May hold an MTPPSCRA under PIN pad settings. It is null after stopPayment.
     */
    private MTSCRA mSCRA;
    /**
     * Kept for the card read, which may only run later, once the reader connects.
     */
    private double mAmount;
    /**
     * Holds one of the PENDING_ values. runPendingAction reads and clears it, so each request runs
     * at most once per open.
     */
    private int mPendingAction;

    // What the reader is to do once it is connected
    private static final int PENDING_NONE = 0;
    private static final int PENDING_CARD = 1;
    private static final int PENDING_KEYED_CARD = 2;
    private static final int PENDING_DEVICE_INFO = 3;

    public DeviceManager(Context context, PaymentDeviceAdapter adapter) {
        mContext = context;
        mPaymentDeviceAdapter = adapter;
        // The callback runs on the main looper, so every adapter call made from reader messages
        // happens on the main thread.
        mHandler = new Handler(Looper.getMainLooper(), new SCRAHandlerCallback());
    }

    public void setSCRADeviceSettings(SCRADeviceSettings deviceSettings) {
        mSCRADeviceSettings = deviceSettings;
        // Only one reader type is active at a time, and the later setter wins.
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
     * Opens the reader, or reuses the open one, and has it read a card for the amount; a PIN pad
     * asked for full service takes the card keyed on its keypad. False when no reader is set.
     */
    public boolean startPayment(double amount, boolean emvFullService) {
        mAmount = amount;
        return open((emvFullService && mPPSCRADeviceSettings != null) ? PENDING_KEYED_CARD : PENDING_CARD);
    }

    private boolean open(int pendingAction) {
        if (mSCRADeviceSettings == null && mPPSCRADeviceSettings == null) {
            mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.UNAVAILABLE);
            return false;
        }
        mPendingAction = pendingAction;
        // Under PIN pad settings, a connected reader is reused only if it is an MTPPSCRA. Under
        // card reader settings, any connected reader is reused.
        boolean reuse = isDeviceConnected() && (mPPSCRADeviceSettings == null || mSCRA instanceof MTPPSCRA);
        if (!reuse && mSCRA != null) {
            // A reader that is not reused is closed before it is replaced.
            mSCRA.closeDevice();
        }
        if (reuse) {
            // The reader is already connected, so no Connected message will come to run the
            // request.
            runPendingAction();
        } else if (mSCRADeviceSettings != null) {
            mSCRA = new MTSCRA(mContext, mHandler);
            mSCRA.setConnectionType(mSCRADeviceSettings.getConnectionType());
            mSCRA.setAddress(mSCRADeviceSettings.getAddress());
            mSCRA.setDeviceConfiguration(mSCRADeviceSettings.getConfig());
            // Returns before the connection is made; the pending action runs when the Connected
            // message arrives.
            mSCRA.openDevice();
        } else {
            mSCRA = new MTPPSCRA(mContext, mHandler);
            mSCRA.setConnectionType(mPPSCRADeviceSettings.getConnectionType());
            mSCRA.setAddress(mPPSCRADeviceSettings.getAddress());
            mSCRA.openDevice();
        }
        return true;
    }

    private void runPendingAction() {
        int action = mPendingAction;
        // Cleared before running, so a later Connected message does not send the same request
        // again.
        mPendingAction = PENDING_NONE;
        if (action == PENDING_CARD) {
            // A chip read is asked for when either chip or contactless is enabled in the active
            // settings.
            boolean chip = (mSCRADeviceSettings != null)
                    ? mSCRADeviceSettings.getEnableChip() || mSCRADeviceSettings.getEnableContactless()
                    : mPPSCRADeviceSettings.getEnableChip() || mPPSCRADeviceSettings.getEnableContactless();
            mSCRA.startTransaction(mAmount, chip);
        } else if (action == PENDING_KEYED_CARD) {
            ((MTPPSCRA) mSCRA).requestManualEntry();
        } else if (action == PENDING_DEVICE_INFO) {
            ((MTPPSCRA) mSCRA).requestDeviceConfiguration();
        }
    }

    public void stopPayment() {
        // Cleared first, so a Connected message that arrives afterwards sends nothing.
        mPendingAction = PENDING_NONE;
        if (mSCRA != null) {
            mSCRA.cancelTransaction();
            mSCRA.closeDevice();
            // Set to null so the next open builds a new reader.
            mSCRA = null;
        }
    }

    public boolean retryPayment(double amount) {
        // A retry always reads the card normally, never through keyed entry.
        return startPayment(amount, false);
    }

    /**
     * The reader answers through OnEncryptRestriction.
     */
    public boolean checkEncryptionRestriction() {
        // True means only that the request returned 0; the restriction itself arrives later as a
        // message.
        return (mSCRA != null) && (mSCRA.requestEncryptionRestriction() == 0);
    }

    /**
     * A PIN pad tells its configuration through onDeviceInfo.
     */
    public void requestDeviceInfo() {
        // Does nothing under card reader settings.
        if (mPPSCRADeviceSettings != null) {
            open(PENDING_DEVICE_INFO);
        }
    }

    /**
     * The reader answers through OnDataEncrypted.
     */
    public boolean encryptData(byte[] plainText) {
        return (mSCRA != null) && (mSCRA.encryptData(plainText) == 0);
    }

    /**
     * As with encryptData, true means only that the reader returned 0.
     */
    public boolean setAcquirerResponse(byte[] responseCode) {
        return (mSCRA != null) && (mSCRA.setAcquirerResponse(responseCode) == 0);
    }

    public boolean setUserSelectionResult(byte status, byte item) {
        return (mSCRA != null) && (mSCRA.setUserSelectionResult(status, item) == 0);
    }

    private class SCRAHandlerCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            // Unknown message types are ignored, and every message is reported as handled.
            switch (msg.what) {
                case MTSCRA.MESSAGE_CONNECTION_STATE:
                    onConnectionState((MTConnectionState) msg.obj);
                    break;
                case MTSCRA.MESSAGE_CARD_DATA:
                    // Data that comes as a CardDataInfo goes to the PIN pad path; anything else is
                    // cast to IMTCardData.
                    if (msg.obj instanceof CardDataInfo) {
                        mPaymentDeviceAdapter.onPPSCRAData((CardDataInfo) msg.obj);
                    } else {
                        mPaymentDeviceAdapter.onSCRAData((IMTCardData) msg.obj);
                    }
                    break;
                case MTSCRA.MESSAGE_DEVICE_INFO:
                    mPaymentDeviceAdapter.onDeviceInfo((String) msg.obj);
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
                    // Holds three byte arrays, which are passed to the adapter in index order.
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
                // Skips the pending action when stopPayment has already dropped the reader.
                if (mSCRA != null) {
                    runPendingAction();
                }
                break;
            case Disconnecting:
                mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.DISCONNECTING);
                break;
            case Disconnected:
                mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.DISCONNECTED);
                break;
            // A connection error is reported to the adapter as UNAVAILABLE.
            case Error:
                mPaymentDeviceAdapter.onDeviceStatus(PaymentDeviceStatus.UNAVAILABLE);
                break;
        }
    }
}
