/*
 * Stand-in for the PIN pad reader SDK (not on these machines): plays one PIN pad the way the
 * MTSCRA stand-in plays a card reader, and shares the card a run presents to it. It reports a
 * swiped card as CardDataInfo, tells its configuration, and takes a card keyed on its keypad
 * (keyCard) for manual entry, which it "encrypts" (passes on in hex, there are no keys here).
 */
package com.syvivia.mobile.android.ppscra;

import android.content.Context;
import android.os.Handler;

import com.syvivia.mobile.android.mtlib.MTSCRA;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MTPPSCRA extends MTSCRA {
    private static final String CONFIGURATION = "MSR=1,ICC=1,CLE=2,PIN=1";

    private static MTPPSCRA sWaitingForKeys;
    private static String sKeyedCard;

    public MTPPSCRA(Context context, Handler handler) {
        super(context, handler);
    }

    /** A card number and CVV keyed on the PIN pad's keypad. */
    public static synchronized void keyCard(String pan, String cvv) {
        sKeyedCard = pan + "," + cvv;
        if (sWaitingForKeys != null) {
            sWaitingForKeys.readKeys();
        }
    }

    /** Asks the cardholder to key the card; it comes back through the Handler as encrypted data. */
    public int requestManualEntry() {
        synchronized (MTPPSCRA.class) {
            sWaitingForKeys = this;
            if (sKeyedCard != null) {
                readKeys();
            }
        }
        return isDeviceConnected() ? 0 : 1;
    }

    private void readKeys() {
        byte[] data = Arrays.copyOf(sKeyedCard.getBytes(StandardCharsets.US_ASCII), 24);
        sKeyedCard = null;
        sWaitingForKeys = null;
        post(MESSAGE_DATA_ENCRYPTED, new byte[][] {DEVICE_SERIAL.getBytes(), PPSCRACommon.getByteArrayFromHexString(ksn(), null), data});
    }

    public int requestDeviceConfiguration() {
        post(MESSAGE_DEVICE_INFO, CONFIGURATION);
        return 0;
    }

    @Override
    public void closeDevice() {
        synchronized (MTPPSCRA.class) {
            if (sWaitingForKeys == this) {
                sWaitingForKeys = null;
            }
        }
        super.closeDevice();
    }

    @Override
    protected Object cardData(SwipedCard card) {
        String status = card.getTrackDecodeStatus();
        CardDataInfo info = new CardDataInfo(status.startsWith("00") ? 0 : 1, status.startsWith("00", 2) ? 0 : 1,
                card.getCardName());
        info.Track1 = card.track(0);
        info.Track2 = card.track(1);
        info.EncryptedTrack1 = PPSCRACommon.getByteArrayFromHexString(card.getTrack1(), null);
        info.EncryptedTrack2 = PPSCRACommon.getByteArrayFromHexString(card.getTrack2(), null);
        info.EncryptedTrack3 = PPSCRACommon.getByteArrayFromHexString(card.getTrack3(), null);
        info.MagnePrint = PPSCRACommon.getByteArrayFromHexString(card.getMagnePrint(), null);
        info.MagnePrintStatus = PPSCRACommon.getByteArrayFromHexString(card.getMagnePrintStatus(), null);
        info.PINPADSerialNumber = DEVICE_SERIAL.getBytes();
        info.KSN = PPSCRACommon.getByteArrayFromHexString(card.getKSN(), null);
        return info;
    }
}
