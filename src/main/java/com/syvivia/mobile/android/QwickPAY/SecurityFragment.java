/*
 * Settings screen for an application passcode, a separate function passcode and the list of
 * functions that prompt for it. Each clickable row records the pending operation in
 * mSecurityAction and opens the shared passcode screen with this fragment as its PasscodeAdapter.
 * The passcode screen calls back onPasscodeVerify, onPasscodeUpdate, onPasscodeVerified or
 * onPasscodeCancelled. These switch on the recorded operation to check or save through the
 * passcode manager, refresh the rows and pop the passcode screen. Unlocking the function list
 * opens a selections screen whose changes return through onSelectionUpdate and are saved as a
 * whole list.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A Fragment class.
 * 
 * The Fragment class for the Security
 */
public class SecurityFragment extends Fragment implements PasscodeAdapter, SelectionAdapter
{
	/**
	 * Action bar title applied on each resume.
	 */
	private String mTitle = "Security";
	/**
	 * Supplies settings, the passcode manager and screen navigation; must be set by initialize
	 * before onCreateView runs.
	 */
	private SessionManager mSessionManager;
	/**
	 * Shows Passcode is On or Off; left unchanged for demo accounts.
	 */
	private TextView mPasscodeStatusTextView;
	/**
	 * Each row has a second text view sharing its listener and enabled state, so either half of
	 * the row reacts to taps.
	 */
	private TextView mSetPasscodeTextView;
	private TextView mSetPasscodeTextView2;
	private TextView mRemovePasscodeTextView;
	private TextView mRemovePasscodeTextView2;
	private TextView mSetFunctionPasscodeTextView;
	private TextView mSetFunctionPasscodeTextView2;
	private TextView mRemoveFunctionPasscodeTextView;
	private TextView mRemoveFunctionPasscodeTextView2;
	private TextView mSetFunctionTextView;
	private TextView mSetFunctionTextView2;
	/**
	 * The operation waiting on a passcode screen result. Every passcode callback reads it to
	 * decide what to do, so it must be set before the passcode screen is shown.
	 */
	private SecurityAction mSecurityAction = SecurityAction.NONE;
	/**
	 * List handed to the selections screen and saved whole on each change; null until
	 * showFunctionSelections runs.
	 */
	private ArrayList<SelectionItem> mSelectionItemList;

	/**
	 * SET and CHANGE actions are acted on by onPasscodeUpdate, while the REMOVE actions and
	 * FUNCTION_SELECTIONS are acted on by onPasscodeVerified after a verify step.
	 */
	private enum SecurityAction
	{
		NONE,
		APP_PASSCODE_SET,
		APP_PASSCODE_CHANGE,
		APP_PASSCODE_REMOVE,
		FUNCTION_PASSCODE_SET,
		FUNCTION_PASSCODE_CHANGE,
		FUNCTION_PASSCODE_REMOVE,
		FUNCTION_SELECTIONS
	};

	/***************************************************************************
	 * Constructor
	 ***************************************************************************/
	public SecurityFragment()
	{
	}

	/***************************************************************************
	 * Public Methods
	 ***************************************************************************/

	/**
	 * Initialize
	 * 
	 * @param sessionManager
	 *            session manager
	 * @return none
	 */
	public void initialize(SessionManager sessionManager)
	{
		// Must come before onCreateView, which reads the session manager while building the rows.
		mSessionManager = sessionManager;
	}

	/***************************************************************************
	 * Fragment Methods
	 ***************************************************************************/

	/**
	 * Fragment Lifecycle: onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Fragment Lifecycle: onAttach
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	/**
	 * Fragment Lifecycle: onDetach
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	/**
	 * Fragment Lifecycle: onResume
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		updateActionBarStates();
	}

	/***************************************************************************
	 * ActionBar Support
	 ***************************************************************************/

	/**
	 * Update the ActionBar
	 */
	public void updateActionBarStates()
	{
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null)
		{
			// Unlike the scan screen, no earlier action bar state is saved or restored; each
			// resume just sets this title and flags.
			mainActivity.updateActionBarStates(new ActionBarStates(mTitle, false, true));
		}
	}

	/**
	 * Fragment Lifecycle: onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_security, container, false);

		mPasscodeStatusTextView = (TextView) view.findViewById(R.id.textViewPasscodeStatus);
		
		mSetPasscodeTextView = (TextView) view.findViewById(R.id.textViewSetPasscode);
		mSetPasscodeTextView2 = (TextView) view.findViewById(R.id.textViewSetPasscode2);
		mRemovePasscodeTextView = (TextView) view.findViewById(R.id.textViewRemovePasscode);
		mRemovePasscodeTextView2 = (TextView) view.findViewById(R.id.textViewRemovePasscode2);
		
		mSetFunctionPasscodeTextView = (TextView) view.findViewById(R.id.textViewSetFunctionPasscode);
		mSetFunctionPasscodeTextView2 = (TextView) view.findViewById(R.id.textViewSetFunctionPasscode2);
		mRemoveFunctionPasscodeTextView = (TextView) view.findViewById(R.id.textViewRemoveFunctionPasscode);
		mRemoveFunctionPasscodeTextView2 = (TextView) view.findViewById(R.id.textViewRemoveFunctionPasscode2);
		
		mSetFunctionTextView = (TextView) view.findViewById(R.id.textViewSetFunction);
		mSetFunctionTextView2 = (TextView) view.findViewById(R.id.textViewSetFunction2);
		
		// With an application passcode present the set row runs the change flow, otherwise the set
		// flow.
		View.OnClickListener setListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (hasPasscode())
				{
					changePasscode();
				}
				else
				{
					setPasscode();
				}
			}
		};

		mSetPasscodeTextView.setOnClickListener(setListener);
		mSetPasscodeTextView2.setOnClickListener(setListener);
		
		View.OnClickListener removeListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				removePasscode();
			}
		};

		mRemovePasscodeTextView.setOnClickListener(removeListener);
		mRemovePasscodeTextView2.setOnClickListener(removeListener);
		
		View.OnClickListener setFunctionPasscodeListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Decided at click time from the passcode manager rather than from the application
				// settings that hasPasscode reads.
				if (mSessionManager.getPasscodeManager().hasFunctionPasscode())
				{
					changeFunctionPasscode();
				}
				else
				{
					setFunctionPasscode();
				}
			}
		};

		mSetFunctionPasscodeTextView.setOnClickListener(setFunctionPasscodeListener);
		mSetFunctionPasscodeTextView2.setOnClickListener(setFunctionPasscodeListener);
		
		View.OnClickListener removeFunctionPasscodeListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				removeFunctionPasscode();
			}
		};

		mRemoveFunctionPasscodeTextView.setOnClickListener(removeFunctionPasscodeListener);
		mRemoveFunctionPasscodeTextView2.setOnClickListener(removeFunctionPasscodeListener);

		View.OnClickListener selectionListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opening the function list first requires the function passcode, through
				// setFunctions.
				setFunctions();
			}
		};

		mSetFunctionTextView.setOnClickListener(selectionListener);
		mSetFunctionTextView2.setOnClickListener(selectionListener);
		
		// Runs after every listener is attached, because setOnClickListener makes a view clickable
		// again; done earlier, the greyed-out rows would still react to taps.
		updatePasscodeStatus();
		updateFunctionPasscodeStatus();
		
		return view;
	}

	/**
	 * Helper to check for Passcode
	 */
	protected boolean hasPasscode()
	{
		boolean result = false;
		
		ApplicationSettings appSettings = mSessionManager.getApplicationSettings();
		
		// True only for a non-null, non-empty stored passcode; removal saves an empty string, so
		// after removal this returns false.
		if ((appSettings.mPasscode != null) && (!appSettings.mPasscode.isEmpty()))
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Updates the passcode status in the UI.
	 */
	protected void updatePasscodeStatus()
	{
		// For demo accounts both passcode rows are greyed out and made unclickable, while the
		// status text and the set row's label stay as they were.
		if (mSessionManager.isDemoAccount())
		{
			mSetPasscodeTextView.setClickable(false);
			mSetPasscodeTextView.setTextColor(Color.LTGRAY);
			mSetPasscodeTextView2.setClickable(false);
			mSetPasscodeTextView2.setTextColor(Color.LTGRAY);
			mRemovePasscodeTextView.setClickable(false);
			mRemovePasscodeTextView.setTextColor(Color.LTGRAY);
			mRemovePasscodeTextView2.setClickable(false);
			mRemovePasscodeTextView2.setTextColor(Color.LTGRAY);
		}
		else if (hasPasscode() && !mSessionManager.isDemoAccount())
		{
			// With a passcode the set row becomes the change row, and the remove rows are enabled
			// in dark grey.
			mPasscodeStatusTextView.setText("Passcode is On");
			
			mSetPasscodeTextView.setText("Change Application Passcode");
			
			mRemovePasscodeTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			mRemovePasscodeTextView.setClickable(true);

			mRemovePasscodeTextView2.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			mRemovePasscodeTextView2.setClickable(true);
		}
		else
		{
			// Without a passcode the remove rows are greyed out and unclickable.
			mPasscodeStatusTextView.setText("Passcode is Off");
			
			mSetPasscodeTextView.setText("Set Application Passcode");
			
			mRemovePasscodeTextView.setTextColor(Color.LTGRAY);
			mRemovePasscodeTextView.setClickable(false);
			
			mRemovePasscodeTextView2.setTextColor(Color.LTGRAY);
			mRemovePasscodeTextView2.setClickable(false);
		}
	}
	
	/**
	 * Updates the function passcode status in the UI.
	 */
	protected void updateFunctionPasscodeStatus()
	{
		// Demo accounts lose all function rows, the function selection rows included.
		if (mSessionManager.isDemoAccount())
		{
			mSetFunctionPasscodeTextView.setClickable(false);
			mSetFunctionPasscodeTextView.setTextColor(Color.LTGRAY);
			mSetFunctionPasscodeTextView2.setClickable(false);
			mSetFunctionPasscodeTextView2.setTextColor(Color.LTGRAY);
			mRemoveFunctionPasscodeTextView.setClickable(false);
			mRemoveFunctionPasscodeTextView.setTextColor(Color.LTGRAY);
			mRemoveFunctionPasscodeTextView2.setClickable(false);
			mRemoveFunctionPasscodeTextView2.setTextColor(Color.LTGRAY);
			mSetFunctionTextView.setClickable(false);
			mSetFunctionTextView.setTextColor(Color.LTGRAY);
			mSetFunctionTextView2.setClickable(false);
			mSetFunctionTextView2.setTextColor(Color.LTGRAY);
		}
		else if (mSessionManager.getPasscodeManager().hasFunctionPasscode() && !mSessionManager.isDemoAccount())
		{
			// The function selection rows are enabled only while a function passcode exists, like
			// the remove rows.
			mSetFunctionPasscodeTextView.setText("Change Function Passcode");
			
			mRemoveFunctionPasscodeTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			mRemoveFunctionPasscodeTextView.setClickable(true);

			mRemoveFunctionPasscodeTextView2.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			mRemoveFunctionPasscodeTextView2.setClickable(true);
			
			mSetFunctionTextView.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			mSetFunctionTextView.setClickable(true);

			mSetFunctionTextView2.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			mSetFunctionTextView2.setClickable(true);
		}
		else
		{
			mSetFunctionPasscodeTextView.setText("Set Function Passcode");
			
			mRemoveFunctionPasscodeTextView.setTextColor(Color.LTGRAY);
			mRemoveFunctionPasscodeTextView.setClickable(false);

			mRemoveFunctionPasscodeTextView2.setTextColor(Color.LTGRAY);
			mRemoveFunctionPasscodeTextView2.setClickable(false);
			
			mSetFunctionTextView.setTextColor(Color.LTGRAY);
			mSetFunctionTextView.setClickable(false);

			mSetFunctionTextView2.setTextColor(Color.LTGRAY);
			mSetFunctionTextView2.setClickable(false);
		}
	}
	
	/**
	 * Handler for passcode verify.
	 *          
	 * @param inputPasscode input passcode
	 * @return status
	 */
	@Override
	public boolean onPasscodeVerify(String inputPasscode)
	{
        boolean result = false;

		// Picks the stored passcode to check from the pending action: the application passcode for
		// app change or remove, the function passcode for function change, remove or selections.
		// NONE and both SET actions always get false.
		if ((mSecurityAction == SecurityAction.APP_PASSCODE_CHANGE) || (mSecurityAction == SecurityAction.APP_PASSCODE_REMOVE))
		{
			result = mSessionManager.getPasscodeManager().verifyPasscode(inputPasscode); 
		}
		else if ((mSecurityAction == SecurityAction.FUNCTION_PASSCODE_CHANGE) || (mSecurityAction == SecurityAction.FUNCTION_PASSCODE_REMOVE))
		{
			result = mSessionManager.getPasscodeManager().verifyFunctionPasscode(inputPasscode); 
		}
		else if (mSecurityAction == SecurityAction.FUNCTION_SELECTIONS)
		{
			result = mSessionManager.getPasscodeManager().verifyFunctionPasscode(inputPasscode); 
		}
        
        return result;
	}
	
	/**
	 * Handler for passcode update.
	 *          
	 * @param inputPasscode input passcode
	 */
	@Override
	public void onPasscodeUpdate(String inputPasscode)
	{
		// Saves the new passcode only for set and change actions, then refreshes that section and
		// pops the passcode screen; other actions pass through without saving or popping.
		switch (mSecurityAction)
		{
			case APP_PASSCODE_SET:
			case APP_PASSCODE_CHANGE:
				mSessionManager.getPasscodeManager().savePasscode(inputPasscode);
				updatePasscodeStatus();
				popPasscodeFragment();
				break;
				
			case FUNCTION_PASSCODE_SET:
			case FUNCTION_PASSCODE_CHANGE:
				mSessionManager.getPasscodeManager().saveFunctionPasscode(inputPasscode);
				updateFunctionPasscodeStatus();
				popPasscodeFragment();
				break;
				
			case NONE:
			case APP_PASSCODE_REMOVE:
			case FUNCTION_PASSCODE_REMOVE:
			case FUNCTION_SELECTIONS:
			default:
				break;
		}
		
		// Resets the action after any update, so a later callback without a new click does
		// nothing.
		mSecurityAction = SecurityAction.NONE;

	}

	/**
	 * Handler for passcode verified.
	 */
	@Override
	public void onPasscodeVerified()
	{
		switch (mSecurityAction)
		{
			case APP_PASSCODE_REMOVE:
				// Removal saves an empty passcode, which hasPasscode treats as none.
				mSessionManager.getPasscodeManager().savePasscode("");
				updatePasscodeStatus();
				mSecurityAction = SecurityAction.NONE;
				break;
				
			case FUNCTION_PASSCODE_REMOVE:
				mSessionManager.getPasscodeManager().saveFunctionPasscode("");
				updateFunctionPasscodeStatus();
				mSecurityAction = SecurityAction.NONE;
				break;
				
			case FUNCTION_SELECTIONS:
				mSecurityAction = SecurityAction.NONE;
		        // The action is cleared first, then the selections screen is shown 100 ms later on
		        // this thread's looper. The pop at the end of this method is asynchronous, and the
		        // delay lets the passcode screen leave before the selections screen is pushed.
		        new Handler().postDelayed(new Runnable()
	            {
	                @Override
	                public void run()
	                {
	        			showFunctionSelections();
	                }
	            }, 100);	
				break;
				
			case NONE:
			case APP_PASSCODE_SET:
			case APP_PASSCODE_CHANGE:
			case FUNCTION_PASSCODE_SET:
			case FUNCTION_PASSCODE_CHANGE:
			default:
				break;
		}
		
		// Popped for every action, NONE included, so the passcode screen closes after any
		// successful verification; set and change actions keep their state here.
		popPasscodeFragment();
	}

	/**
	 * Handler for passcode cancelled.
	 */
	@Override
	public void onPasscodeCancelled()
	{
		// Cancel drops the pending action and closes the passcode screen without saving.
		mSecurityAction = SecurityAction.NONE;
		popPasscodeFragment();
	}
	
	/**
	 * Handler for selection update.
	 *          
	 * @param position position of item
	 * @param item selection item
	 */
	@Override
	public void onSelectionUpdate(int position, final SelectionItem item)
	{
		// Position and item serve only this log line. The whole list is saved, so a change is
		// stored only if the item is an element of mSelectionItemList.
		Log.i("Selection Changed for ", item.getName() + "[" + position + "]=" + item.getEnabled());
		
		//
		// Update the function selections
		//
		mSessionManager.getPasscodeManager().saveFunctionSelections(mSelectionItemList);
	}

	/**
	 * Helper to pop the passcode fragment
	 */
	protected void popPasscodeFragment()
	{
		//
		// Pop the Passcode Fragment
		//
		FragmentManager fragmentManager = getActivity().getFragmentManager();
		// Pops the newest entry on the activity's fragment back stack.
		if(fragmentManager != null)
		{
			fragmentManager.popBackStack();
		}
	}
	
	/**
	 * Helper to start the passcode fragment
	 *          
	 * @param passcodeAction passcode action
	 * @param hint hint shown on the passcode screen
	 */
	protected void startPasscodeFragment(PasscodeFragment.PasscodeAction passcodeAction, String hint)
	{
		//
		// Show the Passcode Fragment
		//
		mSessionManager.showPasscodeFragment(this, passcodeAction, true, hint);	
	}
	
	/**
	 * Helper to set passcode
	 */
	protected void setPasscode()
	{
		// The action is set before the passcode screen opens, since its callbacks read it.
		mSecurityAction = SecurityAction.APP_PASSCODE_SET;
		startPasscodeFragment(PasscodeFragment.PasscodeAction.PASSCODE_SET, "");
	}
	
	/**
	 * Helper to change passcode
	 */
	protected void changePasscode()
	{
		mSecurityAction = SecurityAction.APP_PASSCODE_CHANGE;
		startPasscodeFragment(PasscodeFragment.PasscodeAction.PASSCODE_CHANGE, "");	
	}
	
	/**
	 * Helper to remove passcode
	 */
	protected void removePasscode()
	{
		mSecurityAction = SecurityAction.APP_PASSCODE_REMOVE;
		// Removal opens the screen in verify mode; the stored passcode is checked in
		// onPasscodeVerify and cleared in onPasscodeVerified.
		startPasscodeFragment(PasscodeFragment.PasscodeAction.PASSCODE_VERIFY, "Enter Passcode to Remove");
	}
	
	/**
	 * Helper to set function passcode
	 */
	protected void setFunctionPasscode()
	{
		mSecurityAction = SecurityAction.FUNCTION_PASSCODE_SET;
		startPasscodeFragment(PasscodeFragment.PasscodeAction.PASSCODE_SET, "");
	}
	
	/**
	 * Helper to change function passcode
	 */
	protected void changeFunctionPasscode()
	{
		mSecurityAction = SecurityAction.FUNCTION_PASSCODE_CHANGE;
		startPasscodeFragment(PasscodeFragment.PasscodeAction.PASSCODE_CHANGE, "");
	}
	
	/**
	 * Helper to remove function passcode
	 */
	protected void removeFunctionPasscode()
	{
		mSecurityAction = SecurityAction.FUNCTION_PASSCODE_REMOVE;
		// Same verify-then-clear flow as removePasscode, but against the function passcode.
		startPasscodeFragment(PasscodeFragment.PasscodeAction.PASSCODE_VERIFY, "Enter Function Passcode to Remove");
	}
	
	/**
	 * Helper to set functions
	 */
	protected void setFunctions()
	{
		mSecurityAction = SecurityAction.FUNCTION_SELECTIONS;
		// Verify mode again; success reaches showFunctionSelections through onPasscodeVerified.
		startPasscodeFragment(PasscodeFragment.PasscodeAction.PASSCODE_VERIFY, "Enter Function Passcode to Unlock");			  
	}
	
	/**
	 * Helper to show the function selections
	 */
	protected void showFunctionSelections()
	{
		// Reloads the list from the passcode manager each time and keeps it so onSelectionUpdate
		// can save it.
		mSelectionItemList = mSessionManager.getPasscodeManager().getFunctionSelectionList();
		mSessionManager.showSelectionsFragment("Function Security", "Function to Prompt", this, mSelectionItemList);
	}
}
