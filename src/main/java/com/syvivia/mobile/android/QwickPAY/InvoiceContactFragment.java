/*
 * Lets the user fill in or edit a customer's contact details and a transaction's invoice fields.
 * The form starts from the ContactInfo and TransactionInfo handed to initialize, or from a contact
 * picked in the device's contact list. On save it reads every field, then inserts or updates rows
 * in the system contacts provider depending on whether the contact was already found. It then
 * copies the values back into the shared ContactInfo and TransactionInfo objects and reports the
 * ContactInfo to the AddContactAdapter. The action bar state is saved on attach, replaced on
 * resume and restored on detach. initialize must run before the fragment is shown, since
 * onViewCreated and the save path read the objects it sets.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.TransactionInfo;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class InvoiceContactFragment
        extends Fragment
        implements OptionsPopupAdapter
{
    /**
     * Request code passed to startActivityForResult for the contact picker; onActivityResult acts
     * only on results carrying this code.
     */
    public static final int PICK_CONTACT = 1;

    /**
     * Shared with the caller through initialize; the save path writes the edited values into this
     * same object, so it must be non-null by the time save is chosen.
     */
    private ContactInfo mContactInfo;
    /**
     * Written in place by saveTransactionInformation on save, so it must also be non-null by then.
     */
    private TransactionInfo mTransactionInfo;

    /**
     * Chooses between inserting a new contact (false) and updating existing rows matched by
     * display name (true) when saving.
     */
    private boolean mContactFound = false;

    /**
     * Optional listener given the saved ContactInfo; when null the callback is skipped.
     */
    private AddContactAdapter mAddContactAdapter = null;

    private EditText mPromptFirstName;
    private EditText mPromptLastName;
    private EditText mPromptAddress1;
    private EditText mPromptAddress2;
    private EditText mPromptCity;
    private EditText mPromptState;
    private EditText mPromptZipPostal;
    private EditText mPromptPhone;
    private EditText mPromptEmail;
    private EditText mPromptInvoiceNumber;
    private EditText mPromptPurchaseOrder;
    private EditText mPromptNotes;

    /**
     * Snapshot of the form taken when save is chosen; createNewContact and updateContact build
     * their operations from these fields rather than from the EditTexts, so they must be filled
     * first.
     */
    private String mFirstName;
    private String mLastName;
    private String mAddress1;
    private String mAddress2;
    private String mCity;
    private String mState;
    private String mZipPostalCode;
    private String mPhoneNumber;
    private String mEmailAddress;

    /**
     * Action bar state in force before this fragment attached, put back on detach.
     */
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Contact Details";

    private int apiLevel;

    /**
     * Request code checked by onRequestPermissionsResult; it shares the value 1 with PICK_CONTACT,
     * but the two arrive through different callbacks.
     */
    private static final int PERMISSION_REQUEST_CODE_CONTACTS = 1;

    /**
     * Stores references only, so the edits made on save are seen by whoever passed these objects
     * in.
     */
    public void initialize( AddContactAdapter addContactAdapter, ContactInfo contactInfo, boolean contactFound, TransactionInfo transactionInfo )
    {
        mAddContactAdapter = addContactAdapter;
        mContactInfo = contactInfo;
        mContactFound = contactFound;
        mTransactionInfo = transactionInfo;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.fragment_invoice_contact, container, false );
        return rootView;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Needed so the framework calls onCreateOptionsMenu and routes the save and contact-list
        // items to onOptionsItemSelected.
        setHasOptionsMenu( true );
    }


    @Override
    public void onViewCreated( View theView, Bundle savedInstanceState )
    {
        super.onViewCreated( theView, savedInstanceState );

        mPromptFirstName = ( EditText ) theView.findViewById( R.id.mPrompt_first_name );
        mPromptLastName = ( EditText ) theView.findViewById( R.id.mPrompt_last_name );
        mPromptInvoiceNumber = ( EditText ) theView.findViewById( R.id.mPrompt_invoice_number );
        mPromptPurchaseOrder = ( EditText ) theView.findViewById( R.id.mPrompt_purchase_order );
        mPromptEmail = ( EditText ) theView.findViewById( R.id.mPrompt_email );
        mPromptPhone = ( EditText ) theView.findViewById( R.id.mPrompt_phone );
        mPromptAddress1 = ( EditText ) theView.findViewById( R.id.mPrompt_address1 );
        mPromptAddress2 = ( EditText ) theView.findViewById( R.id.mPrompt_address2 );
        mPromptCity = ( EditText ) theView.findViewById( R.id.mPrompt_city );
        mPromptState = ( EditText ) theView.findViewById( R.id.mPrompt_state );
        mPromptZipPostal = ( EditText ) theView.findViewById( R.id.mPrompt_zipPostal );
        mPromptNotes = ( EditText ) theView.findViewById( R.id.mPrompt_notes );

        // Either object may be null; each block fills its own fields only when its object is
        // present and leaves the rest empty.
        if( mContactInfo != null )
        {
            mPromptFirstName.setText( mContactInfo.FirstName );
            mPromptLastName.setText( mContactInfo.LastName );
            mPromptAddress1.setText( mContactInfo.Address1 );
            mPromptAddress2.setText( mContactInfo.Address2 );
            mPromptCity.setText( mContactInfo.City );
            mPromptState.setText( mContactInfo.State );
            mPromptZipPostal.setText( mContactInfo.Zip );
            mPromptPhone.setText( mContactInfo.Phone );
            mPromptEmail.setText( mContactInfo.Email );
        }

        if( mTransactionInfo != null )
        {
            mPromptInvoiceNumber.setText( mTransactionInfo.InvoiceNumber );
            mPromptPurchaseOrder.setText( mTransactionInfo.PurchaseOrder );
            mPromptNotes.setText( mTransactionInfo.Notes );
        }

        // Check for running SDK Version
        apiLevel = Build.VERSION.SDK_INT;

        //Show the option to disable invoiceNumber
        final boolean DISABLE_INVOICE_NUMBER_FEATURE = true;
        if( DISABLE_INVOICE_NUMBER_FEATURE )
        {
            // The flag is a local constant set to true, so the invoice number field always shows
            // its value but cannot be edited here; saveTransactionInformation still reads it back
            // on save.
            mPromptInvoiceNumber.setEnabled( false );
        }
    }

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        // Captured before onResume replaces the bar with this fragment's title, so
        // restoreActionBarStates on detach puts back the previous screen's state rather than this
        // one.
        saveActionBarStates( );
    }

    @Override
    public void onDetach( )
    {
        restoreActionBarStates( );
        super.onDetach( );
    }

    @Override
    public void onResume( )
    {
        super.onResume( );
        updateActionBarStates( );
    }


    /**
     * Sets the title to mTitle with both flags true; getActivity is null when detached, and then
     * nothing happens. The cast expects the host to be MainActivity.
     */
    public void updateActionBarStates( )
    {
        MainActivity mainActivity = ( MainActivity )getActivity( );
        if( mainActivity != null )
        {
            ActionBarStates states = new ActionBarStates( mTitle, true, true );
            mainActivity.updateActionBarStates( states );
        }
    }

    public void saveActionBarStates( )
    {
        MainActivity mainActivity = ( MainActivity )getActivity( );
        if( mainActivity != null )
        {
            mSavedActionBarStates = mainActivity.getActionBarStates( );
        }
    }

    /**
     * If saveActionBarStates ran with no activity, mSavedActionBarStates is still null and that
     * null is passed on.
     */
    public void restoreActionBarStates( )
    {
        MainActivity mainActivity = ( MainActivity )getActivity( );
        if( mainActivity != null )
        {
            mainActivity.updateActionBarStates( mSavedActionBarStates );
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        super.onCreateOptionsMenu( menu, inflater );
        // Adds the save-contact and open-contact-list items handled in onOptionsItemSelected.
        inflater.inflate( R.menu.save_contact, menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId( ) )
        {
            case R.id.action_save_contact:

                mFirstName = mPromptFirstName.getText( ).toString( );
                mLastName = mPromptLastName.getText( ).toString( );
                mAddress1 = mPromptAddress1.getText( ).toString( );
                mAddress2 = mPromptAddress2.getText( ).toString( );
                mCity = mPromptCity.getText( ).toString( );
                mState = mPromptState.getText( ).toString( );
                mZipPostalCode = mPromptZipPostal.getText( ).toString( );
                mPhoneNumber = mPromptPhone.getText( ).toString( );
                mEmailAddress = mPromptEmail.getText( ).toString( );

                if( mFirstName != null && mLastName != null && mAddress1 != null && mAddress2 != null && mCity != null && mState != null &&
                        mZipPostalCode != null && mPhoneNumber != null && mEmailAddress != null )
                {
                    // Both the insert and update paths catch provider errors, show a toast and
                    // return normally, so the steps below run even if the contacts write failed.
                    if( mContactFound == false )
                    {
                        createNewContact( );
                    }
                    else
                    {
                        updateContact( );
                    }

                    // Re-reads the form into mContactInfo and the invoice fields into
                    // mTransactionInfo. These in-memory objects are updated whether or not the
                    // provider write succeeded.
                    updateContactInfo( );
                    saveTransactionInformation( );
                    hideKeyboard( );

                    // The adapter receives the same ContactInfo object that was just updated.
                    if( mAddContactAdapter != null )
                    {
                        mAddContactAdapter.onContactSaved( mContactInfo );
                    }
                    // An empty email is allowed. A non-empty one that fails isValidEmailAddress
                    // shows a popup and keeps this screen open, although the contact, transaction
                    // info and adapter callback above have already been applied.
                    if ( mEmailAddress.length() > 0 && ! isValidEmailAddress( mEmailAddress ) )
                    {
                        showReceiptOptionsPopup("Invalid Email:", "Email is wrong format.");
                    }
                    else
                    {
                        // Pops back to and including the entry named "InvoiceContactFragment", so
                        // this fragment must have been added to the back stack under that name for
                        // the pop to remove it.
                        getFragmentManager( ).popBackStack("InvoiceContactFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
                else
                {
                    mFirstName = "";
                    mLastName = "";
                    mAddress1 = "";
                    mAddress2 = "";
                    mCity = "";
                    mState = "";
                    mZipPostalCode = "";
                    mEmailAddress = "";
                }

                return true;

            case R.id.open_contact_list:
                // Opens the Android Contact List
                Intent intent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
                // The picked contact's URI comes back in onActivityResult under PICK_CONTACT.
                startActivityForResult( intent, PICK_CONTACT );
                return true;

            default:
                return false;
        }
    }

    /**
     * A cancelled pick, meaning any result other than RESULT_OK, leaves the form unchanged.
     */
    @Override
    public void onActivityResult( int reqCode, int resultCode, Intent data )
    {
        super.onActivityResult( reqCode, resultCode, data );

        getActivity( );
        switch( reqCode )
        {
            case ( PICK_CONTACT ):
                if( resultCode == Activity.RESULT_OK )
                {
                    getContactData( data );
                }
                break;
        }
    }

    @Override
    public void onDestroy( )
    {
        super.onDestroy( );
        // Also dismisses a keyboard left open by these fields when the fragment goes away without
        // saving.
        hideKeyboard( );
    }

    /**
     * Builds one batch of five inserts and applies it with a single applyBatch call. The raw
     * contact has a null account type and name, so it belongs to no account; the name, mobile
     * phone, home email and home postal rows follow. Blank fields still produce rows holding empty
     * strings.
     */
    private void createNewContact( )
    {
        ArrayList< ContentProviderOperation > contentProviderOperations = new ArrayList< ContentProviderOperation >( );

        // The raw contact must be inserted first; the data rows below refer back to it.
        contentProviderOperations
                .add( ContentProviderOperation.newInsert( ContactsContract.RawContacts.CONTENT_URI ).withValue( ContactsContract.RawContacts.ACCOUNT_TYPE, null )
                        .withValue( ContactsContract.RawContacts.ACCOUNT_NAME, null ).build( ) );

        // withValueBackReference(RAW_CONTACT_ID, 0) takes the raw contact id from the result of
        // operation 0, the raw contact insert, so that insert must stay first in the list. The
        // display name is first + " " + last: "Ann" and "Lee" give "Ann Lee", and a blank last
        // name gives "Ann ".
        contentProviderOperations.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI ).withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, 0 )
                .withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE )
                .withValue( ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mFirstName + " " + mLastName ).build( ) );

        contentProviderOperations.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI ).withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, 0 )
                .withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ).withValue( ContactsContract.CommonDataKinds.Phone.NUMBER, mPhoneNumber )
                .withValue( ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ).build( ) );

        contentProviderOperations.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI ).withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, 0 )
                .withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ).withValue( ContactsContract.CommonDataKinds.Email.ADDRESS, mEmailAddress )
                .withValue( ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME ).build( ) );

        // Both address lines are joined with a space into the single STREET column, e.g. "12 Main
        // St" and "Apt 4" give "12 Main St Apt 4". getContactData later reads STREET back whole
        // into the first address field.
        contentProviderOperations.add( ContentProviderOperation.newInsert( ContactsContract.Data.CONTENT_URI ).withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, 0 )
                .withValue( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE )
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.STREET, mAddress1 + " " + mAddress2 )
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.CITY, mCity ).withValue( ContactsContract.CommonDataKinds.StructuredPostal.REGION, mState )
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, mZipPostalCode )
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME ).build( ) );

        // Any provider failure is caught here and shown as a toast; the caller is not told.
        try
        {
            getActivity( ).getContentResolver( ).applyBatch( ContactsContract.AUTHORITY, contentProviderOperations );
        }
        catch( Exception e )
        {
            e.printStackTrace( );
            Toast.makeText( getActivity( ), e.getMessage( ), Toast.LENGTH_SHORT ).show( );
        }
    }

    /**
     * Copies the three invoice fields into mTransactionInfo in place.
     */
    private void saveTransactionInformation( )
    {
        String invoiceNumber = mPromptInvoiceNumber.getText( ).toString( );
        String purchaseOrder = mPromptPurchaseOrder.getText( ).toString( );
        String notes = mPromptNotes.getText( ).toString( );
        mTransactionInfo.InvoiceNumber = invoiceNumber;
        mTransactionInfo.PurchaseOrder = purchaseOrder;
        mTransactionInfo.Notes = notes;
    }

    /**
     * Builds three update operations that select data rows by display name, MIME type and type:
     * the mobile phone number, the home email and the home postal address. Each selection matches
     * the rows of every contact whose display name equals the current first and last name. If the
     * name was edited to one no contact has, the updates match no rows and nothing changes.
     */
    private void updateContact( )
    {
        ArrayList< ContentProviderOperation > contactListOperations = new ArrayList< ContentProviderOperation >( );

        // Built the same way as in createNewContact, so a contact created there is matched here by
        // its display name.
        String displayName = mFirstName + " " + mLastName;

        String where = ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ? ";

        String[] params =
                new String[]{ displayName,

                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,

                        String.valueOf( ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE )
                };

        contactListOperations.add( ContentProviderOperation.newUpdate( ContactsContract.Data.CONTENT_URI ).withSelection( where, params ).withValue( ContactsContract.CommonDataKinds.Phone.NUMBER, mPhoneNumber )
                .build( ) );

        where = ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.TYPE + " = ? ";

        params =
                new String[]{ displayName,

                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,

                        String.valueOf( ContactsContract.CommonDataKinds.Email.TYPE_HOME )
                };

        // Email.DATA names the same column as the Email.ADDRESS column used on insert.
        contactListOperations.add( ContentProviderOperation.newUpdate( ContactsContract.Data.CONTENT_URI ).withSelection( where, params ).withValue( ContactsContract.CommonDataKinds.Email.DATA, mEmailAddress )
                .build( ) );

        where = ContactsContract.Data.DISPLAY_NAME + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredPostal.TYPE + " = ? ";

        params =
                new String[]{ displayName,

                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,

                        String.valueOf( ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME )
                };

        // Only street, city, region and postcode are changed; the row's type stays as selected.
        contactListOperations.add( ContentProviderOperation.newUpdate( ContactsContract.Data.CONTENT_URI ).withSelection( where, params )
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.STREET, mAddress1 + " " + mAddress2 ).withValue( ContactsContract.CommonDataKinds.StructuredPostal.CITY, mCity )
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.REGION, mState ).withValue( ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, mZipPostalCode ).build( ) );

        try
        {
            getActivity( ).getContentResolver( ).applyBatch( ContactsContract.AUTHORITY, contactListOperations );
        }
        catch( Exception e )
        {
            e.printStackTrace( );
            Toast.makeText( getActivity( ), e.getMessage( ), Toast.LENGTH_SHORT ).show( );
        }
    }

    /**
     * Fills the form from the picked contact, reading the contact row and then querying its phone,
     * email and postal rows by contact id. Fields with no data are cleared. Where several rows
     * exist, each overwrites the field, so the last row read is the one shown. The second address
     * field is cleared only when there is no postal row.
     */
    private void getContactData( Intent intent )
    {
        Cursor phoneCursor = null;
        Cursor emailCursor = null;
        Cursor postalCursor = null;
        String contactId;

        Uri contactData = intent.getData( );

        ContentResolver cr = getActivity( ).getContentResolver( );

        Cursor c = cr.query( contactData, null, null, null, null );

        // The picked URI normally yields one contact row, but the loop handles every row returned.
        if( c.getCount( ) > 0 )
        {
            while( c.moveToNext( ) )
            {
                contactId = c.getString( c.getColumnIndex( ContactsContract.Contacts._ID ) );

                String hasPhone = c.getString( c.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER ) );

                // HAS_PHONE_NUMBER is read as a string, "1" when the contact has at least one
                // number; it is parsed and compared to 1.
                if( Integer.valueOf( hasPhone ) == 1 )
                {
                    phoneCursor =
                            cr.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ contactId }, null );

                    while( phoneCursor.moveToNext( ) )
                    {
                        String phoneNumber =
                                phoneCursor.getString( phoneCursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );

                        mPromptPhone.setText( phoneNumber );
                    }
                    phoneCursor.close( );
                }
                else
                {
                    mPromptPhone.setText( "" );
                }

                emailCursor =
                        cr.query( ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{ contactId }, null );

                if( emailCursor.getCount( ) > 0 )
                {
                    while( emailCursor.moveToNext( ) )
                    {
                        String emailAddress =
                                emailCursor.getString( emailCursor.getColumnIndex( ContactsContract.CommonDataKinds.Email.DATA1 ) );
                        mPromptEmail.setText( emailAddress );
                    }
                }
                else
                {
                    mPromptEmail.setText( "" );
                }
                emailCursor.close( );

                try
                {
                    String name = c.getString( c.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );

                    if( name != null )
                    {
                        // The display name is split on single spaces. The first piece goes to
                        // first name and, with two or more pieces, the last piece to last name:
                        // "Ann Marie Lee" gives "Ann" and "Lee". A one-word name leaves the
                        // last-name field unchanged.
                        String[] names = name.split( " " );
                        int namesCount = names.length;
                        if( namesCount > 0 )
                        {
                            mPromptFirstName.setText( names[ 0 ] );
                        }
                        if( namesCount > 1 )
                        {
                            mPromptLastName.setText( names[ namesCount - 1 ] );
                        }
                    }
                }
                catch( Exception e )
                {
                    Log.d( "Contact Info", "Exception: " + e.getMessage( ) );
                }

                // Rows are sorted by display name. The whole STREET value goes into the first
                // address field, and the second is left as it was.
                postalCursor = cr.query( ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{ contactId },
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC" );

                if( postalCursor.getCount( ) > 0 )
                {
                    String Address1 = "", City = "", State = "", Zip = "";

                    while( postalCursor.moveToNext( ) )
                    {
                        Address1 =
                                postalCursor.getString( postalCursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.STREET ) );

                        City = postalCursor.getString( postalCursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.CITY ) );

                        State =
                                postalCursor.getString( postalCursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.REGION ) );

                        Zip =
                                postalCursor.getString( postalCursor.getColumnIndex( ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE ) );

                        mPromptAddress1.setText( Address1 );
                        mPromptCity.setText( City );
                        mPromptState.setText( State );
                        mPromptZipPostal.setText( Zip );
                    }
                }
                else
                {
                    mPromptAddress1.setText( "" );
                    mPromptAddress2.setText( "" );
                    mPromptCity.setText( "" );
                    mPromptState.setText( "" );
                    mPromptZipPostal.setText( "" );
                }
                postalCursor.close( );
            }
        }
        // closing cursor
        c.close( );
    }

    /**
     * Reads the form again and copies every contact field into mContactInfo, which must be
     * non-null.
     */
    private void updateContactInfo( )
    {
        // Update the contactInfo fields
        mFirstName = mPromptFirstName.getText( ).toString( );
        mLastName = mPromptLastName.getText( ).toString( );
        mAddress1 = mPromptAddress1.getText( ).toString( );
        mAddress2 = mPromptAddress2.getText( ).toString( );
        mCity = mPromptCity.getText( ).toString( );
        mState = mPromptState.getText( ).toString( );
        mZipPostalCode = mPromptZipPostal.getText( ).toString( );
        mPhoneNumber = mPromptPhone.getText( ).toString( );
        mEmailAddress = mPromptEmail.getText( ).toString( );

        // Update the current contact info
        mContactInfo.FirstName = mFirstName;
        mContactInfo.LastName = mLastName;
        mContactInfo.Address1 = mAddress1;
        mContactInfo.Address2 = mAddress2;
        mContactInfo.City = mCity;
        mContactInfo.State = mState;
        mContactInfo.Zip = mZipPostalCode;
        mContactInfo.Phone = mPhoneNumber;
        mContactInfo.Email = mEmailAddress;
    }

    /**
     * Asks the input method service to hide the keyboard for the window of the focused view; with
     * no focused view nothing is done.
     */
    private void hideKeyboard( )
    {
        // hide keyboard
        InputMethodManager inputManager = ( InputMethodManager )this.getActivity( ).getSystemService( Context.INPUT_METHOD_SERVICE );

        View currentFocusView = getActivity( ).getCurrentFocus( );
        if( currentFocusView != null )
        {
            inputManager.hideSoftInputFromWindow( currentFocusView.getWindowToken( ), 0 );
        }
    }

    /**
     * Adds an OptionsPopupFragment over R.id.container with this fragment as its button handler,
     * passing blank strings for four labels and "Okay" for the last. Of the handlers below, only
     * onCancelButton has a body.
     */
    private void showReceiptOptionsPopup( String title, String message )
    {
        OptionsPopupFragment fragment = new OptionsPopupFragment( );
        fragment.initialize( title, message, "", "", "", "", "Okay", this );

        int container = R.id.container;
        FragmentManager fragmentManager = getFragmentManager( );
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction( );
        // Placed on the back stack under "OptionsPopupFragment" so onCancelButton's popBackStack
        // removes it. commitAllowingStateLoss lets the commit go ahead even after the activity
        // state was saved, in which case the transaction is not kept on restore.
        fragmentTransaction.add( container, fragment ).addToBackStack( "OptionsPopupFragment" ).commitAllowingStateLoss( );
    }

    public boolean isValidEmailAddress( String email )
    {
        String ePattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
        Pattern p = Pattern.compile( ePattern );
        java.util.regex.Matcher m = p.matcher( email );
        return m.matches( );
    }

    @Override
    public void onButton1()
    {

    }

    @Override
    public void onButton2()
    {

    }

    /**
     * Pops the topmost back stack entry, which is the popup added by showReceiptOptionsPopup,
     * returning to this form so the email can be corrected.
     */
    @Override
    public void onCancelButton()
    {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onButton3()
    {

    }

    @Override
    public void onButton4()
    {

    }

    /**
     * Shows a toast with the result of a contacts permission request made with
     * PERMISSION_REQUEST_CODE_CONTACTS. It counts as granted only when the result is non-empty and
     * its first entry is PERMISSION_GRANTED; other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch( requestCode )
        {
            case PERMISSION_REQUEST_CODE_CONTACTS:
            {
                if( grantResults.length > 0 && grantResults[ 0 ] ==
                        PackageManager.PERMISSION_GRANTED )
                {
                    Toast.makeText( getActivity( ), "Permission granted for Contacts", Toast.LENGTH_SHORT ).show();
                }
                else
                {
                    Toast.makeText( getActivity( ), "Permission disabled for Contacts", Toast.LENGTH_SHORT ).show( );
                }
            }
        }
    }
}
