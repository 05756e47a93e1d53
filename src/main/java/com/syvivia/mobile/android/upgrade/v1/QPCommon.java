/*
 * Gathers app-wide constants: labels for sale types and reader devices, database file names,
 * formatting patterns, numeric settings and char-array values, with getAppName deriving a name
 * from the environment flags. The database names are built from APPNAME lowercased when the class
 * is initialised, so changing APPNAME renames every database file.
 */
package com.syvivia.mobile.android.upgrade.v1;

import android.widget.ImageView;

public class QPCommon {
	public static final String APPNAME = "QwickPAY";
	public static final String APPVERSION = "1.0.0.0";
	public static final String DEFAULT_CH_NAME = "Name Unavailable";
	public static final String QPEMAIL_SEPARATOR=",";
	public static final boolean _DBGPRINT = false;
	public static final boolean _USE_DEV_ENV = false;					// Set to "true" to use the development environment.
	/**
	 * getAppName checks the dev flag before this one, so when both are true only the dev suffix is
	 * applied.
	 */
	public static final boolean _USE_QA_ENV = false;					// Set to "true" to use the QA environment.
	
	/**
	 * Yields the lowercased APPNAME followed by "_delfile.db"; the other database names differ
	 * only in their suffix.
	 */
	public static final String QPDELETEFILE_DB_NAME =  QPCommon.APPNAME.toLowerCase() + "_delfile.db";
	public static final String QPCONFIG_DB_NAME =  QPCommon.APPNAME.toLowerCase() + "_config.db";
	public static final String LBL_SALEPCODE = "Sale-Qwick Code";
	public static final String LBL_DEVICE_TYPE_AUDIO = "uDynamo";
	public static final String LBL_DEVICE_TYPE_BULLET = "BulleT";
	
	public static final String LBL_SALESWIPE = "Sale-Swipe";
	public static final String LBL_SALEVOID = "Sale-Void";
	public static final String LBL_SALEAUTOVOID = "Sale-AutoVoid";
	public static final String LBL_SALEAUTOREFUND = "Sale-AutoRefund";
	public static final String LBL_SALEAUTOCANCEL = "Sale-AutoCancel";
	public static final String LBL_SALEMANUALENTRY = "Sale-ManualEntry";
	public static final String LBL_SALEREFUND = "Sale-Refund";
	public static final String LBL_SALESWIPEREFUND = "Sale-Swipe-Refund";
	
	public static final int MOTP_LIFE = 30;
	public static final int MOTP_LENGTH = 256;
	public static final String MOTP_COMPLEXITY = "Machine";
	
	/**
	 * getAppName reads only compile-time constants, so calling it during static initialisation is
	 * not affected by field order; with both flags false the sender starts with "noreply." plus
	 * APPNAME unchanged.
	 */
	public static final String QPEMAIL_FROM = "noreply." + getAppName() + "@mailer.example";
	
	/**
	 * final fixes only the array reference; any code can still overwrite elements, and every
	 * reader of the field sees that change.
	 */
	public static final char[] APPSEED = {'A', 'P', 'P', '_', 'S', 'E', 'E', 'D'};
	public static final char[] APPLITESEED = {'A', 'P', 'P', '_', 'L', 'I', 'T', 'E', '_', 'S', 'E', 'E', 'D'};

	public static final String QPTRANS_DB_NAME = QPCommon.APPNAME.toLowerCase() + "_trans.db";
	public static final String QPRECEIPT_DB_NAME = QPCommon.APPNAME.toLowerCase() + "_recpt.db";
	
	/**
	 * Appends "d" for dev or "qa" for QA to APPNAME, otherwise returns it as is.
	 */
	public static String getAppName() {
		String appName = APPNAME;
	    if (_USE_DEV_ENV) { appName = appName + "d"; }
	    else if (_USE_QA_ENV) { appName = appName + "qa"; }
	    return appName;
	}
	
	public static final char[] QWICKPAY_HOSTID = {'H', 'O', 'S', 'T', '_', 'I', 'D'};
	public static final char[] QWICKPAY_HOSTPWD = {'H', 'O', 'S', 'T', '_', 'P', 'W', 'D'};

	public static final char[] SPOTPAY_HOSTID = {'H', 'O', 'S', 'T', '_', 'I', 'D'};
	public static final char[] SPOTPAY_HOSTPWD = {'H', 'O', 'S', 'T', '_', 'P', 'W', 'D'};

	public static final char[] SPOTPAY_DEMOID = {'D', 'E', 'M', 'O', '_', 'I', 'D'};					
	public static final char[] SPOTPAY_DEMOPWD = {'D', 'E', 'M', 'O', '_', 'P', 'W', 'D'};

	public static final char[] QWICKPAY_DEMOID = {'D', 'E', 'M', 'O', '_', 'I', 'D'};					
	public static final char[] QWICKPAY_DEMOPWD = {'D', 'E', 'M', 'O', '_', 'P', 'W', 'D'};

	public static final char[] QWICKPAY_HOSTID_DEV = {'D', 'E', 'V', '_', 'H', 'O', 'S', 'T', '_', 'I', 'D'};
	public static final char[] QWICKPAY_HOSTPWD_DEV = {'D', 'E', 'V', '_', 'H', 'O', 'S', 'T', '_', 'P', 'W', 'D'};

	public static final char[] SPOTPAY_HOSTID_DEV = {'D', 'E', 'V', '_', 'H', 'O', 'S', 'T', '_', 'I', 'D'};
	public static final char[] SPOTPAY_HOSTPWD_DEV = {'D', 'E', 'V', '_', 'H', 'O', 'S', 'T', '_', 'P', 'W', 'D'};
	
	// Validate swipe data.
	public static final boolean VALIDATE_MSR_DATA = true;
	/**
	 * As a DecimalFormat pattern this keeps at least one integer digit and exactly three decimals,
	 * for example 0.5 becomes "0.500".
	 */
	public static final String TAXTIPFORMAT = "#0.000";
	public static final String TAXTIPDECSIZE = ".000";
	
	/**
	 * CENTER draws the image at its own size without scaling, so a larger image is cropped at the
	 * view edges.
	 */
	public static final ImageView.ScaleType CAMERA_IMAGE_SCALE_TYPE = ImageView.ScaleType.CENTER;
}
