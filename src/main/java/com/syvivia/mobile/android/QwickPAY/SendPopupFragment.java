/*
 * Lets the user enter an email address or phone number and a note, optionally attach a photo, and
 * hands the result to a SendPopupAdapter to send or cancel. initialize supplies the address type,
 * prefilled text, receipt link, attachment and callback, and onViewCreated then fills the fields
 * and sets the touch handlers from them. The add and attachment buttons start contact picking,
 * camera capture or a photo chooser, asking for runtime permission first on Android M and later.
 * onActivityResult appends picked addresses to the To field or stores a new bitmap. Option and
 * warning popups are added to the back stack and call back through this fragment's popup
 * interfaces.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SendPopupFragment extends Fragment implements OptionsPopupAdapter, MessagePopupAdapter
{
    protected EditText mToEditText;
    protected EditText mNotesEditText;
    protected ImageButton mAttachmentImageButton;

    private ActionBarStates mSavedActionBarStates = null;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult dispatch on, so each must
     * stay distinct.
     */
    private static final int TAKE_PICTURE = 9001;
    private static final int CHOOSE_PICTURE = 9002;
    private static final int PICK_CONTACT = 9003;
    private static final int READ_CONTACTS_PERMISSION_REQUEST = 9101;
    private static final int CAMERA_PERMISSION_REQUEST = 9102;

    /**
     * Selects the hint, keyboard, validation, send callback and which contact data is looked up;
     * only Email and SMS are handled, and any other value makes the send touch do nothing.
     */
    protected AddressType mAddressType = AddressType.Email;

    /**
     * Appended to the body as a link line when not empty; it must not be null, since send calls
     * isEmpty on it.
     */
    protected String mReceiptURL = "";
    protected String mReceiptTo = "";
    protected String mReceiptCC = "";
    protected String mReceiptBCC = "";
    protected String mReceiptMessage = "";

    /**
     * Forced to false in onViewCreated for SMS.
     */
    protected boolean mAllowAttachment = false;

    /**
     * Starts as the bitmap from initialize, is replaced by a captured or chosen photo, and is
     * passed with the email.
     */
    protected Bitmap mAttachmentBitmap = null;

    protected SendPopupAdapter mSendPopupAdapter = null;

    /**
     * True from showing the invalid-email warning until the next onButton2, which lets onButton2
     * tell a dismissed warning from the Photo Library option.
     */
    private boolean mShowingMessagePopup = false;

    public static final boolean isValidEmail(String emails)
    {
        boolean result = false;

        if(!emails.isEmpty())
        {
            String delimiter = " ";

            emails = emails.replace(",", delimiter);
            emails = emails.replace(";", delimiter);

            String[] emailList = emails.split(delimiter);

            if(emailList != null)
            {
                result = true;
                for(int i = 0; i < emailList.length; i++)
                {
                    String email = emailList[i].trim();
                    if(!email.isEmpty())
                    {
                        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                        {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public SendPopupFragment()
    {
    }

    /**
     * Must run before onViewCreated, which reads every one of these fields to set up the view.
     */
    public void initialize(AddressType addressType, String receiptURL, String receiptTo, String receiptCC, String receiptBCC, String receiptMessage, boolean allowAttachment, Bitmap attachmentBitmap, SendPopupAdapter sendPopupAdapter)
    {
        mAddressType = addressType;
        mReceiptURL = receiptURL;
        mReceiptTo = receiptTo;
        mReceiptCC = receiptCC;
        mReceiptBCC = receiptBCC;
        mReceiptMessage = receiptMessage;
        mAllowAttachment = allowAttachment;
        mAttachmentBitmap = attachmentBitmap;
        mSendPopupAdapter = sendPopupAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_popup, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView cancelTextView = (TextView)view.findViewById(R.id.cancelTextView);
        TextView sendTextView = (TextView)view.findViewById(R.id.sendTextView);
        mToEditText = (EditText)view.findViewById(R.id.toEditText);

        Button addButton = (Button)view.findViewById(R.id.addButton);

        mNotesEditText = (EditText)view.findViewById(R.id.notesEditText);
        mAttachmentImageButton = (ImageButton)view.findViewById(R.id.attachmentImageButton);

        // A preset attachment is shown even when attachments are disabled, because the button is
        // hidden below only when there is no bitmap.
        if(mAttachmentBitmap != null)
        {
            mAttachmentImageButton.setImageBitmap(mAttachmentBitmap);
        }

        mNotesEditText.setText(mReceiptMessage);

        if(mAddressType == AddressType.Email)
        {
            mToEditText.setHint("Email Address");
            mToEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mToEditText.setText(mReceiptTo);
        }
        else if(mAddressType == AddressType.SMS)
        {
            mToEditText.setHint("Phone Number");
            mToEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            mToEditText.setText(mReceiptTo);
            // SMS carries no image, so the attachment button gets no click handler.
            mAllowAttachment = false;
        }

        addButton.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View v) {

                                             chooseContactEmailOrSMS();
                                         }
                                     });

        if(mAllowAttachment)
        {
            mAttachmentImageButton.setOnClickListener(new View.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick(View v) {

                                                              showAttachmentOptionsPopup();
                                                          }
                                                      });
        }
        else
        {
            // With attachments disabled, the button stays visible only as a preview of a bitmap
            // passed in.
            if(mAttachmentBitmap == null) {
                mAttachmentImageButton.setVisibility(View.GONE);
            }
        }

        cancelTextView.setOnTouchListener(new View.OnTouchListener()
                                    {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent event) {
                                            // Acts on ACTION_DOWN, so a press cancels without
                                            // waiting for release; returning false leaves the
                                            // event unconsumed.
                                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                                            {
                                                hideKeyboard();

                                                if(mSendPopupAdapter != null)
                                                {
                                                    mSendPopupAdapter.onCancelSend();
                                                }
                                            }
                                            return false;
                                        }
                                    });

        sendTextView.setOnTouchListener(new View.OnTouchListener()
                                        {
                                            @Override
                                            public boolean onTouch(View view, MotionEvent event) {
                                                if (event.getAction() == MotionEvent.ACTION_DOWN)
                                                {
                                                    hideKeyboard();

                                                    if(mSendPopupAdapter != null)
                                                    {
                                                        String to = "";
                                                        if(mToEditText.getText() != null) {
                                                            to = mToEditText.getText().toString();
                                                        }

                                                        String body = "";
                                                        if(mNotesEditText.getText() != null)
                                                        {
                                                            body = mNotesEditText.getText().toString();
                                                        }

                                                        // Example for both types: body "Thanks" with receipt
                                                        // URL "U" becomes "Thanks", two CRLFs, "View your
                                                        // receipt at: ", two CRLFs, "U" and two CRLFs.
                                                        if(mAddressType == AddressType.Email) {
                                                            // An invalid address shows the warning and returns
                                                            // true, consuming the touch, and the adapter is not
                                                            // called.
                                                            if(isValidEmail(to))
                                                            {
                                                                String subject = "Your Attached Receipt";

                                                                if (!mReceiptURL.isEmpty()) {
                                                                    body += "\r\n\r\nView your receipt at: \r\n\r\n" + mReceiptURL + "\r\n\r\n";
                                                                }

                                                                mSendPopupAdapter.onSendEmail(mReceiptCC, to, mReceiptCC, mReceiptBCC, subject, body, mAttachmentBitmap);
                                                            }
                                                            else
                                                            {
                                                                showInvalidEmailWarning();
                                                                return true;
                                                            }
                                                        }
                                                        else if(mAddressType == AddressType.SMS) {

                                                            // SMS has no address check, so an empty number is
                                                            // still passed on.
                                                            if (!mReceiptURL.isEmpty()) {
                                                                body += "\r\n\r\nView your receipt at: \r\n\r\n" + mReceiptURL + "\r\n\r\n";
                                                            }

                                                            mSendPopupAdapter.onSendSMS(to, body);
                                                        }
                                                    }
                                                }
                                                return false;
                                            }
                                        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Same action bar handling as the selections screen: capture here, show this popup's
        // states in onResume, restore in onDetach.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        restoreActionBarStates();
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateActionBarStates();
    }

    public void updateActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            // The popup shows an empty title with both flags off.
            ActionBarStates actionBarStates = new ActionBarStates("", false, false);
            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    public void hideKeyboard()
    {
        // Uses getActivity() without a null check, so this may run only while the fragment is
        // attached.
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // No view may hold the focus, as in MainActivity.hideKeyboard.
        if (getActivity().getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onButton1()
    {
        // The options popup is popped first, then the camera starts; button 1 is the Take Photo
        // option.
        getFragmentManager().popBackStack();
        takePicture();
    }

    @Override
    public void onButton2()
    {
        // The options popup and the warning both arrive here, so the flag decides whether to open
        // the photo chooser or just clear the flag.
        getFragmentManager().popBackStack();
        if( mShowingMessagePopup )
        {
            mShowingMessagePopup = false;
        }
        else
        {
            choosePicture();
        }
    }

    @Override
    public void onButton3()
    {
    }

    @Override
    public void onButton4()
    {
    }

    @Override
    public void onCancelButton()
    {
        getFragmentManager().popBackStack();
    }

    protected void showInvalidEmailWarning()
    {
        MessagePopupFragment messagePopupFragment = new MessagePopupFragment();

        int cancelButtonType = 1;

        messagePopupFragment.initialize(cancelButtonType, "Invalid Email", "Please enter valid email.", "", "Okay",this);

        // Set before the popup is added so the warning's onButton2 callback finds it true.
        mShowingMessagePopup = true;

        // commitAllowingStateLoss lets the popup be added even after the activity saved its state,
        // though such a popup may not come back after the state is restored.
        getFragmentManager().beginTransaction()
                .add(R.id.container, messagePopupFragment)
                .addToBackStack("MessagePopupFragment")
                .commitAllowingStateLoss();
    }

    protected void chooseContactEmailOrSMS()
    {
        // Below M, permissions are granted at install, so the check applies only from M on;
        // otherwise the permission is requested and onRequestPermissionsResult retries this
        // method.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

            // If no app can pick contacts, nothing happens.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null)
            {
                intent.putExtra("additional", "phone-multi");
                startActivityForResult(intent, PICK_CONTACT);
            }
        }
        else
        {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSION_REQUEST);
        }
    }

    private void showAttachmentOptionsPopup()
    {
        String message = "Select attachment source:";

        OptionsPopupFragment optionsPopupFragment = new OptionsPopupFragment();
        // Of the handlers here, onButton1 starts the camera and onButton2 opens the photo chooser;
        // onButton3 and onButton4 do nothing, matching the two empty labels.
        optionsPopupFragment.initialize("Attachments", message, "Take Photo", "Photo Library", "", "", "Cancel", this);

        getFragmentManager().beginTransaction()
                .add(R.id.container, optionsPopupFragment)
                .addToBackStack("OptionsPopupFragment")
                .commitAllowingStateLoss();
    }

    protected void takePicture()
    {
        // Same permission pattern as contact picking, with CAMERA and its own request code.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // Failures while starting the camera are swallowed, leaving the attachment unchanged.
            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, TAKE_PICTURE);
                }
            } catch (Exception ex) {
            }
        }
        else
        {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    protected void choosePicture()
    {
        try {
            Intent choosePictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
            choosePictureIntent.setType("image/*");
            choosePictureIntent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser lets the user pick which app supplies the image.
            startActivityForResult(Intent.createChooser(choosePictureIntent, "Select Photo"), CHOOSE_PICTURE);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant in the first result retries the action; a denial or an empty result, as on
        // a cancelled request, does nothing, so the user must tap again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if (requestCode == READ_CONTACTS_PERMISSION_REQUEST)
            {
                chooseContactEmailOrSMS();
            }
            else if (requestCode == CAMERA_PERMISSION_REQUEST)
            {
                takePicture();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case READ_CONTACTS_PERMISSION_REQUEST:
            {
                chooseContactEmailOrSMS();
            }
            break;

            case CAMERA_PERMISSION_REQUEST:
            {
                takePicture();
            }
            break;

            case TAKE_PICTURE:
            {
                // No data, as when the user cancels, leaves the current attachment in place.
                if( data == null)
                {
                    return;
                }

                try
                {
                    // Without an output URI, an ACTION_IMAGE_CAPTURE result carries only a small
                    // thumbnail bitmap in the "data" extra.
                    mAttachmentBitmap = (Bitmap)data.getExtras().get("data");

                    // The button may be null when no view exists; the bitmap is still kept and is
                    // shown by onViewCreated if the view is created again.
                    if ((mAttachmentBitmap != null) && (mAttachmentImageButton != null))
                    {
                        mAttachmentImageButton.setImageBitmap(mAttachmentBitmap);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            break;

            case CHOOSE_PICTURE:
            {
                if( data == null)
                {
                    return;
                }

                try
                {
                    Uri selectedImage = data.getData();

                    // getBitmap decodes the whole image behind the content URI; if it throws, the
                    // exception is printed and the previous bitmap stays.
                    mAttachmentBitmap = android.provider.MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);

                    if ((mAttachmentBitmap != null) && (mAttachmentImageButton != null))
                    {
                        mAttachmentImageButton.setImageBitmap(mAttachmentBitmap);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            break;

            case PICK_CONTACT: {

                if (data == null)
                {

                }
                else
                {
                    try {

                        // SimpleAdapter needs one map per row, so each number or address is
                        // wrapped in a map under "Phone Number" or "Email".
                        final ArrayList<HashMap<String, String>> numberInfo = new ArrayList<HashMap<String, String>>();
                        final ArrayList<HashMap<String, String>> emailInfo = new ArrayList<HashMap<String, String>>();

                        // data holds the URI of the picked contact
                        Uri uri = data.getData();

                        ContentResolver contentResolver = getActivity().getContentResolver();
                        // Querying the picked contact's URI gives that contact's row, whose ID
                        // keys the lookup of its phone or email data rows.
                        Cursor cursor = contentResolver.query(uri, null, null, null, null);
                        try {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                                if (mAddressType == AddressType.SMS) {
                                    // HAS_PHONE_NUMBER is read as a string and parsed; 1 means the
                                    // contact has at least one number, otherwise no phone query is
                                    // made.
                                    if (Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {
                                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                        try {
                                        while (phoneCursor.moveToNext()) {
                                            String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            // Blank numbers are skipped so the list offers only
                                            // usable entries.
                                            if (number.isEmpty()) {
                                                continue;
                                            }

                                            HashMap<String, String> numberRow = new HashMap<String, String>();

                                            numberRow.put("Phone Number", number);

                                            numberInfo.add(numberRow);
                                        }
                                        } finally {
                                            phoneCursor.close();
                                        }
                                    }

                                    // The list is shown even when it holds one number, so the user
                                    // still picks it.
                                    if (numberInfo.size() >= 1) {
                                        final ListAdapter adapter = new SimpleAdapter(getActivity(), numberInfo, android.R.layout.two_line_list_item, new String[]{"Phone Number"}, new int[]{android.R.id.text1});

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                                .setTitle("Select Phone")
                                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // which is a position in numberInfo, since the
                                                        // dialog's adapter was built from that same list.
                                                        HashMap<String, String> selectedPerson = numberInfo.get(which);

                                                        String to = "";
                                                        if(mToEditText.getText() != null) {
                                                            to = mToEditText.getText().toString();
                                                        }
                                                        String number = selectedPerson.get("Phone Number");
                                                        // A picked value is appended after a ";", so To
                                                        // "555" plus pick "777" gives "555;777"; with an
                                                        // empty field the pick replaces it.
                                                        if (to.isEmpty()) {
                                                            to = number;
                                                        } else {
                                                            to += ";" + number;
                                                        }

                                                        mToEditText.setText(to);

                                                        dialog.dismiss();
                                                    }
                                                });

                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                } else {
                                    Cursor emailCursor = contentResolver.query(
                                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    try {
                                    while (emailCursor.moveToNext()) {
                                        String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                        if (email.isEmpty()) {
                                            continue;
                                        }

                                        HashMap<String, String> emailRow = new HashMap<String, String>();

                                        emailRow.put("Email", email);

                                        emailInfo.add(emailRow);
                                    }
                                    } finally {
                                        emailCursor.close();
                                    }
                                }

                                // In SMS mode emailInfo stays empty, so this dialog appears only
                                // for email.
                                if (emailInfo.size() >= 1) {
                                    final ListAdapter adapter = new SimpleAdapter(getActivity(), emailInfo, android.R.layout.two_line_list_item, new String[]{"Email"}, new int[]{android.R.id.text1});

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                            .setTitle("Select Email")
                                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    HashMap<String, String> selectedPerson = emailInfo.get(which);

                                                    String to = "";
                                                    if(mToEditText.getText() != null) {
                                                        to = mToEditText.getText().toString();
                                                    }
                                                    String email = selectedPerson.get("Email");
                                                    if (to.isEmpty()) {
                                                        to = email;
                                                    } else {
                                                        to += ";" + email;
                                                    }

                                                    mToEditText.setText(to);

                                                    dialog.dismiss();
                                                }
                                            });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        }

                        } finally {
                            // The contact cursor is closed even if building a dialog throws; the
                            // outer catch prints every exception, including a failed query.
                            cursor.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            break;
        }
    }
}
