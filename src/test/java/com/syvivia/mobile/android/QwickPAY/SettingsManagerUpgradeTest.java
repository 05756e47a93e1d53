/*
 * Seeds the version-1 configuration database with merchant and settings rows, the merchant
 * password encrypted as version 1 stored it, then builds a SettingsManager and checks that the
 * settings it returns carry the old values and that the System preferences record Version 2.
 */
package com.syvivia.mobile.android.QwickPAY;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.syvivia.mobile.android.upgrade.v1.ConfigurationDataHelper;
import com.syvivia.mobile.android.upgrade.v1.ConfigurationManager;
import com.syvivia.mobile.android.upgrade.v1.QPCommon;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerUpgradeTest {

    /**
     * Inserts one section/key/value row; the database must already be open.
     */
    private static void store(ConfigurationDataHelper db, String section, String key, String value) {
        ConfigurationManager row = new ConfigurationManager();
        row.section = section;
        row.key = key;
        row.value = value;
        db.insertConfiguration(row);
    }

    /** Version 1's encryption of a value, as SyviViaCryptography reads it back. */
    private static String encrypt(String plain) throws Exception {
        // AES-128 key: SHA-256 of the UTF-8 bytes of the string made from QPCommon.APPSEED, cut to
        // its first 16 bytes.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(new String(QPCommon.APPSEED).getBytes("UTF-8")), 16);
        // A fixed 16-byte IV, one AES block, as CBC needs.
        byte[] iv = "0123456789abcdef".getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain.getBytes("UTF-8"));
        // Stored form is IV then ciphertext: copyOf pads the IV with zeros to the full length and
        // arraycopy fills in the ciphertext, e.g. "s3cret" pads to one block, giving 32 bytes.
        byte[] data = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, data, 16, sealed.length);
        // Base64 without line breaks between the "Z_" and "_Z" wrappers the reading side expects.
        return "Z_" + Base64.encodeToString(data, Base64.NO_WRAP) + "_Z";
    }

    @Test
    public void firstStartTakesOverVersionOneSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationDataHelper db = new ConfigurationDataHelper(context);
        // The name must be set before openDB so the rows land in the database SettingsManager
        // reads.
        db.setDBName(QPCommon.QPCONFIG_DB_NAME);
        db.openDB();
        store(db, "MerchantInfo", "MerchantId", "M1001");
        store(db, "MerchantInfo", "MerchantPwd", encrypt("s3cret"));
        store(db, "Settings", "TaxV2", "8.25");
        store(db, "Settings", "DeviceType", "BulleT");
        // Closed so the settings code opens it afresh.
        db.closeDB();

        ApplicationSettings settings = new SettingsManager(context).getApplicationSettings();

        assertEquals("M1001", settings.mMerchantID);
        assertEquals("s3cret", settings.mMerchantPWD);
        assertEquals(8.25, settings.mTaxRate, 0.0001);
        // The old DeviceType "BulleT" must come out as reader type 3.
        assertEquals(3, settings.mReaderType);
        // The default 1 passes only if the upgrade stored Version 2.
        assertEquals(2, context.getSharedPreferences("System", 0).getInt("Version", 1));
    }
}
