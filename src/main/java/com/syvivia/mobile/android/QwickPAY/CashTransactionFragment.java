/*
 * Shows a cash transaction screen whose open-cash-drawer button appears only when the configured
 * printer port names an mPOP or AirCash device. A tap starts a worker thread that sends the drawer
 * command through Communication, then posts the result back to the UI thread as a toast. Around
 * its lifecycle the fragment saves the activity's action bar state on attach, sets its own title
 * on resume and restores the saved state on detach. initialize must be called before the view is
 * created.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syvivia.mobile.android.thirdparty.starmicronics.Communication;
import com.syvivia.mobile.android.thirdparty.starmicronics.PrinterFunctions;

public class CashTransactionFragment extends Fragment 
{	
	private ActionBarStates mSavedActionBarStates = null;
    private String          mTitle = "Cash Transaction";
    private Button mOpenCashDrawer;
    private TextView mPrinterTypeTextView;
    private SessionManager mSessionManager;
    private SettingsManager mSettingsManager;
    private ApplicationSettings mApplicationSettings;
    
    /**
     * Must run before onViewCreated, because both onViewCreated and openCashDrawerNow dereference
     * mSettingsManager. Within this class only mSettingsManager is read.
     */
    public void initialize(SessionManager sessionManager, SettingsManager settingsManager, ApplicationSettings applicationSettings)
    {
    	mSessionManager = sessionManager;
    	mSettingsManager = settingsManager;
    	mApplicationSettings = applicationSettings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        View view = inflater.inflate(R.layout.fragment_cash_transaction, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        mOpenCashDrawer = (Button)view.findViewById(R.id.open_cash_drawer);
        mPrinterTypeTextView = (TextView)view.findViewById(R.id.textUsingStarPrinter);
        
        // The check is a substring match on the port string. A port containing "mPOP" shows the
        // button, while a port such as one naming another printer hides it. A null port throws
        // here.
        if (mSettingsManager.getApplicationSettings().mPrinterPort.contains("mPOP") || mSettingsManager.getApplicationSettings().mPrinterPort.contains("AirCash"))
        {
        	mOpenCashDrawer.setVisibility(View.VISIBLE);
        	mPrinterTypeTextView.setText(R.string.using_mPOP_printer);
        }
        else
        {
        	mOpenCashDrawer.setVisibility(View.GONE);
        	mPrinterTypeTextView.setText(R.string.not_using_mPOP_printer);
        }
        
        mOpenCashDrawer.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The send blocks for up to its 10000 timeout argument, so it runs on a new thread
				// to keep the UI thread responsive.
				new Thread(new Runnable()
				{
					@Override
					public void run() { openCashDrawerNow(); }
				}).start();
			}
		});
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // Saved here so that onDetach can put back the title and buttons that onResume replaces.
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
    /**
     * Update ActionBar title text
     */
    public void updateActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if ( mainActivity != null)
        {	
        	// Sets the bar to mTitle with the fixed flags true and false. Nothing happens when the
        	// fragment has no activity.
        	ActionBarStates actionBarStates = new ActionBarStates(mTitle, true, false);
        	mainActivity.updateActionBarStates(actionBarStates); 
        }
    }
    
    /**
     * Save current ActionBar title text / button visibility
     */
    public void saveActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null)
        {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }
    
    /**
     * Restore saved ActionBar title text / button visibility
     */
    public void restoreActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if (mainActivity != null)
        {
            // If saveActionBarStates found no activity, mSavedActionBarStates is still null and
            // null is passed on.
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }
    
	/**
	 * Runs on the worker thread started by the click listener. The activity is captured before the
	 * send so that the toast goes to that same activity.
	 */
	protected Communication.Result openCashDrawerNow()
	{
		final Activity activity = getActivity();
		final Communication.Result result = Communication.sendCommands(PrinterFunctions.createCommandsOpenCashDrawer(), 
				mSettingsManager.getApplicationSettings().mPrinterPort,
				";l", 10000, activity);
		
	    // Toasts must be shown on the UI thread. String.valueOf turns a null result into the text
	    // "null" instead of throwing.
	    activity.runOnUiThread(
	              new Runnable() 
	              {
	        		  @Override
	        		  public void run() { Toast.makeText(activity , String.valueOf(result), Toast.LENGTH_SHORT).show(); }
	              });
		return result;
	}
}
