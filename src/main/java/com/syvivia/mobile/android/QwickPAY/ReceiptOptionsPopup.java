/*
 * Offers a finished transaction's receipt as a full-screen popup with view, email, SMS and print
 * choices, and carries out whichever one the user picks. initialize must run first, because each
 * show method builds nothing while the activity, anchor view or session manager is null. A choice
 * button records the option in mReceiptOption and asks the session manager for the receipt; the
 * manager calls back through the ReceiptAdapter methods, and onReceiptReceived dispatches on that
 * option to the receipt screen, the send popup or the print-type popup. Camera, gallery and
 * contact-picker results come back through onActivityResult and fill the send popup's attachment
 * and recipient field. The host's action bar state is saved on attach, replaced on resume and
 * restored on detach.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syvivia.mobile.android.pos.PrinterStatus;
import com.syvivia.mobile.android.pos.ReceiptAdapter;
import com.syvivia.mobile.android.pos.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the ReceiptAdapter for every session-manager request it makes by passing itself as the
 * callback, so all receipt, email, SMS and print results return to this object.
 */
public class ReceiptOptionsPopup extends Fragment implements ReceiptAdapter {

    /**
     * Each of the three popup fields is set to null right after its window is dismissed, so a
     * non-null value means that popup was built and not yet closed by one of its buttons.
     */
    private PopupWindow mReceiptOptionsPopupWindow;
    private PopupWindow mSendReceiptPopup;
    private PopupWindow mReceiptTypesPopup;

    /**
     * Holds the activity's action bar state as it was on attach, written back on detach so the
     * host looks the same once this fragment leaves.
     */
    private ActionBarStates mSavedActionBarStates = null;

    private SessionManager mSessionManager;
    private Transaction mTransaction;
    /**
     * Selects what onReceiptReceived does with the fetched receipt, so it must be set before
     * requestReceipt runs; the four public entry points set it and then request.
     */
    private ReceiptOption mReceiptOption;
    /**
     * Records which copies the last print choice asked for.
     */
    private ReceiptType mPrintReceiptType;
    /**
     * Keeps the receipt URL beyond the print popup's click handler so onReceiptPrinted can print
     * the deferred merchant copy.
     */
    private String mReceiptURL;
    private String mNotes;
    private Activity mActivity;
    private ImageButton mAttachmentImageButton;
    /**
     * Shared between the send popup and the contact-picker result, which writes the chosen number
     * or address into it; it is null until showSendReceiptPopup has run.
     */
    private EditText toEditText;
    /**
     * Null means no attachment; camera or gallery results set it and sendEmail encodes it as a
     * JPEG when present.
     */
    private Bitmap mAttachmentBitmap = null;
    /**
     * True only between starting the customer copy of a two-copy print and the next
     * onReceiptPrinted callback.
     */
    private boolean mPrintMerchantReceiptCopyPending;
    /**
     * When true, the email recipient field is not prefilled from the receipt's CC and BCC values.
     */
    private boolean mFromHistory;
    /**
     * Checked in onReceiptPrinted; the cash drawer opens only while this is true, and initialize
     * resets it to false.
     */
    private boolean mOpenCashDrawerAfterPrinting;
    private View mView;

    private int apiLevel;
    /**
     * TAKE_PICTURE and SMS_PERMISSION_REQUEST share the value 1 but travel separate channels: one
     * is an activity-result code, the other a permission-request code.
     */
    private static final int TAKE_PICTURE = 1;
    private static final int CHOOSE_PICTURE = 2;
    private static final int SMS_PERMISSION_REQUEST = 1;
    private static final int PICK_CONTACT = 3;
    /**
     * Set to "sms" or "email" by the option buttons; onActivityResult reads numbers only for "sms"
     * and emails for any other value, including the empty start value.
     */
    private String emailOrSMS = "";

    /**
     * Must be called before showPopUpWindow; it also clears the cash-drawer flag and any earlier
     * attachment so a reused instance starts without them.
     */
    public void initialize(Activity activity, View view, SessionManager sessionManager, Transaction transaction, boolean fromHistory) {
        mActivity = activity;
        mView = view;
        mSessionManager = sessionManager;
        mTransaction = transaction;
        mFromHistory = fromHistory;
        mOpenCashDrawerAfterPrinting = false;
        mAttachmentBitmap = null;
    }

    /**
     * Builds and shows the options popup at the display's full size; for example a 1080x1920
     * display gives a 1080x1920 window. View, email and print follow their flags, while the SMS
     * button follows whether the device reports telephony.
     */
    public void showPopUpWindow(String title, String question, boolean showViewReceipt, boolean showSMSReceipt, boolean showEmailReceipt, boolean showPrintReceipt) {
        if (mActivity != null) {
            if (mView != null) {
                if (mSessionManager != null) {
                    View popupView = mActivity.getLayoutInflater().inflate(R.layout.receipt_options_popup, null);
                    TextView titleTextView = (TextView) popupView.findViewById(R.id.textViewTitle);
                    TextView questionTextView = (TextView) popupView.findViewById(R.id.textViewQuestion);
                    Button viewButton = (Button) popupView.findViewById(R.id.buttonView);
                    Button emailButton = (Button) popupView.findViewById(R.id.buttonEmail);
                    Button smsButton = (Button) popupView.findViewById(R.id.buttonSMS);
                    Button printButton = (Button) popupView.findViewById(R.id.buttonPrint);
                    Button cancelButton = (Button) popupView.findViewById(R.id.buttonCancel);
                    Display display = mActivity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;
                    popupView.setLayoutParams(new LinearLayout.LayoutParams(width,height));
                    popupView.requestLayout();

                    mReceiptOptionsPopupWindow = new PopupWindow(popupView, width, height);
                    mReceiptOptionsPopupWindow.setOutsideTouchable(false);

                    // On API 23+ the SMS permission must be granted at runtime before SMS can be used
                    apiLevel = Build.VERSION.SDK_INT;
                    int smsPermission = mActivity.checkCallingOrSelfPermission("android.permission.SEND_SMS");
                    // Below API 23 the permission is granted at install time, so smsAllowed is
                    // true there whatever the runtime check returns.
                    boolean smsAllowed = apiLevel < 23 || smsPermission == PackageManager.PERMISSION_GRANTED;
                    if (!smsAllowed) {
                        // The user's answer arrives asynchronously, so this popup keeps the
                        // smsAllowed value computed above; a popup built later sees the new grant.
                        requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, SMS_PERMISSION_REQUEST);
                    }

                    // A null or empty title or question leaves the text from the layout in place.
                    if (title != null && !title.isEmpty()) {
                        titleTextView.setText(title);
                    }

                    if (question != null && !question.isEmpty()) {
                        questionTextView.setText(question);
                    }

                    viewButton.setVisibility(showViewReceipt ? View.VISIBLE : View.GONE);
                    viewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each choice closes this popup before requesting the receipt, so the
                            // popup opened by onReceiptReceived never stacks on top of it.
                            mReceiptOptionsPopupWindow.dismiss();
                            mReceiptOptionsPopupWindow = null;
                            viewReceipt();
                        }
                    });

                    emailButton.setVisibility(showEmailReceipt ? View.VISIBLE : View.GONE);
                    emailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Remembers the channel so that a later contact pick reads email
                            // addresses rather than phone numbers.
                            emailOrSMS = "email";
                            mReceiptOptionsPopupWindow.dismiss();
                            mReceiptOptionsPopupWindow = null;
                            emailReceipt();
                        }
                    });

                    PackageManager packageManager = mActivity.getPackageManager();
                    // FEATURE_TELEPHONY decides whether the SMS button is shown at all; devices
                    // without telephony never see it.
                    boolean hasSMS = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

                    if (packageManager != null && hasSMS) {
                        smsButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        smsButton.setVisibility(View.GONE);
                    }
                    smsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emailOrSMS = "sms";
                            mReceiptOptionsPopupWindow.dismiss();
                            mReceiptOptionsPopupWindow = null;
                            smsReceipt();
                        }
                    });
                    // The SMS button stays visible but ignores taps while the permission is
                    // missing. This is rechecked each time the popup is built, after the listener,
                    // which would make the button clickable again.
                    smsButton.setClickable(smsAllowed);

                    printButton.setVisibility(showPrintReceipt ? View.VISIBLE : View.GONE);
                    printButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mReceiptOptionsPopupWindow.dismiss();
                            mReceiptOptionsPopupWindow = null;
                            printReceipt();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mReceiptOptionsPopupWindow.dismiss();
                            mReceiptOptionsPopupWindow = null;
                            // Cancel closes the popup and pops the back stack entry, leaving
                            // without fetching a receipt.
                            getFragmentManager().popBackStack();
                        }
                    });

                    // mView only anchors the window to the activity's window; the popup itself is
                    // centered on screen.
                    mReceiptOptionsPopupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
                }
            }
        }
    }

    /**
     * Accepts any string that contains '@': "a@b" and "a@x;b@y" pass and "abc" fails. The argument
     * must be non-null, since contains is called on it directly.
     */
    protected boolean isValidEmail(String emailAddress) {
        boolean isValid = false;

        if (emailAddress.contains("@")) {
            isValid = true;
        }

        return isValid;
    }


    /**
     * Builds the dialog from getActivity(), so the fragment must still be attached when this is
     * called.
     */
    protected void showAlertDialog(String title, String message, String buttonLabel) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the recipient and notes popup for an email or SMS receipt, configured by
     * mReceiptOption. receiptCC serves as the prefilled recipient, the sender and the CC, and
     * receiptBCC as prefill and BCC.
     */
    protected void showSendReceiptPopup(final String receiptURL, final String receiptCC, final String receiptBCC, final String receiptMessage) {
        if (mActivity != null) {
            if (mView != null) {
                if (mSessionManager != null) {
                    View popupView = mActivity.getLayoutInflater().inflate(R.layout.send_receipt_popup, null);
                    TextView cancelTextView = (TextView) popupView.findViewById(R.id.textViewCancel);
                    TextView sendTextView = (TextView) popupView.findViewById(R.id.textViewSend);
                    Display display = mActivity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;
                    popupView.setLayoutParams(new LinearLayout.LayoutParams(width,height));
                    popupView.requestLayout();

                    // Stored in a field rather than a local so the contact-picker result can write
                    // into it after this method returns.
                    toEditText = (EditText) popupView.findViewById(R.id.editTextTo);
                    Button btAddEmailOrPhoneNumber = (Button) popupView.findViewById(R.id.btAddFromContact);

                    final EditText notesEditText = (EditText) popupView.findViewById(R.id.editTextNotes);
                    mAttachmentImageButton = (ImageButton) popupView.findViewById(R.id.imageButtonAttachment);

                    mSendReceiptPopup = new PopupWindow(popupView, width, height);
                    mSendReceiptPopup.setOutsideTouchable(false);

                    // The receipt's message from the session manager is the editable starting text
                    // of the notes.
                    notesEditText.setText(receiptMessage);

                    if (mReceiptOption == ReceiptOption.EmailReceipt) {
                        toEditText.setHint("Email Address");
                        toEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        mAttachmentImageButton.setVisibility(View.VISIBLE);

                        if (!mFromHistory) {
                            // CC and BCC are joined with ';': "a@x" and "b@y" give "a@x;b@y", an
                            // empty CC with "b@y" gives "b@y", and "a@x" with an empty BCC gives
                            // "a@x;". Both values must be non-null because isEmpty is called on
                            // them.
                            String toEmail = receiptCC;

                            if (!toEmail.isEmpty()) {
                                toEmail += ";";
                            }
                            if (!receiptBCC.isEmpty()) {
                                toEmail += receiptBCC;
                            }

                            toEditText.setText(toEmail);
                        }
                    }
                    else if (mReceiptOption == ReceiptOption.SMSReceipt) {
                        toEditText.setHint("Phone Number");
                        toEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                        // Only the email path sends an attachment, so the attachment button is
                        // hidden for SMS.
                        mAttachmentImageButton.setVisibility(View.GONE);
                    }
                    btAddEmailOrPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chooseContactEmailOrSMS();
                        }
                    });

                    cancelTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSendReceiptPopup.dismiss();
                            mSendReceiptPopup = null;
                            getFragmentManager().popBackStack();
                        }
                    });

                    sendTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The receipt's CC address also serves as the sender passed to
                            // sendEmail.
                            String sendFrom = receiptCC;
                            final String sendTo = toEditText.getText().toString();
                            String sendCC = receiptCC;
                            String sendBCC = receiptBCC;
                            String subject;
                            String message;
                            // An invalid email is reported with the popup left open so the
                            // address can be corrected. popBackStack runs only after a send.
                            if (mReceiptOption == ReceiptOption.EmailReceipt && !isValidEmail(sendTo)) {
                                showAlertDialog("Invalid Email:","Please enter valid email.","Okay");
                                return;
                            }
                            // Reached only when the address check passed or the channel is SMS;
                            // the popup closes before sending.
                            mSendReceiptPopup.dismiss();
                            mSendReceiptPopup = null;
                            mNotes = notesEditText.getText().toString();

                            if (mReceiptOption == ReceiptOption.EmailReceipt) {
                                subject = "Your Attached Receipt";
                                // With notes "Thanks" and URL U the body is "Thanks", a blank
                                // line, "View your receipt at: ", a blank line, then U, with a
                                // CRLF pair after each part.
                                message = mNotes + "\r\n\r\n" + "View your receipt at: \r\n\r\n" + receiptURL + "\r\n\r\n";

                                // mAttachmentBitmap is whatever the camera or gallery last
                                // returned, or null, in which case no attachment data is sent.
                                sendEmail(sendFrom, sendTo, sendCC, sendBCC, subject, message, mAttachmentBitmap);
                                getFragmentManager().popBackStack();
                            }
                            else if (mReceiptOption == ReceiptOption.SMSReceipt) {

                                message = mNotes + "\r\n\r\n" + "View your receipt at: \r\n\r\n" + receiptURL + "\r\n\r\n";

                                sendSMS(sendTo, message);
                                getFragmentManager().popBackStack();
                            }
                        }
                    });

                    // A fresh attachment menu is built on each tap and held only in a local; each
                    // option closes the menu first, and the picture arrives later through
                    // onActivityResult.
                    mAttachmentImageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View popupView = mActivity.getLayoutInflater().inflate(R.layout.attachment_options_popup, null);
                            TextView takePictureTextView = (TextView) popupView.findViewById(R.id.textViewTakePicture);
                            TextView choosePictureTextView = (TextView) popupView.findViewById(R.id.textViewChoosePicture);
                            TextView cancelTextView = (TextView) popupView.findViewById(R.id.textViewCancel);

                            final PopupWindow attachmentPopupWindow;
                            attachmentPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            takePictureTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    attachmentPopupWindow.dismiss();
                                    takePicture();
                                }
                            });

                            choosePictureTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    attachmentPopupWindow.dismiss();
                                    choosePicture();
                                }
                            });

                            cancelTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    attachmentPopupWindow.dismiss();
                                }
                            });

                            attachmentPopupWindow.showAtLocation(mView, Gravity.BOTTOM, 0, 0);
                        }
                    });

                    // Routed through runOnUiThread so the popup is shown on the UI thread
                    // whichever thread delivered the receipt. setFocusable followed by update()
                    // applies focus to the window already showing, so its edit texts can take
                    // keyboard input.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSendReceiptPopup.showAtLocation(mView, Gravity.CENTER, 0, 0);
                            mSendReceiptPopup.setFocusable(true);
                            mSendReceiptPopup.update();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            switch (requestCode) {
                case TAKE_PICTURE: {
                    Bundle extras = data.getExtras();

                    // A camera intent without an output URI returns a small bitmap in the "data"
                    // extra; a null bitmap leaves the button image unchanged.
                    mAttachmentBitmap = (Bitmap) extras.get("data");
                    if (mAttachmentBitmap != null) {
                        if (mAttachmentImageButton != null) {
                            mAttachmentImageButton.setImageBitmap(mAttachmentBitmap);
                        }
                    }

                    break;
                }
                case CHOOSE_PICTURE: {
                    Uri uri = data.getData();
                    try {
                        // The assignment happens only if getBitmap returns, so after an
                        // IOException the previous attachment, if any, is kept.
                        mAttachmentBitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), uri);
                        if (mAttachmentBitmap != null) {
                            if (mAttachmentImageButton != null) {
                                mAttachmentImageButton.setImageBitmap(mAttachmentBitmap);
                            }
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case PICK_CONTACT:

                    final ArrayList<HashMap<String, String>> numberValues = new ArrayList<HashMap<String, String>>();
                    final ArrayList<HashMap<String, String>> emailValues = new ArrayList<HashMap<String, String>>();
                    Uri contactInformation = data.getData();
                    ContentResolver contentResolver = getActivity().getContentResolver();
                    // Queries the picked contact's URI and loops over its rows, looking up that
                    // contact's phone numbers or emails by _ID.
                    Cursor cursor = contentResolver.query(contactInformation, null, null, null, null);

                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            if(emailOrSMS.equals("sms")){
                                String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                                // HAS_PHONE_NUMBER is compared to 1, so the phone table is queried
                                // only for contacts that report at least one number.
                                if (Integer.valueOf(hasPhoneNumber) == 1) {
                                    // Query and loop for every phone number of the contact
                                    Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                            " = ?", new String[] { id }, null);
                                    while (phoneCursor.moveToNext()) {
                                        String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        // An empty number clears the recipient field instead of
                                        // being listed; each non-empty one becomes a one-entry map
                                        // shown by the picker dialog.
                                        if(phoneNumber.isEmpty()){
                                            toEditText.setText("");
                                        } else {
                                            HashMap<String, String> numbersFound = new HashMap<String, String>();
                                            numbersFound.put("Phone Number", phoneNumber);
                                            numberValues.add(numbersFound);
                                        }
                                    }
                                    phoneCursor.close();
                                }
                                // With one or more numbers the user picks from a list; with two
                                // numbers, tapping the second gives which = 1 and writes that
                                // number into the recipient field.
                                if(numberValues.size()>=1){
                                    SimpleAdapter adapter = new SimpleAdapter(getActivity(), numberValues, android.R.layout.two_line_list_item, new String[]{"Phone Number"}, new int[]{android.R.id.text1});
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    AlertDialog dialog = builder.setTitle("Select Phone")
                                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    HashMap<String, String> phone = numberValues.get(which);
                                                    toEditText.setText(phone.get("Phone Number"));
                                                    dialog.dismiss();
                                                }
                                            }).create();

                                    dialog.show();
                                }
                            } else {
                                // Query and loop for every email of the contact
                                Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);

                                while (emailCursor.moveToNext()) {
                                    String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    if(email.isEmpty()){
                                        toEditText.setText("");
                                    } else {
                                        HashMap<String, String> emails = new HashMap<String, String>();
                                        emails.put("Email", email);
                                        emailValues.add(emails);
                                    }
                                }
                                emailCursor.close();
                            }
                            // This check sits outside the SMS/email branch but inside the row
                            // loop; in SMS mode emailValues stays empty, so only the phone dialog
                            // can appear.
                            if(emailValues.size()>=1){
                                SimpleAdapter adapter = new SimpleAdapter(getActivity(), emailValues, android.R.layout.two_line_list_item, new String[]{"Email"}, new int[]{android.R.id.text1});
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                AlertDialog dialog = builder.setTitle("Select Email")
                                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                HashMap<String, String> email = emailValues.get(which);
                                                toEditText.setText(email.get("Email"));
                                                dialog.dismiss();
                                            }
                                        }).create();

                                dialog.show();
                            }
                        }
                    }
                    // The contact cursor is closed after all rows are read; the per-contact
                    // cursors are closed inside the loop.
                    cursor.close();
                    break;
            }
        }
    }

    /**
     * Starts the contact picker only when some activity can handle the pick intent; otherwise the
     * tap does nothing.
     */
    protected void chooseContactEmailOrSMS(){
        Intent lookAtContacts = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        if (lookAtContacts.resolveActivity(getActivity().getPackageManager()) != null) {
            lookAtContacts.putExtra("additional", "phone-multi");
            startActivityForResult(lookAtContacts, PICK_CONTACT);
        }
    }

    /**
     * The camera is launched only if an app resolves the capture intent, so devices without one
     * ignore the tap.
     */
    protected void takePicture(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, TAKE_PICTURE);
        }
    }

    /**
     * Wraps the image request in a chooser titled "Select Photo"; the URI of the chosen image
     * returns under CHOOSE_PICTURE.
     */
    protected void choosePicture(){
        Intent selectPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);

        selectPictureIntent.setType("image/*");
        selectPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(selectPictureIntent,"Select Photo"), CHOOSE_PICTURE);
    }

    /**
     * Shows the copy-type popup. Unlike the other show methods it has no null guards, so
     * initialize must have supplied the activity and view.
     */
    protected void showPrintReceiptPopup(final String receiptURL) {
        View popupView = mActivity.getLayoutInflater().inflate(R.layout.receipt_types_popup, null);
        Button customerCopyButton = (Button) popupView.findViewById(R.id.buttonCustomerCopy);
        Button merchantCopyButton = (Button) popupView.findViewById(R.id.buttonMerchantCopy);
        Button customerCopyAndMerchantCopyButton = (Button) popupView.findViewById(R.id.buttonCustomerCopyAndMerchantCopy);
        Button cancelButton = (Button) popupView.findViewById(R.id.buttonCancel);
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        popupView.setLayoutParams(new LinearLayout.LayoutParams(width,height));
        popupView.requestLayout();

        mReceiptTypesPopup = new PopupWindow(popupView, width, height);
        mReceiptTypesPopup.setOutsideTouchable(false);

        customerCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReceiptTypesPopup.dismiss();
                mReceiptTypesPopup = null;
                mPrintReceiptType = ReceiptType.CustomerCopy;
                // The footer string labels the printed copy; the back stack is popped right away
                // without waiting for the printer, whose result comes back through
                // onReceiptPrinted.
                requestPrint(receiptURL,"Customer Copy");
                getFragmentManager().popBackStack();
            }
        });

        merchantCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReceiptTypesPopup.dismiss();
                mReceiptTypesPopup = null;
                mPrintReceiptType = ReceiptType.MerchantCopy;
                requestPrint(receiptURL,"Merchant Copy");

                // Same steps as the customer copy with the merchant label; nothing is deferred, so
                // the pending flag stays false.
                getFragmentManager().popBackStack();
            }
        });

        customerCopyAndMerchantCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReceiptTypesPopup.dismiss();
                mReceiptTypesPopup = null;
                mPrintReceiptType = ReceiptType.CustomerCopyAndMerchantCopy;

                // The merchant copy is printed once the customer copy has finished
                mReceiptURL = receiptURL;
                // Set before requestPrint so the flag is already true when the customer copy's
                // printed callback arrives.
                mPrintMerchantReceiptCopyPending = true;
                requestPrint(receiptURL,"Customer Copy");

                getFragmentManager().popBackStack();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReceiptTypesPopup.dismiss();
                mReceiptTypesPopup = null;
                getFragmentManager().popBackStack();
            }
        });

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mReceiptTypesPopup.showAtLocation(mView, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Each entry point sets the option and then requests the receipt; that order matters because
     * onReceiptReceived switches on mReceiptOption.
     */
    public void viewReceipt() {
        mReceiptOption = ReceiptOption.ViewReceipt;

        requestReceipt();
    }

    public void emailReceipt() {
        mReceiptOption = ReceiptOption.EmailReceipt;

        requestReceipt();
    }

    public void smsReceipt() {
        mReceiptOption = ReceiptOption.SMSReceipt;

        requestReceipt();
    }

    public void printReceipt() {
        mReceiptOption = ReceiptOption.PrintReceipt;

        requestReceipt();
    }

    /**
     * Passes this fragment as the callback, so the session manager answers through
     * onReceiptReceived; with no session manager nothing is requested and no popup follows.
     */
    protected void requestReceipt() {
        if (mSessionManager != null) {
            mSessionManager.getReceipt(this, mTransaction);
        }
    }

    /**
     * Pops this fragment's back stack entry, then puts a ReceiptFragment showing the URL in
     * R.id.container and adds it to the back stack under "ReceiptFragment".
     */
    protected void showReceipt(String receiptURL) {
        FragmentManager fragmentManager = mActivity.getFragmentManager();

        if (fragmentManager != null) {
            getFragmentManager().popBackStack();
            ReceiptFragment receiptFragment = new ReceiptFragment();
            receiptFragment.showURL(receiptURL);
            fragmentManager.beginTransaction().replace(R.id.container, receiptFragment).addToBackStack("ReceiptFragment").commit();
        }
    }

    /**
     * A non-null bitmap is turned into a JPEG Base64 string by the session manager and sent as
     * "Receipt.jpg"; with no bitmap the attachment data stays null.
     */
    protected void sendEmail(final String sendFrom, final String sendTo, final String sendCC, final String sendBCC, final String subject, final String message, final Bitmap bitmap) {
        if (mSessionManager != null) {
            String attachmentData = null;

            if (bitmap != null) {
                attachmentData = mSessionManager.encodeBitmapToJPGBase64(bitmap);
            }

            mSessionManager.sendEmail(this, mTransaction, sendFrom, sendTo, sendCC, sendBCC, subject, message,"Receipt.jpg", attachmentData);
        }
    }

    protected void sendSMS(final String sendTo, final String message) {
        if (mSessionManager != null) {
            mSessionManager.sendSMS(this, sendTo, message);
        }
    }

    /**
     * No null check on the session manager here; the print path is reached only after a receipt
     * was fetched through it.
     */
    protected void requestPrint(String receiptURL, String footer) {
        mSessionManager.printReceipt(this, receiptURL, footer);
    }

    protected void openCashDrawer() {
        mSessionManager.openCashDrawer();
    }

    @Override
    public void onReceiptSaved(Transaction transaction, String receiptURL, String receiptCC, String receiptBCC, String receiptMessage) {
        
    }

    @Override
    public void onReceiptReceived(Transaction transaction, String receiptURL, String receiptCC, String receiptBCC, String receiptMessage) {
        // Switching on a null enum throws NullPointerException, so mReceiptOption must have been
        // set by one of the four entry points. Email and SMS share one popup, which sets itself up
        // from the option.
        switch (mReceiptOption) {
            case ViewReceipt:
                showReceipt(receiptURL);
                break;
            case EmailReceipt:
                showSendReceiptPopup(receiptURL, receiptCC, receiptBCC, receiptMessage);
                break;
            case SMSReceipt:
                showSendReceiptPopup(receiptURL, receiptCC, receiptBCC, receiptMessage);
                break;
            case PrintReceipt:
                showPrintReceiptPopup(receiptURL);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiptEmailSent(Transaction transaction, boolean success) {

    }

    @Override
    public void onReceiptSMSSent(Transaction transaction, boolean success) {

    }

    @Override
    public void onReceiptPrinted(Transaction transaction, boolean success) {
        // For a two-copy print the first callback clears the flag and starts the merchant copy,
        // and the next callback takes the else branch. The success argument is not consulted on
        // either path.
        if (mPrintMerchantReceiptCopyPending) {
            mPrintMerchantReceiptCopyPending = false;
            requestPrint(mReceiptURL, "Merchant Copy");
        }
        else {

            if (mOpenCashDrawerAfterPrinting) {
                mOpenCashDrawerAfterPrinting = false;
                openCashDrawer();
            }

            // The toast is posted through runOnUiThread so it can be shown whichever thread
            // delivers the printed callback.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String statusMessage = "Receipt is ready";
                    Toast.makeText(mActivity, String.valueOf(statusMessage), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onReceiptStatus(Transaction transaction, PrinterStatus printerStatus) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Saved in onAttach, before onResume replaces the action bar, so the stored state is the
        // host's state from before this fragment.
        saveActionBarStates();
    }

    @Override
    public void onDetach() {
        // Restored before super.onDetach, while getActivity() still returns the host.
        restoreActionBarStates();

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the replacement action bar state is reapplied when the fragment
        // comes back into view.
        updateActionBarStates();
    }

    public void updateActionBarStates() {
        // The cast requires the host to be a MainActivity, and it throws ClassCastException
        // otherwise; a null activity skips the update.
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            // Replaces the host's action bar state with a fixed state built here.
            mainActivity.updateActionBarStates(new ActionBarStates("", false, false));
        }
    }

    public void saveActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            // Keeps the state object returned by the host, later passed back unchanged in
            // restoreActionBarStates.
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            // If saveActionBarStates never ran with an attached MainActivity, this passes the
            // field's initial null.
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }
}
