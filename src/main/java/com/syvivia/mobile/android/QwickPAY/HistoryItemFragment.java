/*
 * Shows the details of one stored payment transaction and lets the user act on it from the options
 * menu. initialize must supply the session manager and transaction before the view is created,
 * because onViewCreated reads both to fill the fields. It also hides the card, risk-score or EMV
 * sections by payment method, decodes any stored signature and loads a map image in the
 * background. Menu actions open the void or refund screens, show a QR code, or start a chain of
 * popups. The three popup flags tell the shared button callbacks which popup was tapped, and
 * receipt requests record mReceiptOption so that the onReceiptReceived callback knows whether to
 * view, send or print.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentInfoHelper;
import com.syvivia.mobile.android.pos.PaymentMethod;
import com.syvivia.mobile.android.pos.PrinterStatus;
import com.syvivia.mobile.android.pos.ReceiptAdapter;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionInfo;
import com.syvivia.mobile.android.pos.TransactionManager;
import com.syvivia.mobile.android.pos.TransactionType;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HistoryItemFragment extends Fragment implements ReceiptAdapter, OptionsPopupAdapter, SendPopupAdapter, MessageAdapter {

	/**
	 * Filled in onAttach and applied again in onDetach. It stays null if no activity was available
	 * when saving.
	 */
	private ActionBarStates mSavedActionBarStates = null;

	/**
	 * Both this and mTransaction are set only by initialize, and most methods dereference them
	 * without a null check.
	 */
	private SessionManager mSessionManager;
	private Transaction mTransaction;

	private PopupWindow mPopupWindow;
	/**
	 * Title given to the activity's action bar each time updateActionBarStates runs.
	 */
	private String mTitle = "History Item";
	private ImageView mMap_of_Location;
	private ImageView mSignature_of_transaction;
    /**
     * Built by updateLocationImageView and read later by its background task when that task runs.
     */
    private String mLocationUrl;
	/**
	 * Each flag is set when its popup is shown and cleared when that popup is dismissed. The
	 * button callbacks test them in this order to decide which popup a tap belongs to, and the
	 * flags also stop the same popup from opening twice.
	 */
	private boolean mReceiptOptionsPopupShown = false;
	private boolean mReceiptTypePopupShown = false;
	private boolean mSendPopupShown = false;

    private TextView mRefundAmountField;
	/**
	 * Sender address from the last receipt callback. sendEmail uses it when the send popup returns
	 * an empty sender.
	 */
	private String mSendFrom = "";

	/**
	 * URL of the last receipt received. It is reused for the merchant copy of a "Both" print and
	 * as the message text of email and SMS sends.
	 */
	private String mReceiptURL;

	/**
	 * Which action a pending receipt request serves. onReceiptReceived switches on it, so it must
	 * be set before requestReceipt is called.
	 */
	private ReceiptOption mReceiptOption;
	/**
	 * Chosen in the receipt type popup and read by printReceipt(String) once the receipt URL
	 * arrives.
	 */
	private ReceiptType mPrintReceiptType;
	/**
	 * True only between requesting the customer copy of a "Both" print and that print's callback.
	 */
	private boolean mPrintMerchantReceiptCopyPending;

	/**
	 * Month-day-year with a 12-hour clock and an AM/PM marker.
	 */
	private static String DATETIME_FORMAT = "MM-dd-yyyy hh:mm:ss a";

	/**
	 * Masks the screen layout down to its size bits and compares them. The size constants rise
	 * from small to xlarge, so this is true only for xlarge screens or larger. It picks the size
	 * of the QR code.
	 */
	private static boolean isXLargeScreen(Context context) {
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Builds a static map URL with the coordinates as both the map center and a red marker. The
	 * image is downloaded and decoded on a background thread and set on the main thread. Any
	 * failure only prints a stack trace and leaves the image view unchanged.
	 */
	private void updateLocationImageView(double latitude, double longitude){
		mLocationUrl =
				"http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude +
						"&zoom=15&size=400x300&sensor=false&maptyp=roadmpa&markers=size:mid%7Ccolor:red%7C" + latitude + "," + longitude;

		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>(){
			@Override
			protected Bitmap doInBackground(Void... params){

				// A new client is created for each call, which is why its connection manager is
				// shut down in the finally block.
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(mLocationUrl);
				Bitmap bitmap = null;
				InputStream inputstream = null;
				try {
					// Reads the response body as a stream. decodeStream returns null if the bytes
					// are not an image.
					inputstream = httpclient.execute(httpget).getEntity().getContent();
					bitmap = BitmapFactory.decodeStream(inputstream);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if(inputstream != null) {
						try {
							inputstream.close();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					httpclient.getConnectionManager().shutdown();
				}
				return bitmap;
			}
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// The bitmap is null when the download or the decode failed, and the view then
				// keeps its previous content.
				if(bitmap != null) {
					mMap_of_Location.setImageBitmap(bitmap);
				}
			}
		};
		task.execute();
	}

	/**
	 * Must run before the view is created. Nothing in this class restores these values from
	 * savedInstanceState.
	 */
	public void initialize(SessionManager sessionManager, Transaction transaction){
		mSessionManager = sessionManager;
		mTransaction = transaction;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, because the fragment framework adds the
        // returned view itself.
        return inflater.inflate(R.layout.fragment_history_item, container, false);
    }
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);//tells the class that it has to do something with the menu button on the
		// action bar.

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// Kept in a field because the map download sets its bitmap later, from onPostExecute.
		mMap_of_Location = (ImageView)view.findViewById(R.id.map_of_transaction);
		//component on the layout

		final TextView dateText = (TextView)view.findViewById(R.id.transaction_date);

		final TextView typeText = (TextView)view.findViewById(R.id.transaction_type);
		final TextView idText = (TextView)view.findViewById(R.id.transaction_id);
		final TextView authText = (TextView)view.findViewById(R.id.authorizationCodeTextView);
		final TextView authCodeText = (TextView)view.findViewById(R.id.authorization_code);
		final TextView statusText = (TextView)view.findViewById(R.id.statusMessageTextView);
		final TextView statusMessageText = (TextView)view.findViewById(R.id.status_message);
		final TextView amountText = (TextView)view.findViewById(R.id.total_amount);
		// Keeps a reference to the total amount view beyond this method.
		mRefundAmountField = amountText;
		final TextView typeStateText = (TextView)view.findViewById(R.id.cardTypeTextView);
		final TextView cardTypeText = (TextView)view.findViewById(R.id.card_type);
		final TextView accountLabelText = (TextView)view.findViewById(R.id.lastFourDigitsTextView);
		final TextView accountText = (TextView)view.findViewById(R.id.last_four_digits);
		final TextView nameText = (TextView)view.findViewById(R.id.customer_name);
		final TextView emailText = (TextView)view.findViewById(R.id.email);
		final TextView streetText = (TextView)view.findViewById(R.id.street);
		final TextView cityText = (TextView)view.findViewById(R.id.city);
		final TextView stateText = (TextView)view.findViewById(R.id.state);
		final TextView zipText = (TextView)view.findViewById(R.id.zip_postal_code);
		final TextView poText = (TextView)view.findViewById(R.id.po_number);
		final TextView invoiceText = (TextView)view.findViewById(R.id.invoice_number);
		final TextView notesText = (TextView)view.findViewById(R.id.notes);

		final TextView locationTextView = (TextView)view.findViewById(R.id.location_data);

		final TextView mpScoreText = (TextView)view.findViewById(R.id.mp_score);
		final TextView mpDaysText = (TextView)view.findViewById(R.id.mp_days_on_file);
		final TextView mpRegByText = (TextView)view.findViewById(R.id.mp_registerd_by);
		final TextView mpCountText = (TextView)view.findViewById(R.id.mp_count);
		final TextView paymentTypeText = (TextView)view.findViewById(R.id.payment_method);

		final TextView emvAIDText = (TextView)view.findViewById(R.id.emv_aid);
		final TextView emviIADText = (TextView)view.findViewById(R.id.emv_iad);
		final TextView emvAppPNText = (TextView)view.findViewById(R.id.emv_app_preferred_name);
		final TextView emvAppLText = (TextView)view.findViewById(R.id.emv_app_label);
		final TextView emvTVRText = (TextView)view.findViewById(R.id.emv_tvr);
		final TextView emvTSIText = (TextView)view.findViewById(R.id.emv_tsi);

		final LinearLayout mpContainer = (LinearLayout)view.findViewById(R.id.mpContainer);
		final LinearLayout emvContainer = (LinearLayout)view.findViewById(R.id.emvContainer);

		mSignature_of_transaction = (ImageView)view.findViewById(R.id.signature_of_transaction);

        // Formatted with DATETIME_FORMAT in the default locale and time zone.
        dateText.setText(this.getDateTimeString(mTransaction.getDateTime()));

        PaymentInfo pi = mTransaction.getPaymentInfo();
		// Invoices show the word "Invoice" instead of the transaction type name.
		if(pi.PaymentMethod==PaymentMethod.INVOICE)
			typeText.setText("Invoice");
		else
			typeText.setText(mTransaction.getType().toString());
        idText.setText(this.mTransaction.getID());

		// The authorization code comes from the transaction manager, not from the transaction
		// object.
		String auth = mSessionManager.getTransactionManager().getAuthorizationCode(mTransaction);
		authCodeText.setText(auth);
        statusMessageText.setText(this.mTransaction.getPaymentProcessingResults().getTransactionMsg());
		// Two decimals in the default locale; for example 12.5 is shown as "$ 12.50".
		amountText.setText("$ " + String.format("%.2f", mTransaction.getTotalAmount()));

		ContactInfo contact = mTransaction.getContactInfo();
		TransactionInfo txInfo = mTransaction.getTransactionInfo();

		cardTypeText.setText(pi.AccountType);
        accountText.setText(pi.AccountNumber);
		String name = contact.getName();

		// An empty name is replaced with a placeholder.
		nameText.setText(name.isEmpty() ? "Name Unavailable" : name);
		emailText.setText(contact.Email);
        String fullAddress = contact.Address1;
        // The second address line is appended on a new line only when it has text.
        if(contact.Address2 != null && !contact.Address2.isEmpty()) {
            fullAddress = fullAddress + "\n" + contact.Address2;
        }

		streetText.setText(fullAddress);
        cityText.setText(contact.City);
        stateText.setText(contact.State);
        zipText.setText(contact.Zip);
        poText.setText(txInfo.PurchaseOrder);
        invoiceText.setText(txInfo.InvoiceNumber);
        notesText.setText(txInfo.Notes);

		String LocationLatitude = txInfo.LocationLatitude;
		String LocationLongitude = txInfo.LocationLongitude;

		// Joins latitude and longitude with a comma. For example "37.1" and "-122.2" give
		// "37.1,-122.2", and a missing latitude with a longitude present gives ",-122.2".
		String locationData = (LocationLatitude!= null && !LocationLatitude.isEmpty() ? LocationLatitude : "");

		if(LocationLongitude != null && !LocationLongitude.isEmpty()){
			locationData += "," + LocationLongitude;
		}

		locationTextView.setText(locationData);

		// By default the card and risk-score fields are shown and EMV is hidden. Invoices hide
		// both card and score, while chip and contactless payments swap the score section for EMV.
		boolean showCardFields = true;
		boolean showMerchantProtectFields = true;
		boolean showEMVFields = false;
		if(pi != null ){
			if(mTransaction.getType()== TransactionType.SALE){
				// Only sales get a payment method label. Other types keep the layout's text.
				paymentTypeText.setText(PaymentInfoHelper.getPaymentMethodString(pi.PaymentMethod));
			}
			if(pi.PaymentMethod == PaymentMethod.INVOICE){
				showCardFields = false;
				showMerchantProtectFields = false;
			}
			else if(pi.PaymentMethod== PaymentMethod.CHIP || pi.PaymentMethod == PaymentMethod.CONTACTLESS){
				showMerchantProtectFields = false;
				showEMVFields = true;
			}
		}

		// Hides each card label together with its value so that no empty rows remain.
		if(showCardFields == false){
			authText.setVisibility(View.GONE);
			authCodeText.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			statusMessageText.setVisibility(View.GONE);
			typeStateText.setVisibility(View.GONE);
			cardTypeText.setVisibility(View.GONE);
			accountLabelText.setVisibility(View.GONE);
			accountText.setVisibility(View.GONE);
		}

		if(showMerchantProtectFields){
			TransactionManager manager = mSessionManager.getTransactionManager();
			double score = manager.getScore(mTransaction);
			// Scores of 0.35 or above get the higher color, and scores below 0.35 and above -1 get the
			// lower one. Anything else, including -1 and below, shows "N/A". For example, 0.2 gets
			// the lower color and -1 shows "N/A".
			if(score >= .35){
				mpScoreText.setText(String.valueOf(score));
				mpScoreText.setBackgroundColor(getResources().getColor(R.color.mp_score_greater));
			}
			else if(score < .35 && score > -1)
			{
				mpScoreText.setText(String.valueOf(score));
				mpScoreText.setBackgroundColor(getResources().getColor(R.color.mp_score_less));
			}
			else{
				mpScoreText.setText("N/A");
				mpScoreText.setBackgroundColor(getResources().getColor(R.color.mp_score_not_numeric));
			}
			// Days on file, registration and count come from the transaction manager as strings
			// and are shown unchanged.
			String days = manager.getInfoDays(mTransaction);
			mpDaysText.setText(days);
			String regBy = manager.getInfoRegistration(mTransaction);
			mpRegByText.setText(regBy);
			String count = manager.getInfoCount(mTransaction);
			mpCountText.setText(count);
		}
		else{
			// Hides the whole risk-score section at once.
			mpContainer.setVisibility(View.GONE);
		}

		// Each EMV value is set only when it has text. Otherwise the view keeps the layout's
		// default text.
		if(showEMVFields){
			String aid = pi.AID;
			if(!aid.isEmpty()){
				emvAIDText.setText(aid);
			}

			String iad = pi.IAD;
			if(!iad.isEmpty()) {
				emviIADText.setText(pi.IAD);
			}

			String appPN = pi.ApplicationPreferredName;
			if(!appPN.isEmpty()) emvAppPNText.setText(pi.ApplicationPreferredName);
			String appLabel = pi.ApplicationLabel;
			if(!appLabel.isEmpty()) emvAppLText.setText(pi.ApplicationLabel);

			String tvr = pi.TVR;
			if(!tvr.isEmpty()) emvTVRText.setText(pi.TVR);
			String tsi = pi.TSI;
			if(!tsi.isEmpty()) emvTSIText.setText(pi.TSI);

		}else{
			emvContainer.setVisibility(View.GONE);
		}

		// The signature is stored as encoded image bytes. If decoding fails, decodeByteArray
		// returns null and the view is shown empty.
		if(mTransaction.getTransactionInfo().Signature != null){
			byte[] signature = mTransaction.getTransactionInfo().Signature;
			Bitmap bm = BitmapFactory.decodeByteArray(signature, 0, signature.length);
			mSignature_of_transaction.setVisibility(View.VISIBLE);
			mSignature_of_transaction.setImageBitmap(bm);
		}
		else{
			mSignature_of_transaction.setVisibility(View.GONE);
		}

		boolean hasSessionManager = mSessionManager != null;
		boolean hasTransaction = mTransaction != null;
		// The single & evaluates both operands; both are plain booleans here.
		boolean hasSessionAndTransaction = hasSessionManager & hasTransaction;
		if(hasSessionAndTransaction){
			// The map is requested only when both coordinates have text. Double.valueOf throws
			// NumberFormatException if either one is not numeric.
			if(mTransaction.getTransactionInfo().LocationLatitude == null ||
				   mTransaction.getTransactionInfo().LocationLatitude.isEmpty() ||
				   mTransaction.getTransactionInfo().LocationLongitude == null ||
				   mTransaction.getTransactionInfo().LocationLongitude.isEmpty()){
				mMap_of_Location.setVisibility(View.GONE);
			} else{
				mMap_of_Location.setVisibility(View.VISIBLE);
				updateLocationImageView(Double.valueOf(mTransaction.getTransactionInfo().LocationLatitude), Double.valueOf(mTransaction.getTransactionInfo().LocationLongitude));
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// Runs after super.onAttach so that getActivity already returns the new activity.
		this.saveActionBarStates();
	}

	@Override
	public void onDetach() {

		// Runs before super.onDetach, while getActivity still returns the activity to restore.
		this.restoreActionBarStates();
		super.onDetach();
	}

    public void onResume() {

        super.onResume();
        // Applies this screen's title again on every resume.
        this.updateActionBarStates();
    }

	public void updateActionBarStates(){

		MainActivity activity = (MainActivity) getActivity();
		if(activity != null){

			activity.updateActionBarStates(new ActionBarStates(this.mTitle, true, true));

		}

	}
	public void saveActionBarStates(){

		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			this.mSavedActionBarStates = activity.getActionBarStates();
		}
	}
	public void restoreActionBarStates(){

		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			activity.updateActionBarStates(this.mSavedActionBarStates);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		//Here are the the menu items that appear on the History Transaction View
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first keeps only this fragment's items once its menu resource is inflated.
		menu.clear();
		inflater.inflate(R.menu.history_transaction_item_options, menu);

		// The type is compared by its string form. Invoices are excluded here and handled by the
		// next branch.
		if(this.mTransaction.getType().toString().equals("SALE") && !this.mTransaction.isInvoice()){
			menu.findItem(R.id.action_void).setVisible(true); // Sale that's not an invoice can be void.
			menu.findItem(R.id.action_refund).setVisible(true); // Sale that's not an invoice can be refunded.
			menu.findItem(R.id.action_qrcode).setVisible(false); // User should not be able to display the QRCode of a sale transaction.
			menu.findItem(R.id.action_receipt_options).setVisible(true); // Sale that's not an invoice can share its receipt.
		}
		else if(this.mTransaction.isInvoice()){
			menu.findItem(R.id.action_void).setVisible(false); // User should never be able to void an invoice.
			menu.findItem(R.id.action_refund).setVisible(false); // User should never be able to refund an invoice.
			menu.findItem(R.id.action_qrcode).setVisible(true); // Invoice should have the QRCode option.
			menu.findItem(R.id.action_receipt_options).setTitle("Share"); // Invoice uses this option to share the invoice to the customer.
			menu.findItem(R.id.action_receipt_options).setVisible(true); // Invoice uses this option to share the invoice to the customer.
		}
		else{
			// Do this for all the other transactions besides SALE and INVOICE.
			menu.findItem(R.id.action_void).setVisible(false); // User should never be able to void any transaction besides a SALE.
			menu.findItem(R.id.action_refund).setVisible(false); // User should never be able to refund any transaction besides a SALE.
			menu.findItem(R.id.action_qrcode).setVisible(false); // User should never be able to display a QRCode for any transaction besides an INVOICE.
			menu.findItem(R.id.action_receipt_options).setVisible(true); // All the other transactions should be able to share and print receipt.
		}

	}
	@Override //Listens for events fired when the user select one of the options from the menu.
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returning false for unknown items lets other handlers process them.
		switch(item.getItemId()){
			case R.id.action_qrcode:
				this.showQRCode();
				return true;
			case R.id.action_void:
				this.voidTransaction();
				return true;
			case R.id.action_refund:
				this.refundTransaction();
				return true;
			case R.id.action_receipt_options:
				showReceiptOptionsPopup();
				return true;
			default:
				return false;
		}
	}

	//Used with action_qrcode.
	private void showQRCode()
	{
		// Turns the invoice token into a URL, renders it as a square QR image of 800 or 500 pixels
		// and shows it with this fragment as listener, so that onButton closes it. A null bitmap
		// or any exception means nothing is shown.
		try{
			String invoiceToken = this.mTransaction.getTransactionInfo().InvoiceToken;
			String data = this.mSessionManager.getInvoiceURL(invoiceToken);
			boolean isXLargeScreen = isXLargeScreen(this.getActivity());
			int imageWidth = isXLargeScreen ? 800 : 500;
			int imageHeight = isXLargeScreen ? 800 : 500;

			Bitmap bitmap = this.mSessionManager.generateQRCodeImage(data, imageWidth, imageHeight);
			if(bitmap != null){
				this.mSessionManager.showImageViewFragment(bitmap, "", "Scan this barcode to pay invoice", "Close", this);
			}

		} catch(Exception e){
		}
	}


	//Used with action_receipt_options.
	private boolean showPrintReceiptOption()
	{
		// False when there is no session manager. Otherwise the application's print-receipt
		// setting decides.
		return (this.mSessionManager != null) ? this.mSessionManager.getApplicationSettings().mPrintReceipt : false;
	}

	/**
	 * For a non-invoice, button1 is View Receipt, button2 is Email and button3 is Print if
	 * printing is enabled (left empty otherwise). For an invoice only button1 is set, to Email.
	 * onButton1 through onButton3 rely on this layout.
	 */
	private void showReceiptOptionsPopup()
	{
		if(this.mReceiptOptionsPopupShown) {
            return;
        }

		this.mReceiptOptionsPopupShown = true;
		String button2 = "Email";
		String button3 = "";
		String button4 = "";
		String title = "Send Receipt";
		String text = "How would you like to send the receipt?";
		String cancelButton = "Cancel";
		String button1 = "View Receipt";

		if(this.showPrintReceiptOption()) {
            button3 = "Print";
        }

		if(this.mTransaction.isInvoice()){

			title = "Invoice Sharing Options";
			text = "What do you want to do with the invoice?";
			button1 = "Email";
			button2 = "";
			button3 = "";
		}

		this.mSessionManager.showOptionsPopupFragment(title, text, button1, button2, button3, button4, cancelButton, this);
	}

	/**
	 * The three buttons map to CustomerCopy, MerchantCopy and CustomerCopyAndMerchantCopy in
	 * onButton1, onButton2 and onButton3.
	 */
	private void showReceiptTypePopup()
	{
		if(this.mReceiptTypePopupShown) {
            return;
        }

		this.mReceiptTypePopupShown = true;
		String title = "Receipt Type";
		String text = "What type of receipt would you like to print?";
		String button1 = "Customer Copy";
		String button2 = "Merchant Copy";
		String button3 = "Both";
		String button4 = "";
		String cancelButton = "Cancel";

		this.mSessionManager.showOptionsPopupFragment(title, text, button1, button2, button3, button4, cancelButton, this);
	}

	/**
	 * Opens the email or SMS send popup. Its result returns through onSendEmail, onSendSMS or
	 * onCancelSend.
	 */
	private void showSendPopup(AddressType addressType, String textMessage, String receiptFrom, String CC, String BCC, Bitmap bitmap)
	{
		if(this.mSendPopupShown) {
            return;
        }

		this.mSendPopupShown = true;

		this.mSessionManager.showSendPopupFragment(addressType, textMessage, "", receiptFrom, CC, BCC, true, bitmap, this);
	}

    private void voidTransaction()
    {
        // Stores the transaction on the session manager before the activity switches to the void
        // screen.
        this.mSessionManager.setTransaction(this.mTransaction);
        MainActivity activity = (MainActivity)getActivity();
        activity.startVoidFragment();
    }

    private void refundTransaction()
    {
        // Same hand-off as voidTransaction, but to the refund screen.
        this.mSessionManager.setTransaction(this.mTransaction);
        MainActivity activity = (MainActivity)getActivity();
        activity.startRefundFragment();
    }

    /**
     * Creates a new formatter on each call, so no SimpleDateFormat instance is shared between
     * calls.
     */
    protected static String getDateTimeString(Date datetime)

    {
        return (new SimpleDateFormat(DATETIME_FORMAT)).format(datetime);
    }

	/**
	 * In the options popup this is View Receipt, or Email for an invoice. In the type popup it is
	 * Customer Copy. Each branch pops the back stack and clears the flag before starting the next
	 * step.
	 */
	@Override
	public void onButton1()
	{
		if(this.mReceiptOptionsPopupShown){
			getFragmentManager().popBackStack();
			this.mReceiptOptionsPopupShown = false;

			if(this.mTransaction.isInvoice()){

				this.emailInvoice();
			}
			else{

				this.viewReceipt();
			}

		} else if(this.mReceiptTypePopupShown){
			getFragmentManager().popBackStack();
			this.mReceiptTypePopupShown = false;
			this.mPrintReceiptType = ReceiptType.CustomerCopy;
			this.printReceipt();
		}
	}

	/**
	 * In the options popup this is Email. In the type popup it is Merchant Copy.
	 */
	@Override
	public void onButton2()
	{
		if(this.mReceiptOptionsPopupShown){
			getFragmentManager().popBackStack();
			this.mReceiptOptionsPopupShown = false;
			this.emailReceipt();

		} else if(this.mReceiptTypePopupShown){
			getFragmentManager().popBackStack();
			this.mReceiptTypePopupShown = false;
			this.mPrintReceiptType = ReceiptType.MerchantCopy;
			this.printReceipt();
		}
	}

	/**
	 * In the options popup this is Print, which opens the type popup. In the type popup it is
	 * Both, which also applies this screen's action bar state again.
	 */
	@Override
	public void onButton3()
	{
		if(this.mReceiptOptionsPopupShown){
			getFragmentManager().popBackStack();
			this.mReceiptOptionsPopupShown = false;
			this.showReceiptTypePopup();

		} else if(this.mReceiptTypePopupShown){
			getFragmentManager().popBackStack();
			this.mReceiptTypePopupShown = false;
			this.mPrintReceiptType = ReceiptType.CustomerCopyAndMerchantCopy;
			this.printReceipt();
            this.updateActionBarStates();
		}
	}

	/**
	 * None of the popups shown here set a label for button4. If tapped while the options popup is
	 * open, it acts like Print.
	 */
	@Override
	public void onButton4()
	{
		if(this.mReceiptOptionsPopupShown){
			getFragmentManager().popBackStack();
			this.mReceiptOptionsPopupShown = false;
			this.showReceiptTypePopup();
		}
	}

	/**
	 * Closes whichever of the two option popups is open.
	 */
	@Override
	public void onCancelButton()
	{
		if(this.mReceiptOptionsPopupShown){
			getFragmentManager().popBackStack();
			this.mReceiptOptionsPopupShown = false;

		} else if(this.mReceiptTypePopupShown){
			getFragmentManager().popBackStack();
			this.mReceiptTypePopupShown = false;
		}
	}

	/**
	 * Closes the send popup without sending.
	 */
	@Override
	public void onCancelSend()
	{
		if(this.mSendPopupShown){
			getFragmentManager().popBackStack();
			this.mSendPopupShown = false;
		}
	}


	/**
	 * Acts only while the send popup is open: it closes the popup, then sends.
	 */
	@Override
    public void onSendEmail(String emailFrom, String emailTo, String CC, String BCC, String title, String emailBody, Bitmap bitmap)

	{
		if(this.mSendPopupShown){
			getFragmentManager().popBackStack();
			this.mSendPopupShown = false;
			this.sendEmail(emailFrom, emailTo, CC, BCC, title, emailBody, bitmap);
		}
	}

	/**
	 * Same pattern as onSendEmail, for a text message.
	 */
	@Override
	public void onSendSMS(String smsTo, String smsBody){
		if(this.mSendPopupShown){
			getFragmentManager().popBackStack();
			this.mSendPopupShown = false;
			this.sendSMS(smsTo, smsBody);

		}
	}

	/**
	 * These receipt callbacks do nothing in this fragment.
	 */
	@Override
	public void onReceiptEmailSent(Transaction transaction, boolean success) {}

	@Override
	public void onReceiptSMSSent(Transaction transaction, boolean success){}

	public void onReceiptSaved(Transaction transaction, String url, String from, String cc, String bcc){}

	/**
	 * Each of these setters records the option before requesting the receipt, because the callback
	 * reads it.
	 */
	public void viewReceipt()
	{
		this.mReceiptOption = ReceiptOption.ViewReceipt;
		this.requestReceipt();
	}

	public void emailInvoice()
	{
		this.mReceiptOption = ReceiptOption.InvoiceReceipt;
		this.requestReceipt();
	}

	public void emailReceipt()
	{
		this.mReceiptOption = ReceiptOption.EmailReceipt;
		this.requestReceipt();
	}

	public void smsReceipt()
	{
		this.mReceiptOption = ReceiptOption.SMSReceipt;
		this.requestReceipt();
	}

	public void printReceipt()
	{
		this.mReceiptOption = ReceiptOption.PrintReceipt;
		this.requestReceipt();
	}

	/**
	 * Does nothing without a session manager. Otherwise the session manager answers through
	 * onReceiptReceived.
	 */
	protected void requestReceipt()
	{
		if(this.mSessionManager != null) {
            this.mSessionManager.getReceipt(this, this.mTransaction);
        }
	}

	/**
	 * Shows the receipt only while the fragment is attached to a fragment manager.
	 */
	protected void showReceipt(String url)
	{
		if(this.getFragmentManager() != null) {
            this.mSessionManager.showReceiptFragment(url);
        }
	}

	/**
	 * Invoices get a generated body built from the invoice token, a subject with the invoice
	 * number, a fixed sender and an optional JPEG attachment encoded as Base64. Other receipts
	 * fall back to mSendFrom when the popup returned an empty sender.
	 */
	protected  void sendEmail(String emailFrom, String email, String CC, String BCC, String emailTitle, String emailBody, Bitmap bitmap)
	{
        if(this.mSessionManager != null)
        {
			if (this.mTransaction.isInvoice())
			{
				String attachment = (bitmap != null ? this.mSessionManager.encodeBitmapToJPGBase64(bitmap) : null);
				String invoiceToken = this.mTransaction.getTransactionInfo().InvoiceToken;
				String invoiceMessage = this.mSessionManager.getInvoiceMessageBody(emailBody ,invoiceToken);
				String invoiceSubject = "QwickPAY Invoice " + this.mTransaction.getTransactionInfo().InvoiceNumber;
				this.mSessionManager.sendEmail10(this, this.mTransaction, "invoice@billing-mail.example", email, CC, BCC, invoiceSubject , invoiceMessage, "Attachment.jpg", attachment);

			}
			else
			{

				String attachment = (bitmap != null ? this.mSessionManager.encodeBitmapToJPGBase64(bitmap) : null);
				String sendFrom = emailFrom.isEmpty() ? this.mSendFrom : emailFrom ;
				this.mSessionManager.sendEmail(this, this.mTransaction, sendFrom, email, CC, BCC, emailTitle, emailBody, "Receipt.jpg", attachment);
			}
        }
	}

	/**
	 * Does nothing without a session manager.
	 */
	protected void sendSMS(String to, String text)
	{
		if(this.mSessionManager != null) {
            this.mSessionManager.sendSMS(this, to, text);
        }
	}

	/**
	 * For Both, only the customer copy is requested here, and the pending flag lets
	 * onReceiptPrinted request the merchant copy afterwards. A type that matches no case prints
	 * nothing.
	 */
	protected void printReceipt(String url)
	{
		switch(this.mPrintReceiptType) {
            case CustomerCopy:
                this.requestPrint(url, "Customer Copy");
                break;
            case MerchantCopy:
                this.requestPrint(url, "Merchant Copy");
                break;
            case CustomerCopyAndMerchantCopy:
                this.mPrintMerchantReceiptCopyPending = true;
                this.requestPrint(url, "Customer Copy");
                break;
            default:
                break;
        }
	}

	/**
	 * Reports back through onReceiptPrinted and onReceiptStatus on this fragment.
	 */
	protected void requestPrint(String url, String name)
	{
        this.mSessionManager.printReceipt(this, url, name);
	}

    public void onReceiptReceived(Transaction transaction, String url, String from, String cc, String bcc)
    {
        // Saved for a later merchant copy and for the send popups.
        this.mReceiptURL = url;

        switch(this.mReceiptOption) {
            case ViewReceipt:
                this.showReceipt(url);
                break;
            case EmailReceipt:
                this.mSendFrom = from;
                // The receipt URL becomes the popup's message text, and no attachment is sent.
                this.showSendPopup(AddressType.Email, this.mReceiptURL, from, cc, bcc, null);
                break;
            case InvoiceReceipt:
				this.mSendFrom = from;
				// An invoice gets an attachment bitmap from the session manager and an empty
				// message.
				Bitmap bitmap = this.mSessionManager.getInvoiceAttachmentBitmap(transaction);
				this.showSendPopup(AddressType.Email, "", from, cc, bcc, bitmap);
                break;
            case SMSReceipt:
                this.showSendPopup(AddressType.SMS, this.mReceiptURL, from, cc, bcc, null);
                break;
            case PrintReceipt:
                this.printReceipt(url);
                break;
            default:
                break;
        }
    }

    public void onReceiptPrinted(Transaction transaction, boolean success)
	{
		// When "Both" was chosen, this callback first reports the customer copy. The merchant copy
		// is requested only if that print succeeded, reusing the URL saved in mReceiptURL. Only
		// the last print of a run, or a failed customer copy, is forwarded to the session manager.
		if(this.mPrintMerchantReceiptCopyPending)
		{
			this.mPrintMerchantReceiptCopyPending = false;
			if(success) {
                this.requestPrint(this.mReceiptURL, "Merchant Copy");
            } else {
                this.mSessionManager.onReceiptPrinted(transaction, success);
            }

		} else {
            this.mSessionManager.onReceiptPrinted(transaction, success);
        }
	}

    /**
     * Passes printer status straight on to the session manager.
     */
    public void onReceiptStatus(Transaction transaction, PrinterStatus status)
	{
        this.mSessionManager.onReceiptStatus(transaction, status);
	}

	/**
	 * Closes the image view fragment, such as the QR code, by popping the back stack.
	 */
	public void onButton(){// Button From Image View Fragment

		this.getFragmentManager().popBackStack();
		return;
	}

	/**
	 * Touches on the image view need no handling here.
	 */
	public void onViewTouched(){

	}
}
