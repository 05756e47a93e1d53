/*
 * Edits the invoice number, purchase order and notes of a TransactionInfo handed to initialize,
 * along with a title for the action bar. Saving requires all three fields to be non-empty. They
 * are checked in order, and the first blank one is named in a warning shown through the
 * SessionManager. Otherwise the values are written back into the same TransactionInfo object and
 * the fragment pops itself off the back stack. The action bar state is saved on attach, set to
 * this fragment's title on resume and restored on detach.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.syvivia.mobile.android.pos.TransactionInfo;

public class InvoiceDetailsFragment
    extends Fragment
    implements MessagePopupAdapter
{
    private SessionManager mSessionManager;
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Transaction Details";

    private EditText mInvoiceNumberEditText;
    private EditText mPurchaseOrderEditText;
    private EditText mNotesEditText;

    private PopupWindow mUnavailablePopup;

    private TransactionInfo         mTransactionInfo;

    /**
     * Must be called before the fragment is attached and shown. The title is used on resume, the
     * session manager for warnings, and the transaction info for both display and save.
     */
    public void initialize( SessionManager sessionManager, TransactionInfo transactionInfo, String title )
    {
        mSessionManager = sessionManager;
        mTransactionInfo = transactionInfo;
        mTitle = title;
    }

    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        // Saved before onResume puts this fragment's title in place, so detaching returns the
        // earlier state instead of this one.
        saveActionBarStates( );
    }

    @Override
    public void onDetach( ) {
        restoreActionBarStates( );
        super.onDetach( );
    }

    @Override
    public void onResume( ) {
        super.onResume( );
        updateActionBarStates( );
    }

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

    public void restoreActionBarStates( )
    {
        MainActivity mainActivity = ( MainActivity )getActivity( );
        if( mainActivity != null )
        {
            mainActivity.updateActionBarStates( mSavedActionBarStates );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View rootView = inflater.inflate( R.layout.fragment_invoice_details, container, false );
        return rootView;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setHasOptionsMenu( true );
    }

    @Override
    public void onViewCreated( View theView, Bundle savedInstanceState )
    {
        super.onViewCreated( theView, savedInstanceState );

        mInvoiceNumberEditText = ( EditText ) theView.findViewById( R.id.mInvoiceNumber );
        mPurchaseOrderEditText = ( EditText ) theView.findViewById( R.id.mPurchaseOrder );
        mNotesEditText = ( EditText ) theView.findViewById( R.id.mInvoice_Notes );

        // With no TransactionInfo the fields start blank, but saving still writes into
        // mTransactionInfo, so a non-null object is needed before save is chosen.
        if( mTransactionInfo != null )
        {
            mInvoiceNumberEditText.setText( mTransactionInfo.InvoiceNumber );
            mPurchaseOrderEditText.setText( mTransactionInfo.PurchaseOrder );
            mNotesEditText.setText( mTransactionInfo.Notes );
        }
        else
        {
            // Invoice details not initialized, use blank details
            mInvoiceNumberEditText.setText( "" );
            mPurchaseOrderEditText.setText( "" );
            mNotesEditText.setText( "" );
        }
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        super.onCreateOptionsMenu( menu, inflater );
        inflater.inflate( R.menu.save_invoice, menu );
    }

    /**
     * Copies the three fields into the given object in place, so the caller sees them through the
     * reference passed to initialize.
     */
    protected void saveTransactionInfo( TransactionInfo transactionInfo )
    {
        transactionInfo.InvoiceNumber = mInvoiceNumberEditText.getText( ).toString( );
        transactionInfo.PurchaseOrder = mPurchaseOrderEditText.getText( ).toString( );
        transactionInfo.Notes = mNotesEditText.getText( ).toString( );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId( );
        if( id == R.id.action_save_invoice )
        {
            // Only the first blank field is reported, in the order invoice number, purchase order,
            // notes. For example, a blank purchase order and blank notes warn about "Purchase
            // Order" only. Nothing is written until all three are filled, and true is returned
            // either way so the item counts as handled.
            String invoiceNumber = mInvoiceNumberEditText.getText( ).toString( );
            String purchaseOrder = mPurchaseOrderEditText.getText( ).toString( );
            String notes = mNotesEditText.getText( ).toString( );

            // Show warning if any invoice fields are blank, otherwise save fields and exit
            if( invoiceNumber.isEmpty( ) )
            {
                showMissingFieldsWarning( "Invoice Number" );
            }
            else if( purchaseOrder.isEmpty( ) )
            {
                showMissingFieldsWarning( "Purchase Order" );
            }
            else if( notes.isEmpty( ) )
            {
                showMissingFieldsWarning( "Notes" );
            }
            else
            {
                saveTransactionInfo( mTransactionInfo );
                hideKeyboard( );
                getFragmentManager( ).popBackStack( );
            }
            return true;
        }

        return false;
    }

    /**
     * Builds the message from the field label, a space and the required-field text, e.g. "Notes "
     * followed by that text. It is shown as message popup 1 with an empty first button and the
     * okay text on the second, which reaches onButton2.
     */
    protected void showMissingFieldsWarning( String message )
    {
        String title = getResources( ).getString( R.string.missing_field_required_title );
        String additionalMessage = getResources( ).getString( R.string.missing_field_required_message );
        message += " " + additionalMessage;
        String button1Text = "";
        String button2Text = getResources( ).getString( R.string.okay_text );
        mSessionManager.showMessagePopupFragment( 1, title, message, button1Text, button2Text, this );
    }

    // Hide the keyboard.
    private void hideKeyboard( )
    {
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        InputMethodManager inputManager = ( InputMethodManager )getActivity( ).getSystemService( Context.INPUT_METHOD_SERVICE );
        View currentFocusView = getActivity( ).getCurrentFocus( );
        if( currentFocusView != null )
        {
            inputManager.hideSoftInputFromWindow( currentFocusView.getWindowToken( ), 0 );
        }
    }

    @Override
    public void onButton1( )
    {

    }

    /**
     * Reached from the okay button set up in showMissingFieldsWarning; it pops the topmost back
     * stack entry.
     */
    @Override
    public void onButton2( )
    {
        getFragmentManager( ).popBackStack( );
    }
}
