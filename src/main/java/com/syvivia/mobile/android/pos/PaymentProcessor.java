/*
 * Runs card, chip, manual, cash, void, refund, invoice and token requests against a remote payment
 * web service, turning each into a filled input-data object, a background call and a callback on
 * the PaymentProcessorAdapter. A caller first sets service settings and then validates a merchant,
 * which stores the MerchantInfo whose ID and password the service requests read. Authentication
 * leaves a shared PaymentProcessingResults whose PCode and auth code the card and manual payment
 * requests reuse; later replies update that object or replace it. Each network call runs on a new
 * thread and reports from that thread, while the two test methods report later through a Handler.
 */
package com.syvivia.mobile.android.pos;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;

import com.syvivia.mobile.android.common.TLVParser;

import java.util.Locale;

/**
 * Holds all request, reply and result state in instance fields that the calling thread writes and
 * the worker threads read.
 */
public class PaymentProcessor implements IPaymentProcessor
{
	/**
	 * Settings for requestPaymentToken: the complexity name, token length and lifetime are copied
	 * as they are into the OTP request.
	 */
	protected static String MOTP_COMPLEXITY = "Machine";
	protected static int MOTP_LENGTH = 256;
	protected static int MOTP_LIFE = 30; //number of seconds that the Payment Token is valid

	/**
	 * Delay before the QC Payment Token is created.
	 *
	 * Call-back reported is marked as SUCCESS.
	 */
	static final long CREATE_INVOICE_TOKEN_TIME = 5000;

	/**
	 * Delay before the QC Invoices are created.
	 *
	 * Call-back reported is marked as SUCCESS.
	 */
	static final long GENERATE_INVOICE_TIME = 5000;

	/**
	 * Prefix that, along with "s:" and "soap:", makes ResultError treat a service result string as
	 * a failure.
	 */
	protected static String RESULT_ERROR = "Error:";
	/**
	 * StatusMsgOK compares against this without regard to case, so "ok" and "Ok" also match.
	 */
	protected static String STATUS_MSG_OK = "OK";

	/**
	 * Single-letter transaction type codes: sale for the payment requests, void for processVoid
	 * and refund for processRefund.
	 */
	protected static String TRANSACTION_TYPE_SALE = "S";
	protected static String TRANSACTION_TYPE_VOID = "V";
	protected static String TRANSACTION_TYPE_REFUND = "R";

	/**
	 * One service client shared by every worker thread; its URL is set only through
	 * setServiceSettings.
	 */
	private MagensaPaymentService mMagensaPaymentService;

	/**
	 * Each request and reply pair below is rebuilt by its public method on the calling thread and
	 * then read by the worker through the field. Starting a second request of the same kind before
	 * the first worker has made its call replaces the data that worker sends, so one request of a
	 * kind should be in flight at a time.
	 */
	private MagensaPaymentService.ValidateMerchantInputData mValidateMerchantInputData;
	private MagensaPaymentService.ValidateMerchantOutputData mValidateMerchantOutputData;

	private MagensaPaymentService.GetPCodeInputData        mGetPCodeInputData;
	private MagensaPaymentService.GetPCodeOutputData       mGetPCodeOutputData;

	private MagensaPaymentService.ProcessPCInputData       mProcessPCInputData;
	private MagensaPaymentService.ProcessPCOutputData      mProcessPCOutputData;

	private MagensaPaymentService.ProcessEMVSREDInputData mProcessEMVSREDInputData;
	private MagensaPaymentService.ProcessEMVSREDOutputData mProcessEMVSREDOutputData;

	private MagensaPaymentService.ProcessDATAInputData     mProcessDATAInputData;
	private MagensaPaymentService.ProcessDATAOutputData    mProcessDATAOutputData;

	private MagensaPaymentService.ProcessMEInputData       mProcessMEInputData;
	private MagensaPaymentService.ProcessMEOutputData      mProcessMEOutputData;

	private MagensaPaymentService.ProcessTIInputData       mProcessTIInputData;
	private MagensaPaymentService.ProcessTIOutputData      mProcessTIOutputData;

	private MagensaPaymentService.GenerateOTPInputData     mGenerateOTPInputData;
	private MagensaPaymentService.GenerateOTPOutputData    mGenerateOTPOutputData;

	private MagensaPaymentService.GenerateInvoiceInputData  mGenerateInvoiceInputData;
	private MagensaPaymentService.GenerateInvoiceOutputData mGenerateInvoiceOutputData;

	private MagensaPaymentService.CreateTokensInputData     mCreateTokensInputData;
	private MagensaPaymentService.CreateTokensOutputData    mCreateTokensOutputData;

	private MagensaPaymentService.GetReceiptInputData     	mGetReceiptInputData;
	private MagensaPaymentService.GetReceiptOutputData    	mGetReceiptOutputData;
	
	private MagensaPaymentService.GetImageInputData     	mGetImageInputData;
	private MagensaPaymentService.GetImageOutputData    	mGetImageOutputData;
	
	/**
	 * Null until setServiceSettings runs; validateMerchant does nothing while it is null, and
	 * every worker reads the host ID and password from it.
	 */
	private ServiceSettings mServiceSettings;
	
	/**
	 * Payment info from the latest authenticate call; the GetPCode worker writes its Authenticated
	 * flag when the reply is handled.
	 */
	private PaymentInfo mPaymentInfo;
	
	private Context mContext;

	/**
	 * Receives every status, result and token callback; each call site checks it for null, so a
	 * null adapter simply silences all reports.
	 */
	private PaymentProcessorAdapter mPaymentProcessorAdapter;
	
	/**
	 * Shared results object: authentication creates it, card and manual payments add to it, while
	 * EMV, void and refund replace it with a new one on a usable reply.
	 * getPaymentProcessingResults returns whatever object is here at that moment.
	 */
	private PaymentProcessingResults mPaymentProcessingResults;

	/**
	 * Fallback logo handed to the merchant when the service image is missing or cannot be decoded;
	 * stays null unless setDefaultLogo is called.
	 */
	private Bitmap mBitmap = null;

	/**
	 * Set by validateMerchant and read by every service request built afterwards for the merchant
	 * ID and password.
	 */
	private MerchantInfo mMerchantInfo;
	
	/**
	 * Builds only the service client; no URL or host credentials exist until setServiceSettings is
	 * called.
	 */
	public PaymentProcessor(Context context, PaymentProcessorAdapter paymentProcessorAdapter )
	{
		mContext = context;
		
		mPaymentProcessorAdapter = paymentProcessorAdapter;
	
		mServiceSettings = null;

		mMagensaPaymentService = new MagensaPaymentService();
	}
	
	/**
	 * Two decimals with a period separator, e.g. 7.5 becomes "7.50". On a device whose locale uses a
	 * comma separator, the same value still formats as "7.50".
	 */
	protected static String getAmountString(final double amount)
	{
		return String.format(Locale.US, "%.2f", amount);
	}

	/**
	 * Five decimals, e.g. 8.25 becomes "8.25000". The same fixed-locale rule as amounts applies.
	 */
	protected static String getTaxPercentString(final double taxPct)
	{
		return String.format(Locale.US, "%.5f", taxPct);
	}

	/**
	 * Same five-decimal, fixed-locale format as the tax percent, e.g. 18 becomes "18.00000".
	 */
	protected static String getTipPercentString(final double tipPct)
	{
		return String.format(Locale.US, "%.5f", tipPct);
	}

	/**
	 * Classifies a raw service result as a failure by its prefix: null counts as no error, while
	 * "soap:Server" or "Error: timeout" count as errors. Workers call it first, and only a false
	 * answer lets them read the output data.
	 */
	protected static boolean ResultError(String resultString)
	{
	    if(resultString == null)
	        return false;

	    if(resultString.startsWith("s:") ||
	       resultString.startsWith("soap:") ||
	       resultString.startsWith(RESULT_ERROR))
	        return true;

	    return false;
	}

	/**
	 * True only for a non-null message equal to "OK" in any letter case, e.g. "ok" gives true and
	 * "OK." gives false.
	 */
	protected static boolean StatusMsgOK(String statusMsg)
	{
	    if(statusMsg == null)
	        return false;

	    return statusMsg.equalsIgnoreCase(STATUS_MSG_OK);
	}

	/**
	 * Looks for one fixed substring anywhere in the result; the workers use a true answer to
	 * report NETWORK_FAILURE in place of their ordinary failure status.
	 */
	protected static boolean HostError(final String resultString)
	{
		// 	Review the return string for an indication that the server was not reachable
		return (resultString.contains("Error: Execute Web Service (Unable to resolve host")) ? true : false;
	}

	/**
	 * Read by the validateMerchant worker at the moment it picks the logo, so it must be set
	 * before that worker reaches the logo step.
	 */
	public void setDefaultLogo(Bitmap logo)
	{
		mBitmap = logo;
	}

	/**
	 * Stores the settings and, when they are non-null, points the service client at their URL;
	 * passing null leaves the client's URL as it was but makes validateMerchant do nothing.
	 */
	public void setServiceSettings(ServiceSettings serviceSettings)
	{
		mServiceSettings = serviceSettings;

		if (mServiceSettings != null)
			mMagensaPaymentService.setServiceURL(mServiceSettings.getServiceURL());
	}
	
	/**
	 * Prepares three requests from the merchant's ID and password, validation, receipt text and
	 * logo, then runs them in that order on one worker thread. Receipt and logo are fetched only
	 * when validation says the merchant is valid. Without service settings the method returns with
	 * no callback at all.
	 */
	public void validateMerchant(MerchantInfo merchantInfo)
	{
		if (mServiceSettings != null)
		{
			mMerchantInfo = merchantInfo;
			
			mValidateMerchantInputData = new MagensaPaymentService.ValidateMerchantInputData();
			
			mValidateMerchantInputData.InitializeData();
			mValidateMerchantInputData.mMerchantID2Validate  = merchantInfo.getMerchantSettings().getID();
			mValidateMerchantInputData.mMerchantPWD2Validate = merchantInfo.getMerchantSettings().getPassword();

			mValidateMerchantOutputData = new MagensaPaymentService.ValidateMerchantOutputData();
			
			mValidateMerchantOutputData.InitializeData();

			//======================================================
			// Get Merchant Receipt Data
			//======================================================
			
			mGetReceiptInputData = new MagensaPaymentService.GetReceiptInputData();
			
			mGetReceiptInputData.InitializeData();
			mGetReceiptInputData.mMerchantID = merchantInfo.getMerchantSettings().getID();
			mGetReceiptInputData.mMerchantPWD = merchantInfo.getMerchantSettings().getPassword();
			
			mGetReceiptOutputData = new MagensaPaymentService.GetReceiptOutputData();
			
			mGetReceiptOutputData.InitializeData();
			
			//======================================================
			// Get Merchant Logo
			//======================================================
			
			mGetImageInputData = new MagensaPaymentService.GetImageInputData();
			
			mGetImageInputData.InitializeData();
			mGetImageInputData.mMerchantID = merchantInfo.getMerchantSettings().getID();
			mGetImageInputData.mMerchantPWD = merchantInfo.getMerchantSettings().getPassword();

			mGetImageOutputData = new MagensaPaymentService.GetImageOutputData();
			
			mGetImageOutputData.InitializeData();

			//======================================================

			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					//======================================================
					// Validate Merchant
					//======================================================
					
					String resultString = mMagensaPaymentService.ValidateMerchant(mServiceSettings.getHostID(),
							                                                      mServiceSettings.getHostPassword(),
							                                                      mValidateMerchantInputData,
							                                                      mValidateMerchantOutputData);
					// Stays false on any error result, so a failed validation call reports the
					// merchant as invalid.
					boolean valid = false;

					if (!ResultError(resultString))
					{
						// Any reply containing "true" in any case counts, e.g. "True" or "TRUE"
						// make the merchant valid.
						valid = mValidateMerchantOutputData.mValidMerchant.toLowerCase().contains("true");
						
						if (valid)
						{
							//======================================================
							// Get Merchant Receipt Data
							//======================================================
							
							resultString = mMagensaPaymentService.GetReceipt(mServiceSettings.getHostID(),
                                                                             mServiceSettings.getHostPassword(),
                                                                             mGetReceiptInputData,
                                                                             mGetReceiptOutputData);
							
							// VALID is set only when the receipt call also succeeds; otherwise the
							// reported status is whatever the output data already held, even
							// though the merchant is marked valid.
							if (! ResultError(resultString))
							{
								mValidateMerchantOutputData.mMerchantInfoStatus = MerchantInfoStatus.VALID;

								// Header and footer arrive as HTML and are reduced to plain text
								// with Html.fromHtml before being stored on the merchant.
								String merchantHeader = Html.fromHtml(mGetReceiptOutputData.mHeaderData).toString();
								
								mMerchantInfo.setMerchantHeader(merchantHeader);
								
								String merchantFooter = Html.fromHtml(mGetReceiptOutputData.mFooterData).toString();
								
								mMerchantInfo.setMerchantFooter(merchantFooter);
							}
						
							//======================================================
							// Get Merchant Logo
							//======================================================
							
							Bitmap logo = mBitmap;
							
							// logo already holds the default bitmap; this call can only replace it
							// with a server image that decodes.
							resultString = mMagensaPaymentService.GetImage(mServiceSettings.getHostID(),
                                                                           mServiceSettings.getHostPassword(),
                                                                           mGetImageInputData,
                                                                           mGetImageOutputData);
							
							if (!ResultError(resultString))
							{
								String data = mGetImageOutputData.mImageData;
								
								try
								{
									if ((data != null) && (data.length() > 0))
									{
										// Malformed Base64 throws IllegalArgumentException, which
										// is caught below and keeps the default logo. If the bytes
										// decode but are not an image, decodeByteArray returns
										// null and the default logo is kept.
										byte[] imageData = Base64.decode(data, Base64.DEFAULT);
									
										Bitmap decoded = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
										if (decoded != null)
											logo = decoded;
									}
								}
								catch (Exception ex)
								{
								}
							}
							
							// A null logo, meaning no default and no usable image, leaves the
							// merchant's existing logo untouched.
							if (logo != null)
								mMerchantInfo.setMerchantLogo(logo);
						}
					}

					// resultString now holds the last call made: the validation reply when the
					// merchant is invalid, otherwise the logo reply, so only an unreachable host
					// on that last call sets ERROR_HOST_NOT_REACHABLE.
					if (HostError(resultString))
						mValidateMerchantOutputData.mMerchantInfoStatus = MerchantInfoStatus.ERROR_HOST_NOT_REACHABLE;

					// Validity is stored before the callback so the adapter sees the final flag,
					// header, footer and logo together.
					mMerchantInfo.setIsValid(valid);
					
					if (mPaymentProcessorAdapter != null)
						mPaymentProcessorAdapter.onMerchantValidation(mMerchantInfo, mValidateMerchantOutputData.mMerchantInfoStatus);
				}
			};

			thread.start();
		}
	}

	/**
	 * Routes authentication by payment method: swipe and barcode go to the PCode request, manual
	 * and QWICK_CODES are accepted locally. Any other method, and a null payment info, produce no
	 * callback.
	 */
	public void authenticatePaymentInfo(PaymentInfo paymentInfo)
	{
		if (paymentInfo != null)
		{
			switch(paymentInfo.PaymentMethod)
			{
				case MSR:
					authenticateCardPaymentInfo(paymentInfo);
					break;
				case MANUAL:
					authenticateManualPaymentInfo(paymentInfo);
					break;
				case BARCODE:
					authenticateCardPaymentInfo(paymentInfo);
					break;
				case QWICK_CODES:
					authenticateQwickCodesPaymentInfo(paymentInfo);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Sends the encrypted tracks, vendor-specific data and device data to the service to obtain a
	 * PCode, which processCardPayment later sends with the sale. Reports AUTHENTICATING at once on
	 * the calling thread and the outcome later from the worker.
	 */
	public void authenticateCardPaymentInfo(PaymentInfo paymentInfo)
	{
		if (mPaymentProcessorAdapter != null)
			mPaymentProcessorAdapter.onAuthenticationStatus(PaymentProcessingStatus.AUTHENTICATING, null);

		mPaymentInfo = paymentInfo;

		mGetPCodeInputData = new MagensaPaymentService.GetPCodeInputData();
		
		mGetPCodeInputData.InitializeData();

		mGetPCodeInputData.mMerchantID        = mMerchantInfo.getMerchantSettings().getID();
		mGetPCodeInputData.mMerchantPWD       = mMerchantInfo.getMerchantSettings().getPassword();
		
		mGetPCodeInputData.mEncTrack1         = paymentInfo.EncryptedData1;
		mGetPCodeInputData.mEncTrack2         = paymentInfo.EncryptedData2;
		mGetPCodeInputData.mEncTrack3         = paymentInfo.EncryptedData3;
	
		mGetPCodeInputData.mEncMagnePrint     = paymentInfo.VendorSpecificData1;
		mGetPCodeInputData.mMagnePrintStatus  = paymentInfo.VendorSpecificData2;

		mGetPCodeInputData.mDSN               = paymentInfo.DeviceData1;
		mGetPCodeInputData.mKSN               = paymentInfo.DeviceData2;
		
		mGetPCodeInputData.mPCExpDays         = "1"; // Day(s) until the PCode will expire

		mGetPCodeOutputData = new MagensaPaymentService.GetPCodeOutputData();
		
		mGetPCodeOutputData.InitializeData();

		// The worker makes the blocking service call and reports from its own thread, so the
		// adapter's outcome callback arrives off the calling thread.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				boolean authenticated = false;
				PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.AUTHENTICATION_FAILURE;
				
				String resultString = mMagensaPaymentService.GetPCode(mServiceSettings.getHostID(),
																      mServiceSettings.getHostPassword(),
																      mGetPCodeInputData,
																      mGetPCodeOutputData);
				// A fresh results object replaces any earlier one on every reply, so on an error
				// result the adapter receives an empty object.
				mPaymentProcessingResults = new PaymentProcessingResults();

				if (!ResultError(resultString))
				{
					mPaymentProcessingResults.setStatusCode(mGetPCodeOutputData.mStatusCode);
					mPaymentProcessingResults.setStatusMsg(mGetPCodeOutputData.mStatusMsg);

					String statusCode = mPaymentProcessingResults.getStatusCode();
					
					try
					{
						// Only the exact string "1000" authenticates; a null status code throws
						// inside the try, is caught, and leaves AUTHENTICATION_FAILURE with
						// Authenticated false.
						if (statusCode.equals("1000"))
						{
							authenticated = true;

							paymentProcessingStatus = PaymentProcessingStatus.AUTHENTICATION_SUCCESS;

							// The PCode stored here is what processCardPayment copies into its
							// request.
							mPaymentProcessingResults.setPCode(mGetPCodeOutputData.mPCode);
	
							mPaymentProcessingResults.setScore(mGetPCodeOutputData.mScore);

							mPaymentProcessingResults.setInfoDays(mGetPCodeOutputData.mMagnePrintDays);
							mPaymentProcessingResults.setInfoCount(mGetPCodeOutputData.mMagnePrintCount);
							mPaymentProcessingResults.setInfoRegistration(mGetPCodeOutputData.mMagnePrintRegBy);

							mPaymentProcessingResults.setInfoID(mGetPCodeOutputData.mMagensaID);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// Only an unreachable host changes the status; any other error result stays
					// AUTHENTICATION_FAILURE.
					if (HostError(resultString))
						paymentProcessingStatus = PaymentProcessingStatus.NETWORK_FAILURE;
				};

				// Written to whichever PaymentInfo the latest authenticate call stored in the
				// field.
				mPaymentInfo.Authenticated = authenticated;
		        
		        if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onAuthenticationStatus(paymentProcessingStatus, mPaymentProcessingResults);
			}
		};

		thread.start();
	}

	/**
	 * Accepts the payment without a service call: marks it authenticated and keeps
	 * VendorSpecificData2 as the PCode, so a later processCardPayment sends that value. Both
	 * callbacks run synchronously on the calling thread.
	 */
	public void authenticateQwickCodesPaymentInfo(PaymentInfo paymentInfo)
	{
		if (mPaymentProcessorAdapter != null)
			mPaymentProcessorAdapter.onAuthenticationStatus(PaymentProcessingStatus.AUTHENTICATING, null);

		mPaymentInfo = paymentInfo;
		
		mPaymentInfo.Authenticated = true;
		
		mPaymentProcessingResults = new PaymentProcessingResults();
		
		mPaymentProcessingResults.setPCode(paymentInfo.VendorSpecificData2);

		if (mPaymentProcessorAdapter != null)
		{ 
			PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.AUTHENTICATION_SUCCESS;

			mPaymentProcessorAdapter.onAuthenticationStatus(paymentProcessingStatus, mPaymentProcessingResults);
        }
	}
	
	/**
	 * Accepts manual entry without a service call and leaves a new empty results object, which
	 * processManualEntryPayment later reads its auth code from and writes its reply into.
	 */
	public void authenticateManualPaymentInfo(PaymentInfo paymentInfo)
	{
		if (mPaymentProcessorAdapter != null)
			mPaymentProcessorAdapter.onAuthenticationStatus(PaymentProcessingStatus.AUTHENTICATING, null);

		mPaymentInfo = paymentInfo;
		
		mPaymentInfo.Authenticated = true;
		
		mPaymentProcessingResults = new PaymentProcessingResults();

		if (mPaymentProcessorAdapter != null)
		{ 
			PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.AUTHENTICATION_SUCCESS;

			mPaymentProcessorAdapter.onAuthenticationStatus(paymentProcessingStatus, mPaymentProcessingResults);
        }
	}

	/**
	 * Dispatches by payment method: swipe, barcode and QWICK_CODES use the PCode sale, chip and
	 * contactless the EMV data request, manual and cash their own paths. An unlisted method or a
	 * null payment info produces no callback.
	 */
	public void processPayment(final Transaction transaction)
	{
		PaymentInfo paymentInfo = transaction.getPaymentInfo();
		
		if (paymentInfo != null)
		{
			switch(paymentInfo.PaymentMethod)
			{
				case MSR:
					processCardPayment(transaction);
					break;
				case CHIP:
					processEMVPayment(transaction);
					break;
				case CONTACTLESS:
					processEMVPayment(transaction);
					break;
				case MANUAL:
					processManualEntryPayment(transaction);
					break;
				case CASH:
					processCashPayment(transaction);
					break;
				case BARCODE:
					processCardPayment(transaction);
					break;
				case QWICK_CODES:
					processCardPayment(transaction);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Prefers the Bluetooth adapter name; on a device without Bluetooth getDefaultAdapter returns
	 * null, the exception is swallowed, and Build.MODEL is used, as it is for a null or empty
	 * name.
	 */
	protected String getTerminalName()
	{
		String deviceName = "";
		
		try
		{
			deviceName = BluetoothAdapter.getDefaultAdapter().getName();
		}
		catch (Exception ex)
		{
		}

		if (deviceName == null || deviceName.isEmpty())
			deviceName = Build.MODEL;
		
		return deviceName;
	}

	/**
	 * Builds the PCode-based sale request from the transaction and the shared results, then sends
	 * it on a worker thread. Needs validateMerchant to have set the merchant, and an earlier
	 * authenticate call to supply the PCode.
	 */
	protected void processCardPayment(Transaction transaction)
	{
		if (mPaymentProcessorAdapter != null)
			mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_PAYMENT, null);
		
		PaymentInfo   paymentInfo   = transaction.getPaymentInfo();
		ContactInfo   contactInfo   = transaction.getContactInfo();
		TransactionInfo transactionInfo = transaction.getTransactionInfo();
		
		double totalAmount = transaction.getTotalAmount();
		double amount      = transaction.getAmount();
		double amountTax   = transaction.getAmountTax();
		double amountTip   = transaction.getAmountTip();
		
		double  taxPct     = transaction.getTaxPct();
		double  tipPct     = transaction.getTipPct();
		
		mProcessPCInputData = new MagensaPaymentService.ProcessPCInputData();
		
		mProcessPCInputData.InitializeData();
		
		mProcessPCInputData.mMerchantID = mMerchantInfo.getMerchantSettings().getID();
		mProcessPCInputData.mMerchantPWD = mMerchantInfo.getMerchantSettings().getPassword();
		mProcessPCInputData.mTransactionType = TRANSACTION_TYPE_SALE;

		// PCode and auth code come from the shared results of the earlier authentication; with no
		// results object both stay at their initialized values.
		if (mPaymentProcessingResults != null)
			mProcessPCInputData.mPCode = mPaymentProcessingResults.getPCode();
		
		mProcessPCInputData.mCVV = paymentInfo.CVV;

		mProcessPCInputData.mCHZipcode = paymentInfo.BillingZip;

		// Only the last four digits of the account number are sent, e.g. "4111111111111111" gives
		// "1111"; a shorter number leaves mLast4PAN at its initialized value.
		String last4Digits = "";
		String pan = paymentInfo.AccountNumber;
		if (pan.length() >= 4)
		{
			last4Digits = pan.substring(pan.length() - 4);
			
			mProcessPCInputData.mLast4PAN = last4Digits;
		}
			
		if (mPaymentProcessingResults != null)
			mProcessPCInputData.mAuthCode = mPaymentProcessingResults.getAuthCode();

		mProcessPCInputData.mPurchaseOrder  = transactionInfo.PurchaseOrder;
		mProcessPCInputData.mInvoiceNumber  = transactionInfo.InvoiceNumber;
		
		mProcessPCInputData.mPhone          = contactInfo.Phone;
		
		// SubTotal carries getAmount and Amount carries getTotalAmount, both at two decimals, e.g.
		// 20 and 23.4 become "20.00" and "23.40".
		mProcessPCInputData.mSubTotal       = getAmountString(amount);		
		mProcessPCInputData.mAmount         = getAmountString(totalAmount);

		mProcessPCInputData.mTaxAmount      = getAmountString(amountTax);
		mProcessPCInputData.mTipAmount      = getAmountString(amountTip);

		mProcessPCInputData.mTaxPct         = getTaxPercentString(taxPct);
		mProcessPCInputData.mTipPct         = getTipPercentString(tipPct);
	
		mProcessPCInputData.mFirstName      = contactInfo.FirstName;
		mProcessPCInputData.mLastName       = contactInfo.LastName;
	
		mProcessPCInputData.mEmail          = contactInfo.Email;
	
		mProcessPCInputData.mCustAddress1   = contactInfo.Address1;
		mProcessPCInputData.mCustAddress2   = contactInfo.Address2;
	
		mProcessPCInputData.mCustCity       = contactInfo.City;
		mProcessPCInputData.mCustState      = contactInfo.State;
		mProcessPCInputData.mCustZip        = contactInfo.Zip;

		mProcessPCInputData.mComments       = transactionInfo.Notes;
		
		mProcessPCInputData.mTerminalName   = getTerminalName();
		mProcessPCInputData.mDeviceSN       = paymentInfo.DeviceData1;

		mProcessPCOutputData = new MagensaPaymentService.ProcessPCOutputData();
		
		mProcessPCOutputData.InitializeData();

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				boolean approved = false;
				PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.PAYMENT_FAILURE;
				String resultString = mMagensaPaymentService.ProcessPCode(mServiceSettings.getHostID(),
                                                                          mServiceSettings.getHostPassword(),
                                                                          mProcessPCInputData,
                                                                          mProcessPCOutputData);
				// The reply is read into results only when a results object already exists; with
				// none, the worker reports PAYMENT_FAILURE, or NETWORK_FAILURE for an unreachable
				// host, with null results.
				if (!ResultError(resultString) && mPaymentProcessingResults != null)
				{
					mPaymentProcessingResults.setStatusCode(mProcessPCOutputData.mStatusCode);
					mPaymentProcessingResults.setStatusMsg(mProcessPCOutputData.mStatusMsg);

					mPaymentProcessingResults.setTransactionStatus(mProcessPCOutputData.mTransactionStatus);
					mPaymentProcessingResults.setTransactionMsg(mProcessPCOutputData.mTransactionMsg);

					try
					{
						// Two levels decide the outcome: status code 1000 sets PAYMENT_SUCCESS,
						// and transaction status 0 then sets approved. For example status "1000"
						// with transaction status "5" reports PAYMENT_SUCCESS with approved false;
						// a non-numeric status code throws, is caught, and keeps PAYMENT_FAILURE.
						int statusCode = Integer.valueOf(mPaymentProcessingResults.getStatusCode());

						if (statusCode == 1000)
						{
							paymentProcessingStatus = PaymentProcessingStatus.PAYMENT_SUCCESS;

							String transactionStatusString = mPaymentProcessingResults.getTransactionStatus();
							
							if (transactionStatusString != null && !transactionStatusString.isEmpty())
							{
								int transactionStatus = Integer.valueOf(transactionStatusString);
								
								if (transactionStatus == 0)
								{
									approved = true;
									
									// Auth code, transaction ID and last four digits are copied
									// only for an approved sale, so a declined result keeps
									// whatever values these held before.
									mPaymentProcessingResults.setAuthCode(mProcessPCOutputData.mAuthCode);
									mPaymentProcessingResults.setTransactionID(mProcessPCOutputData.mTransactionID);

									mPaymentProcessingResults.setLast4PAN(mProcessPCOutputData.mLast4PAN);

									mPaymentProcessingResults.setInfoDays(mProcessPCOutputData.mMagnePrintAge);
									mPaymentProcessingResults.setInfoCount(mProcessPCOutputData.mMagnePrintCount);
									mPaymentProcessingResults.setInfoRegistration(mProcessPCOutputData.mMagnePrintRegBy);
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					if (HostError(resultString))
						paymentProcessingStatus = PaymentProcessingStatus.NETWORK_FAILURE;
				};

				// approved is written even for failures, so a reused results object never keeps an
				// earlier approval.
				if (mPaymentProcessingResults != null)
					mPaymentProcessingResults.setApproved(approved);
		        
		        if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onProcessingStatus(paymentProcessingStatus, mPaymentProcessingResults);
			}
		};

		thread.start();
	}

	/**
	 * Sends the encrypted card block through the EMVSRED request; its outcome rests on the
	 * transaction status and the approval flag, with no separate status code.
	 */
	protected void processICCardPayment(Transaction transaction)
	{
		if (mPaymentProcessorAdapter != null)
			mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_PAYMENT, null);
		
		PaymentInfo   paymentInfo   = transaction.getPaymentInfo();
		ContactInfo   contactInfo   = transaction.getContactInfo();
		TransactionInfo transactionInfo = transaction.getTransactionInfo();
		
		double totalAmount = transaction.getTotalAmount();
		double amount      = transaction.getAmount();
		double amountTax   = transaction.getAmountTax();
		double amountTip   = transaction.getAmountTip();
		
		double  taxPct     = transaction.getTaxPct();
		double  tipPct     = transaction.getTipPct();
		
		String ksn         = paymentInfo.DeviceData3;
		String encData     = paymentInfo.EncryptedData3;
		String encDataType = paymentInfo.EncryptedDataType3;
        String encDataPadding = paymentInfo.EncryptedDataPadding3;
		String name        = paymentInfo.AccountHolderName;
		
		mProcessEMVSREDInputData = new MagensaPaymentService.ProcessEMVSREDInputData();
		
		mProcessEMVSREDInputData.InitializeData();
		
		mProcessEMVSREDInputData.mTransactionID = "12345";
		mProcessEMVSREDInputData.mKSN           = ksn;
		mProcessEMVSREDInputData.mName          = name;

		mProcessEMVSREDInputData.mEncryptedData        = encData;
		mProcessEMVSREDInputData.mEncryptedDataType    = encDataType;
		mProcessEMVSREDInputData.mEncryptedDataPadding = encDataPadding;

		mProcessEMVSREDInputData.mAmount     = getAmountString(totalAmount);
		// The merchant ID is sent both as customer code and as merchant ID.
		mProcessEMVSREDInputData.mCustomerCode = mMerchantInfo.getMerchantSettings().getID();
		mProcessEMVSREDInputData.mMerchantID = mMerchantInfo.getMerchantSettings().getID();
		mProcessEMVSREDInputData.mMerchantPWD = mMerchantInfo.getMerchantSettings().getPassword();
		mProcessEMVSREDInputData.mTerminalName = getTerminalName();
		mProcessEMVSREDInputData.mTaxAmount    = getAmountString(amountTax); 
	
		mProcessEMVSREDInputData.mSubTotal        = getAmountString(amount);

		mProcessEMVSREDInputData.mTaxPct     = getTaxPercentString(taxPct);
		mProcessEMVSREDInputData.mTipAmt     = getAmountString(amountTip);
		mProcessEMVSREDInputData.mTipPct     = getTipPercentString(tipPct);

		mProcessEMVSREDInputData.mPhone       = contactInfo.Phone;
		mProcessEMVSREDInputData.mFirstName   = contactInfo.FirstName;
		mProcessEMVSREDInputData.mLastName    = contactInfo.LastName;
		mProcessEMVSREDInputData.mEmail       = contactInfo.Email;
		mProcessEMVSREDInputData.mCustAddress1 = contactInfo.Address1;
		mProcessEMVSREDInputData.mCustAddress2 = contactInfo.Address2;
		mProcessEMVSREDInputData.mCustCity     = contactInfo.City;
		mProcessEMVSREDInputData.mCustState    = contactInfo.State;
		mProcessEMVSREDInputData.mCustZip      = contactInfo.Zip;

		mProcessEMVSREDInputData.mPurchaseOrder = transactionInfo.PurchaseOrder;
		mProcessEMVSREDInputData.mInvoiceNumber = transactionInfo.InvoiceNumber;
		
		mProcessEMVSREDOutputData = new MagensaPaymentService.ProcessEMVSREDOutputData();
		
		mProcessEMVSREDOutputData.InitializeData();

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				boolean approved = false;
				PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.PAYMENT_FAILURE;
				String resultString = mMagensaPaymentService.ProcessEMVSRED(mServiceSettings.getHostID(),
                                                                            mServiceSettings.getHostPassword(),
                                                                            mProcessEMVSREDInputData,
                                                                            mProcessEMVSREDOutputData);
				if (!ResultError(resultString))
				{
					// A new results object replaces the shared one, so nothing from authentication
					// is carried into these results.
					mPaymentProcessingResults = new PaymentProcessingResults();

					mPaymentProcessingResults.setTransactionStatus(mProcessEMVSREDOutputData.mTransactionStatus);
					mPaymentProcessingResults.setTransactionMsg(mProcessEMVSREDOutputData.mTransactionMsg);

					// The transaction status and message also fill the status code and message, so
					// getStatusCode returns the transaction status on this path.
					mPaymentProcessingResults.setStatusCode(mProcessEMVSREDOutputData.mTransactionStatus);
					mPaymentProcessingResults.setStatusMsg(mProcessEMVSREDOutputData.mTransactionMsg);
					
					try
					{
						// Transaction status 0 gives PAYMENT_SUCCESS; approval also needs
						// mIsTransactionApproved to equal "true" in any case, e.g. status "0" with
						// "false" reports success but not approved.
						int statusCode = Integer.valueOf(mPaymentProcessingResults.getTransactionStatus());
	
						if (statusCode == 0)
						{
							paymentProcessingStatus = PaymentProcessingStatus.PAYMENT_SUCCESS;

							if (mProcessEMVSREDOutputData.mIsTransactionApproved.equalsIgnoreCase("true"))
							{
								approved = true;
								
								mPaymentProcessingResults.setAuthCode(mProcessEMVSREDOutputData.mAuthCode);
								mPaymentProcessingResults.setTransactionID(mProcessEMVSREDOutputData.mTransactionID);
								
								approved = true;
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// A result starting with "s:" carries a service fault whose code and text fill
					// a new results object; any other error keeps the previous shared results, and
					// those are what get reported.
					if (resultString.startsWith("s:"))
					{
						//==================================
						//     Error returned by service
					    //==================================
						
						mPaymentProcessingResults = new PaymentProcessingResults();
						
						mPaymentProcessingResults.setStatusCode(mProcessEMVSREDOutputData.mTransactionFaultCode);
						mPaymentProcessingResults.setStatusMsg(mProcessEMVSREDOutputData.mTransactionFaultString);
					}
					else
					{
						if (HostError(resultString))
							paymentProcessingStatus = PaymentProcessingStatus.NETWORK_FAILURE;
					}
				};

				if (mPaymentProcessingResults != null)
					mPaymentProcessingResults.setApproved(approved);
		        
		        if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onProcessingStatus(paymentProcessingStatus, mPaymentProcessingResults);
			}
		};

		thread.start();
	}
	
	/**
	 * Builds the DATA request for chip and contactless payments from the encrypted card block, the
	 * device serial and KSN, and the EMV data.
	 */
	protected void processEMVPayment(Transaction transaction)
	{
		if (mPaymentProcessorAdapter != null)
			mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_PAYMENT, null);
 		
		PaymentInfo   paymentInfo      = transaction.getPaymentInfo();
		ContactInfo   contactInfo      = transaction.getContactInfo();
		TransactionInfo transactionInfo= transaction.getTransactionInfo();
	
		double totalAmount = transaction.getTotalAmount();
		double amount      = transaction.getAmount();
		double amountTax   = transaction.getAmountTax();
		double amountTip   = transaction.getAmountTip();
		
		double  taxPct     = transaction.getTaxPct();
		double  tipPct     = transaction.getTipPct();

		String deviceSN    = paymentInfo.DeviceData1;
		String ksn         = paymentInfo.DeviceData3;
		String encData     = paymentInfo.EncryptedData3;
		String encDataType = paymentInfo.EncryptedDataType3;
        String encDataPadding = paymentInfo.EncryptedDataPadding3;
		String name        = paymentInfo.AccountHolderName;
		
		mProcessDATAInputData = new MagensaPaymentService.ProcessDATAInputData();
	
		mProcessDATAInputData.InitializeData();
		
		mProcessDATAInputData.mTransactionID  = "12345";
		mProcessDATAInputData.mTransactionType = TRANSACTION_TYPE_SALE;

		mProcessDATAInputData.mDeviceSN = deviceSN;
		mProcessDATAInputData.mKSN      = ksn;
		mProcessDATAInputData.mName     = name;

		mProcessDATAInputData.mEncryptedData        = encData;
		mProcessDATAInputData.mEncryptedDataType    = encDataType;
		mProcessDATAInputData.mEncryptedDataPadding = encDataPadding;

		// The raw EMV bytes are sent as a hex string produced by TLVParser.getHexString.
		mProcessDATAInputData.mARQC            = TLVParser.getHexString(paymentInfo.getEMVData());
		// Magnetic-stripe mode is on for an MSR-mode read and for a fallback read, while swipe
		// fallback is on only for fallback; e.g. an MSR-mode read without fallback sends true and
		// false.
		mProcessDATAInputData.mMagStripeMode   = paymentInfo.isMSRMode() || paymentInfo.isFallback();
		mProcessDATAInputData.mSwipeFallback   = paymentInfo.isFallback();

		mProcessDATAInputData.mAmount        = getAmountString(totalAmount);
		mProcessDATAInputData.mCustomerCode  = mMerchantInfo.getMerchantSettings().getID();
		mProcessDATAInputData.mMerchantID    = mMerchantInfo.getMerchantSettings().getID();
		mProcessDATAInputData.mMerchantPWD   = mMerchantInfo.getMerchantSettings().getPassword();

		mProcessDATAInputData.mTerminalName  = getTerminalName();

		mProcessDATAInputData.mTaxAmount     = getAmountString(amountTax); 

		mProcessDATAInputData.mSubTotal      = getAmountString(amount);
		mProcessDATAInputData.mTaxPct        = getTaxPercentString(taxPct);
		
		mProcessDATAInputData.mTipAmt        = getAmountString(amountTip);
		mProcessDATAInputData.mTipPct        = getTipPercentString(tipPct);

		mProcessDATAInputData.mPhone         = contactInfo.Phone;
		mProcessDATAInputData.mFirstName     = contactInfo.FirstName;
		mProcessDATAInputData.mLastName      = contactInfo.LastName;
		mProcessDATAInputData.mEmail         = contactInfo.Email;
		mProcessDATAInputData.mCustAddress1  = contactInfo.Address1;
		mProcessDATAInputData.mCustAddress2  = contactInfo.Address2;
		mProcessDATAInputData.mCustCity      = contactInfo.City;
		mProcessDATAInputData.mCustState     = contactInfo.State;
		mProcessDATAInputData.mCustZip       = contactInfo.Zip;

		mProcessDATAInputData.mPurchaseOrder = transactionInfo.PurchaseOrder;
		mProcessDATAInputData.mInvoiceNumber = transactionInfo.InvoiceNumber;
		mProcessDATAInputData.mComments      = transactionInfo.Notes;

		mProcessDATAOutputData = new MagensaPaymentService.ProcessDATAOutputData();
		
		mProcessDATAOutputData.InitializeData();

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				boolean approved = false;
				PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.PAYMENT_FAILURE;
				String resultString = mMagensaPaymentService.ProcessDATA10(mServiceSettings.getHostID(),
                                                                           mServiceSettings.getHostPassword(),
                                                                           mProcessDATAInputData,
                                                                           mProcessDATAOutputData);
				if (!ResultError(resultString))
				{
					// Replaced with a fresh object on each usable reply, as on the EMVSRED path,
					// then graded as in processCardPayment: status code 1000 for success,
					// transaction status 0 for approval.
					mPaymentProcessingResults = new PaymentProcessingResults();
					
					mPaymentProcessingResults.setStatusCode(mProcessDATAOutputData.mStatusCode);
					mPaymentProcessingResults.setStatusMsg(mProcessDATAOutputData.mStatusMsg);

					mPaymentProcessingResults.setTransactionStatus(mProcessDATAOutputData.mTransactionStatus);
					mPaymentProcessingResults.setTransactionMsg(mProcessDATAOutputData.mTransactionMsg);

					try
					{
						int statusCode = Integer.valueOf(mPaymentProcessingResults.getStatusCode());
	
						if (statusCode == 1000)
						{
							paymentProcessingStatus = PaymentProcessingStatus.PAYMENT_SUCCESS;

							String transactionStatusString = mProcessDATAOutputData.mTransactionStatus;
							
							if (transactionStatusString != null && !transactionStatusString.isEmpty())
							{
								int transactionStatus = Integer.valueOf(transactionStatusString);
								
								if (transactionStatus == 0)
								{
									approved = true;

									mPaymentProcessingResults.setAuthCode(mProcessDATAOutputData.mAuthCode);
									mPaymentProcessingResults.setTransactionID(mProcessDATAOutputData.mTransactionID);
									// Last four digits and masked data come from the service reply
									// on this path, not from the device data.
									mPaymentProcessingResults.setLast4PAN(mProcessDATAOutputData.mPANLast4);
	
									mPaymentProcessingResults.setMaskedDataOutput(mProcessDATAOutputData.mMaskedDataOutput);
	
									approved = true;						
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// Service faults are recognised by the "s:" prefix here; any other error
					// string leaves the shared results as they were.
					if (resultString.startsWith("s:"))
					{
						//==================================
						//     Error returned by service
					    //==================================
						
						mPaymentProcessingResults = new PaymentProcessingResults();
						
						mPaymentProcessingResults.setStatusCode(mProcessDATAOutputData.mTransactionFaultCode);
						mPaymentProcessingResults.setStatusMsg(mProcessDATAOutputData.mTransactionFaultString);
					}
					else
					{
						if (HostError(resultString))
							paymentProcessingStatus = PaymentProcessingStatus.NETWORK_FAILURE;
					}
				};

				if (mPaymentProcessingResults != null)
					mPaymentProcessingResults.setApproved(approved);
		        
		        if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onProcessingStatus(paymentProcessingStatus, mPaymentProcessingResults);
			}
		};

		thread.start();
	}
	
	/**
	 * Builds the manual-entry sale request from the encrypted entry block, any track and
	 * vendor-specific data, the expiry and cardholder details. Expects mPaymentProcessingResults
	 * to be non-null beforehand, as authenticateManualPaymentInfo leaves it, since both this
	 * method and its worker read it.
	 */
	protected void processManualEntryPayment(Transaction transaction)
	{
		if (mPaymentProcessorAdapter != null)
			mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_PAYMENT, null);
		
		PaymentInfo   paymentInfo   = transaction.getPaymentInfo();
		ContactInfo   contactInfo   = transaction.getContactInfo();
		TransactionInfo transactionInfo = transaction.getTransactionInfo();
		
		double totalAmount = transaction.getTotalAmount();
		double amount      = transaction.getAmount();
		double amountTax   = transaction.getAmountTax();
		double amountTip   = transaction.getAmountTip();
		
		double  taxPct     = transaction.getTaxPct();
		double  tipPct     = transaction.getTipPct();

		mProcessMEInputData = new MagensaPaymentService.ProcessMEInputData();
		
		mProcessMEInputData.InitializeData();

		mProcessMEInputData.mTransactionType  = TRANSACTION_TYPE_SALE;
		mProcessMEInputData.mMerchantID       = mMerchantInfo.getMerchantSettings().getID();
		mProcessMEInputData.mMerchantPWD      = mMerchantInfo.getMerchantSettings().getPassword();

		// EncryptedDataPadding is passed as the count of padded bytes.
		mProcessMEInputData.mEncData              = paymentInfo.EncryptedData;
		mProcessMEInputData.mNumberOfPaddedBytes  = paymentInfo.EncryptedDataPadding;

		mProcessMEInputData.mCardExpDt         = paymentInfo.MMYY;
		mProcessMEInputData.mEncTrack1         = paymentInfo.EncryptedData1;
		mProcessMEInputData.mEncTrack2         = paymentInfo.EncryptedData2;
		mProcessMEInputData.mEncTrack3         = paymentInfo.EncryptedData3;
		mProcessMEInputData.mEncMagnePrint     = paymentInfo.VendorSpecificData1;

		// The KSN comes from DeviceData2 here, as in the PCode request, while both chip paths use
		// DeviceData3.
		mProcessMEInputData.mKSN               = paymentInfo.DeviceData2;
	
		mProcessMEInputData.mAmount            = getAmountString(totalAmount);
		mProcessMEInputData.mTaxAmount         = getAmountString(amountTax); 
	
		mProcessMEInputData.mCHName            = paymentInfo.AccountHolderName;
		mProcessMEInputData.mPurchaseOrder     = transactionInfo.PurchaseOrder;
		mProcessMEInputData.mInvoiceNumber     = transactionInfo.InvoiceNumber;
		mProcessMEInputData.mCHZipcode         = paymentInfo.BillingZip;
		// For a manual entry this reads the empty results object that authentication created.
		mProcessMEInputData.mAuthCode          = mPaymentProcessingResults.getAuthCode();
		mProcessMEInputData.mEmail             = contactInfo.Email;
		mProcessMEInputData.mPhone             = contactInfo.Phone;
		mProcessMEInputData.mSubTotal          = getAmountString(amount);
		mProcessMEInputData.mTaxPct            = getTaxPercentString(taxPct);
		mProcessMEInputData.mTipAmount         = getAmountString(amountTip);
		mProcessMEInputData.mTipPct            = getTipPercentString(tipPct);
		mProcessMEInputData.mFirstName         = contactInfo.FirstName;
		mProcessMEInputData.mLastName          = contactInfo.LastName;
		mProcessMEInputData.mCustAddress1      = contactInfo.Address1;
		mProcessMEInputData.mCustAddress2      = contactInfo.Address2;
		mProcessMEInputData.mCustCity          = contactInfo.City;
		mProcessMEInputData.mCustState         = contactInfo.State;
		mProcessMEInputData.mCustZip = contactInfo.Zip;
		
		mProcessMEInputData.mComments = transactionInfo.Notes;
		
		mProcessMEInputData.mTerminalName = getTerminalName();
		mProcessMEInputData.mDeviceSN = paymentInfo.DeviceData1;
		
		mProcessMEOutputData = new MagensaPaymentService.ProcessMEOutputData();
		
		mProcessMEOutputData.InitializeData();

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				boolean approved = false;
				PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.PAYMENT_FAILURE;
				String resultString = mMagensaPaymentService.ProcessME(mServiceSettings.getHostID(),
																      mServiceSettings.getHostPassword(),
                                                                      mProcessMEInputData,
                                                                      mProcessMEOutputData);
				if (!ResultError(resultString))
				{
					mPaymentProcessingResults.setStatusCode(mProcessMEOutputData.mStatusCode);
					mPaymentProcessingResults.setStatusMsg(mProcessMEOutputData.mStatusMsg);

					mPaymentProcessingResults.setTransactionStatus(mProcessMEOutputData.mTransactionStatus);
					mPaymentProcessingResults.setTransactionMsg(mProcessMEOutputData.mTransactionMsg);

					try
					{
						int statusCode = Integer.valueOf(mPaymentProcessingResults.getStatusCode());
	
						if (statusCode == 1000)
						{
							paymentProcessingStatus = PaymentProcessingStatus.PAYMENT_SUCCESS;

							String transactionStatusString = mPaymentProcessingResults.getTransactionStatus();
							
							if (transactionStatusString != null && !transactionStatusString.isEmpty())
							{
								int transactionStatus = Integer.valueOf(transactionStatusString);
								
								if (transactionStatus == 0)
								{
									approved = true;

									mPaymentProcessingResults.setAuthCode(mProcessMEOutputData.mAuthCode);
									mPaymentProcessingResults.setTransactionID(mProcessMEOutputData.mTransactionID);
									
									// Last four digits are cleared on this path rather than taken
									// from the reply.
									mPaymentProcessingResults.setLast4PAN("");
	
									mPaymentProcessingResults.setInfoDays(mProcessMEOutputData.mMagnePrintAge);
									mPaymentProcessingResults.setInfoCount(mProcessMEOutputData.mMagnePrintCount);
									mPaymentProcessingResults.setInfoRegistration(mProcessMEOutputData.mMagnePrintRegBy);

									approved = true;
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// This path checks for the "soap:" prefix, not "s:", before putting the fault
					// code and text into a new results object.
					if (resultString.startsWith("soap:"))
					{
						//==================================
						//     Error returned by service
					    //==================================
						
						mPaymentProcessingResults = new PaymentProcessingResults();
						
						mPaymentProcessingResults.setStatusCode(mProcessMEOutputData.mTransactionFaultCode);
						mPaymentProcessingResults.setStatusMsg(mProcessMEOutputData.mTransactionFaultString);
					}
					else
					{
						if (HostError(resultString))
							paymentProcessingStatus = PaymentProcessingStatus.NETWORK_FAILURE;
					}
				};

				mPaymentProcessingResults.setApproved(approved);
		        
		        if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onProcessingStatus(paymentProcessingStatus, mPaymentProcessingResults);
			}
		};

		thread.start();
	}

	/**
	 * Makes no service call: reports PROCESSING_PAYMENT and then PAYMENT_SUCCESS synchronously on
	 * the calling thread, passing the shared results as they stand, which may be null or left from
	 * an earlier operation. With no adapter nothing happens.
	 */
	protected void processCashPayment(Transaction transaction)
	{
		if (mPaymentProcessorAdapter != null)
		{
			mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_PAYMENT, null);
		
			PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.PAYMENT_SUCCESS;

			mPaymentProcessorAdapter.onProcessingStatus(paymentProcessingStatus, mPaymentProcessingResults);
		}
	}

	/**
	 * Voids the transaction named by getRelatedID through the transaction-ID request, adding name,
	 * order and note details only when those parts of the transaction are present.
	 */
	public void processVoid(final Transaction transaction)
	{
		if (mPaymentProcessorAdapter != null)
			mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_VOID, null);

		mProcessTIInputData = new MagensaPaymentService.ProcessTIInputData();
		
		mProcessTIInputData.InitializeData();
		
		mProcessTIInputData.mMerchantID = mMerchantInfo.getMerchantSettings().getID();
		mProcessTIInputData.mMerchantPWD = mMerchantInfo.getMerchantSettings().getPassword();
		mProcessTIInputData.mTransactionType = TRANSACTION_TYPE_VOID;
		mProcessTIInputData.mTransactionID = transaction.getRelatedID();
		mProcessTIInputData.mTerminalName = getTerminalName();
		
		ContactInfo contactInfo = transaction.getContactInfo();
		if (contactInfo != null)
		{
			mProcessTIInputData.mFirstName = contactInfo.FirstName;
			mProcessTIInputData.mLastName = contactInfo.LastName;
		}

		TransactionInfo transactionInfo = transaction.getTransactionInfo();
		if (transactionInfo != null)
		{
			mProcessTIInputData.mPurchaseOrder = transactionInfo.PurchaseOrder;
			mProcessTIInputData.mInvoiceNumber = transactionInfo.InvoiceNumber;
	
			mProcessTIInputData.mComments = transactionInfo.Notes;
		}

		mProcessTIOutputData = new MagensaPaymentService.ProcessTIOutputData();
		
		mProcessTIOutputData.InitializeData();

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.VOID_FAILURE;
				
				String resultString = mMagensaPaymentService.ProcessTransactionID(mServiceSettings.getHostID(),
                                                                                  mServiceSettings.getHostPassword(),
                                                                                  mProcessTIInputData,
                                                                                  mProcessTIOutputData);
				// A usable reply yields VOID_SUCCESS only with status code 1000 and transaction
				// status 0; any other pair, or a parse failure, gives VOID_FAILURE. An error
				// result keeps the previous shared results and reports VOID_FAILURE, or
				// NETWORK_FAILURE for an unreachable host.
				if (!ResultError(resultString))
				{
					mPaymentProcessingResults = new PaymentProcessingResults();
					
					mPaymentProcessingResults.setStatusCode(mProcessTIOutputData.mStatusCode);
					mPaymentProcessingResults.setStatusMsg(mProcessTIOutputData.mStatusMsg);
					
					mPaymentProcessingResults.setTransactionStatus(mProcessTIOutputData.mTransactionStatus);
					mPaymentProcessingResults.setTransactionMsg(mProcessTIOutputData.mTransactionMsg);
					
					boolean approved = false;
					
					try
					{
						int statusCode = Integer.valueOf(mPaymentProcessingResults.getStatusCode());

						if (statusCode == 1000)
						{
							String transactionStatusString = mPaymentProcessingResults.getTransactionStatus();
							
							if (transactionStatusString != null && !transactionStatusString.isEmpty())
							{
								int transactionStatus = Integer.valueOf(transactionStatusString);
							
								if (transactionStatus == 0)
								{
									approved = true;
								
									mPaymentProcessingResults.setAuthCode(mProcessTIOutputData.mAuthCode);
									mPaymentProcessingResults.setTransactionID(mProcessTIOutputData.mTransactionID);
									// The amount returned by the service is stored with the
									// results.
									mPaymentProcessingResults.setAmount(mProcessTIOutputData.mAmount);

								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					paymentProcessingStatus = approved ? PaymentProcessingStatus.VOID_SUCCESS : PaymentProcessingStatus.VOID_FAILURE;
					mPaymentProcessingResults.setApproved(approved);
				}
				else
				{
					if (HostError(resultString))
					{
						paymentProcessingStatus = PaymentProcessingStatus.NETWORK_FAILURE;
					}
				}
				
				if (mPaymentProcessorAdapter != null)
					mPaymentProcessorAdapter.onProcessingStatus(paymentProcessingStatus, mPaymentProcessingResults);
			}
		};
		
		thread.start();
	}

	/**
	 * Refunds the related transaction through the same transaction-ID request as processVoid, with
	 * the refund type and an optional amount.
	 */
	public void processRefund(final Transaction transaction, final double amount)
	{
		if (mPaymentProcessorAdapter != null)
			mPaymentProcessorAdapter.onProcessingStatus(PaymentProcessingStatus.PROCESSING_REFUND, null);
		
		mProcessTIInputData = new MagensaPaymentService.ProcessTIInputData();
		
		mProcessTIInputData.InitializeData();
		
		mProcessTIInputData.mMerchantID = mMerchantInfo.getMerchantSettings().getID();
		mProcessTIInputData.mMerchantPWD = mMerchantInfo.getMerchantSettings().getPassword();
		mProcessTIInputData.mTransactionType = TRANSACTION_TYPE_REFUND;
		mProcessTIInputData.mTransactionID = transaction.getRelatedID();

		// Only a positive amount is sent, e.g. 12.5 becomes "12.50"; zero or a negative value
		// sends an empty string.
		if (amount > 0)
			mProcessTIInputData.mAmount = getAmountString(amount);
		else
			mProcessTIInputData.mAmount = "";

		mProcessTIInputData.mTerminalName = getTerminalName();
			
		ContactInfo contactInfo = transaction.getContactInfo();
		if (contactInfo != null)
		{
			mProcessTIInputData.mFirstName = contactInfo.FirstName;
			mProcessTIInputData.mLastName = contactInfo.LastName;
		}

		TransactionInfo transactionInfo = transaction.getTransactionInfo();
		if (transactionInfo != null)
		{
			mProcessTIInputData.mPurchaseOrder = transactionInfo.PurchaseOrder;
			mProcessTIInputData.mInvoiceNumber = transactionInfo.InvoiceNumber;
	
			mProcessTIInputData.mComments = transactionInfo.Notes;
		}

		mProcessTIOutputData = new MagensaPaymentService.ProcessTIOutputData();
		
		mProcessTIOutputData.InitializeData();

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				PaymentProcessingStatus paymentProcessingStatus = PaymentProcessingStatus.REFUND_FAILURE;
				
				String resultString = mMagensaPaymentService.ProcessTransactionID(mServiceSettings.getHostID(),
                                                                                  mServiceSettings.getHostPassword(),
                                                                                  mProcessTIInputData,
                                                                                  mProcessTIOutputData);
				if (!ResultError(resultString))
				{
					mPaymentProcessingResults = new PaymentProcessingResults();
					
					mPaymentProcessingResults.setStatusCode(mProcessTIOutputData.mStatusCode);
					mPaymentProcessingResults.setStatusMsg(mProcessTIOutputData.mStatusMsg);
					
					mPaymentProcessingResults.setTransactionStatus(mProcessTIOutputData.mTransactionStatus);
					mPaymentProcessingResults.setTransactionMsg(mProcessTIOutputData.mTransactionMsg);
					
					boolean approved = false;
					
					try
					{
						int statusCode = Integer.valueOf(mPaymentProcessingResults.getStatusCode());

						if (statusCode == 1000)
						{
							String transactionStatusString = mPaymentProcessingResults.getTransactionStatus();
							
							if (transactionStatusString != null && !transactionStatusString.isEmpty())
							{
								int transactionStatus = Integer.valueOf(transactionStatusString);
							
								if (transactionStatus == 0)
								{
									approved = true;
								
									mPaymentProcessingResults.setAuthCode(mProcessTIOutputData.mAuthCode);
									mPaymentProcessingResults.setTransactionID(mProcessTIOutputData.mTransactionID);
									mPaymentProcessingResults.setAmount(mProcessTIOutputData.mAmount);
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					// Graded the same way as processVoid: approval needs status code 1000 and
					// transaction status 0, and alone picks REFUND_SUCCESS.
					paymentProcessingStatus = approved ? PaymentProcessingStatus.REFUND_SUCCESS : PaymentProcessingStatus.REFUND_FAILURE;
					mPaymentProcessingResults.setApproved(approved);
				}
				else
				{
					if (HostError(resultString))
					{
						paymentProcessingStatus = PaymentProcessingStatus.NETWORK_FAILURE;
					}
				}
				
				if (mPaymentProcessorAdapter != null)
					mPaymentProcessorAdapter.onProcessingStatus(paymentProcessingStatus, mPaymentProcessingResults);
			}
		};

		thread.start();
	}

	/**
	 * Returns the shared object as it stands; because workers replace or change it on their own
	 * threads, what is returned depends on which callbacks have already arrived.
	 */
	public PaymentProcessingResults getPaymentProcessingResults()
	{
		return mPaymentProcessingResults;
	}

	/**
	 * Requests a one-time token with the fixed length, lifetime and complexity above and reports
	 * it through onPaymentToken. The adapter receives an empty string for an error result, a
	 * status code other than 1000, or a status code that is null or not numeric, whose parse
	 * exception is swallowed.
	 */
	public void requestPaymentToken()
	{
		mGenerateOTPInputData = new MagensaPaymentService.GenerateOTPInputData();
		
		mGenerateOTPInputData.InitializeData();

		mGenerateOTPOutputData = new MagensaPaymentService.GenerateOTPOutputData();
		
		mGenerateOTPOutputData.InitializeData();

		mGenerateOTPInputData.mMerchantID = mMerchantInfo.getMerchantSettings().getID();
		mGenerateOTPInputData.mMerchantPWD = mMerchantInfo.getMerchantSettings().getPassword();
		
		mGenerateOTPInputData.mIntLength = PaymentProcessor.MOTP_LENGTH;
		mGenerateOTPInputData.mIntTimeToLiveInSeconds = PaymentProcessor.MOTP_LIFE;
		mGenerateOTPInputData.mComplexity = PaymentProcessor.MOTP_COMPLEXITY;
 
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				String resultString = mMagensaPaymentService.GenerateOTP(mServiceSettings.getHostID(),
                                                                         mServiceSettings.getHostPassword(),
                                                                         mGenerateOTPInputData,
                                                                         mGenerateOTPOutputData);
				
				String paymentToken = "";
				
				if (!ResultError(resultString))
				{
					try
					{
						int statusCode = Integer.parseInt(mGenerateOTPOutputData.mStatusCode);

						if (statusCode == 1000)
							paymentToken = mGenerateOTPOutputData.mNewOTPPassword;
					}
					catch (Exception e)
					{
					}
				}
			
				if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onPaymentToken(paymentToken);
			}
		};

		thread.start();
	}
	
	/**
	 * Reports an invoice with no service call: after GENERATE_INVOICE_TIME milliseconds it
	 * replaces the shared results with an approved object and reports a fixed transaction ID. new
	 * Handler() binds to the calling thread's Looper, so the caller must be on a thread that has
	 * one, and the callback runs there.
	 */
	public void generateInvoiceTest(Transaction transaction)
	{
		Handler handler = new Handler();

		Runnable runnable = new Runnable()
		{
		    public void run()
		    {
	    		// Report as SUCCESS
				mPaymentProcessingResults = new PaymentProcessingResults();
				mPaymentProcessingResults.setApproved(true);

				if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onInvoiceCreated("QP_TEST_TRANSACTION_ID_1001");
		    }
		};

		handler.postDelayed(runnable, GENERATE_INVOICE_TIME);
	}

	/**
	 * Sends the invoice request with the amounts and customer details and reports the service's
	 * transaction ID through onInvoiceCreated. Only total, subtotal, tax amount and tax percent
	 * carry amounts here.
	 */
	public void generateInvoice(Transaction transaction)
    {
    	mGenerateInvoiceInputData = new MagensaPaymentService.GenerateInvoiceInputData();
    	mGenerateInvoiceInputData.InitializeData();
    	
    	mGenerateInvoiceOutputData = new MagensaPaymentService.GenerateInvoiceOutputData();
    	mGenerateInvoiceOutputData.InitializeData();
        
		ContactInfo contactInfo = transaction.getContactInfo();
		TransactionInfo transactionInfo = transaction.getTransactionInfo();

		double totalAmount = transaction.getTotalAmount();
		double amount      = transaction.getAmount();
		double amountTax   = transaction.getAmountTax();
		double taxPct      = transaction.getTaxPct();
		
    	mGenerateInvoiceInputData.mAmount         = getAmountString(totalAmount);
		mGenerateInvoiceInputData.mMerchantID     = mMerchantInfo.getMerchantSettings().getID();
		mGenerateInvoiceInputData.mMerchantPWD    = mMerchantInfo.getMerchantSettings().getPassword();
		mGenerateInvoiceInputData.mTerminalName   = getTerminalName();
		mGenerateInvoiceInputData.mTaxAmount      = getAmountString(amountTax);
		mGenerateInvoiceInputData.mSubTotal       = getAmountString(amount);
		mGenerateInvoiceInputData.mTaxPct         = getTaxPercentString(taxPct);
		mGenerateInvoiceInputData.mPhone          = contactInfo.Phone;
		mGenerateInvoiceInputData.mFirstName      = contactInfo.FirstName;
		mGenerateInvoiceInputData.mLastName       = contactInfo.LastName;
		mGenerateInvoiceInputData.mEmail          = contactInfo.Email;
	
		mGenerateInvoiceInputData.mCustAddress1   = contactInfo.Address1;
		mGenerateInvoiceInputData.mCustAddress2   = contactInfo.Address2;
	
		mGenerateInvoiceInputData.mCustCity       = contactInfo.City;
		mGenerateInvoiceInputData.mCustState      = contactInfo.State;
		mGenerateInvoiceInputData.mCustZip        = contactInfo.Zip;

		mGenerateInvoiceInputData.mPurchaseOrder  = transactionInfo.PurchaseOrder;
		mGenerateInvoiceInputData.mInvoiceNumber  = transactionInfo.InvoiceNumber;

		mGenerateInvoiceInputData.mComments       = transactionInfo.Notes;
		
		// Report as SUCCESS/FAILURE
		
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				String resultString = mMagensaPaymentService.GenerateInvoice(
						  mServiceSettings.getHostID(),
						  mServiceSettings.getHostPassword(),
						  mGenerateInvoiceInputData,
						  mGenerateInvoiceOutputData);
				
				// Stays empty unless the status code parses to 1000, so the adapter receives ""
				// for every failure, including a code that does not parse.
				String transactionID = "";
				
				if (!ResultError(resultString))
				{
					try
					{
						int statusCode = Integer.parseInt(mGenerateInvoiceOutputData.mStatusCode);

						if (statusCode == 1000)
							transactionID = mGenerateInvoiceOutputData.mTransactionID;
					}
					catch (Exception e)
					{
					}
				}
			
				if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onInvoiceCreated(transactionID);
			}
		};

		thread.start();
    }

	/**
	 * Reports a fixed token after CREATE_INVOICE_TOKEN_TIME milliseconds with approved results and
	 * no service call; the same Looper rule as generateInvoiceTest applies.
	 */
	public void createInvoiceTokenTest(Transaction transaction, boolean promptForTip)
	{
		Handler handler = new Handler();

		Runnable runnable = new Runnable()
		{
		    public void run()
		    {
	    		// Report as SUCCESS
				mPaymentProcessingResults = new PaymentProcessingResults();
				mPaymentProcessingResults.setApproved(true);

				if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onInvoiceToken("QP_TEST_TOKEN_1001");
		    }
		};

		handler.postDelayed(runnable, CREATE_INVOICE_TOKEN_TIME);
	}

	/**
	 * Sends the same invoice fields as generateInvoice plus the tip-prompt flag through
	 * CreateTokens_V2, with the merchant ID also used as customer code, and reports the token
	 * through onInvoiceToken.
	 */
	public void createInvoiceToken(Transaction transaction, boolean promptForTip)
    {
    	mCreateTokensInputData = new MagensaPaymentService.CreateTokensInputData();
    	mCreateTokensInputData.InitializeData();
    	
    	mCreateTokensOutputData = new MagensaPaymentService.CreateTokensOutputData();
    	mCreateTokensOutputData.InitializeData();
        
		ContactInfo contactInfo = transaction.getContactInfo();
		TransactionInfo transactionInfo = transaction.getTransactionInfo();

		double totalAmount = transaction.getTotalAmount();
		double amount      = transaction.getAmount();
		double amountTax   = transaction.getAmountTax();
		double taxPct      = transaction.getTaxPct();
		
    	mCreateTokensInputData.mAmount         = getAmountString(totalAmount);
    	mCreateTokensInputData.mCustomerCode    = mMerchantInfo.getMerchantSettings().getID();
    	mCreateTokensInputData.mMerchantID     = mMerchantInfo.getMerchantSettings().getID();
    	mCreateTokensInputData.mMerchantPWD    = mMerchantInfo.getMerchantSettings().getPassword();
    	mCreateTokensInputData.mTerminalName   = getTerminalName();
    	mCreateTokensInputData.mTaxAmount      = getAmountString(amountTax);
    	mCreateTokensInputData.mSubTotal       = getAmountString(amount);
    	mCreateTokensInputData.mTaxPct         = getTaxPercentString(taxPct);
    	mCreateTokensInputData.mPhone          = contactInfo.Phone;
    	mCreateTokensInputData.mFirstName      = contactInfo.FirstName;
    	mCreateTokensInputData.mLastName       = contactInfo.LastName;
    	mCreateTokensInputData.mEmail          = contactInfo.Email;
	
    	mCreateTokensInputData.mCustAddress1   = contactInfo.Address1;
    	mCreateTokensInputData.mCustAddress2   = contactInfo.Address2;
	
    	mCreateTokensInputData.mCustCity       = contactInfo.City;
    	mCreateTokensInputData.mCustState      = contactInfo.State;
    	mCreateTokensInputData.mCustZip        = contactInfo.Zip;

    	mCreateTokensInputData.mPurchaseOrder  = transactionInfo.PurchaseOrder;
    	mCreateTokensInputData.mInvoiceNumber  = transactionInfo.InvoiceNumber;

    	mCreateTokensInputData.mComments       = transactionInfo.Notes;
    	
    	mCreateTokensInputData.mPromptForTip = promptForTip;

		// Report as SUCCESS/FAILURE
		
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				String resultString = mMagensaPaymentService.CreateTokens_V2(
						  mServiceSettings.getHostID(),
						  mServiceSettings.getHostPassword(),
                          mCreateTokensInputData,
                          mCreateTokensOutputData);
				
				String paymentToken = "";
				
				if (!ResultError(resultString))
				{
					try
					{
						// No status code is checked here. The token is normalised by dropping
						// hyphens and lowercasing, e.g. "AB12-CD34" becomes "ab12cd34"; a null
						// token throws, is caught, and leaves the empty string.
						paymentToken = mCreateTokensOutputData.mToken.replace("-", "").toLowerCase();
					}
					catch (Exception e)
					{
					}
				}
			
				if (mPaymentProcessorAdapter != null)
		        	mPaymentProcessorAdapter.onInvoiceToken(paymentToken);
			}
		};

		thread.start();
    }
}
