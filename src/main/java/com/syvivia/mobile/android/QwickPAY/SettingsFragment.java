/*
 * Shows the app's settings screen and saves each change straight away through the session
 * manager's settings object. initialize must supply the session manager before the view resumes,
 * because onResume calls LoadConfiguration, which copies the stored settings into the switches,
 * spinners and text fields. Each widget listener takes a settings object from getCopy, changes one
 * field and passes it to SaveSettings. Amount and rate fields keep fixed-decimal text while typing
 * and are saved when they lose focus. Turning on optional signature first shows a confirmation
 * popup, whose buttons reach this fragment through the popup adapter callbacks.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.PrinterType;

/**
 * Fragment that backs the settings screen and also receives the button callbacks of the message
 * and options popups it opens.
 */
public class SettingsFragment extends Fragment implements MessagePopupAdapter, OptionsPopupAdapter {

	/**
	 * Minimum gap, in milliseconds of elapsed realtime, between two accepted taps that open the
	 * card reader chooser.
	 */
	private static long CLICK_DEBOUNCE_TIME = 1000;

	private ScrollView mSettingsScrollView;
	private LinearLayout mSettingsLayout;
	private Switch mPromptForTipSwitch;
	private Spinner mTipTypeListSpinner;
	private EditText mTip1EditText;
	private EditText mTip2EditText;
	private EditText mTip3EditText;
	private Spinner mDefaultTipSelectionListSpinner;
	private EditText mTaxRateEditText;
	private Switch mPrintReceiptSwitch;
	private Spinner mReceiptPrinterListSpinner;
	private TextView mCardReaderTextView;
	private TextView mCardReaderArrowTextView;
	private Switch mPromptToSaveContactSwitch;
	private Switch mLineItemTallySwitch;
	private Switch mSignatureOptionalSwitch;
	private EditText mSignatureOptionalMinimumEditText;
	private Switch mNoManualEntryWarningSwitch;
	
	/**
	 * Supplied by initialize and used by nearly every method, so it must be set before the view is
	 * created or resumed.
	 */
	private SessionManager mSessionManager;
	
	// ActionBarStates
	private ActionBarStates mSavedActionBarStates = null;
	
	/**
	 * Title passed to the activity's action bar each time the fragment resumes.
	 */
	private String mTitle = "Settings";
	
	/**
	 * Elapsed realtime of the last accepted card reader tap, compared against CLICK_DEBOUNCE_TIME.
	 */
	private long mLastClickTime = 0;

	/**
	 * Must be called before the fragment is shown, since the lifecycle callbacks and listeners
	 * read mSessionManager without a null check.
	 */
	public void initialize(SessionManager sessionManager) {
		mSessionManager = sessionManager;
	}

	private String formatTaxRate(double value) {
		return String.format("%.3f", value);
	}

	private String formatTipValue(double value) {
		return String.format("%.2f", value);
	}

	private String formatAmountValue(double value) {
		return String.format("%.2f", value);
	}

	/**
	 * Percentage tips get a trailing sign and any other type gets a leading dollar sign, for
	 * example 15 gives "15.00%" or "$15.00".
	 */
	private String formatValue(int type, double value) {
		if (type == ApplicationSettings.TIP_TYPE_PERCENTAGE) {
			return String.format("%.2f", value) + "%";
		} else {
			return "$" + String.format("%.2f", value);
		}
	}

	/**
	 * Joins the three formatted tip values with commas, for example "$1.00, $2.00, $3.00".
	 */
	private String formatTipSummary(int type, double tip1, double tip2, double tip3) {
		return formatValue(type, tip1) + ", " + formatValue(type, tip2) + ", " + formatValue(type, tip3);
	}

	/**
	 * Any parse failure, including null or empty text, yields 0 instead of throwing.
	 */
	private double getDoubleFromString(String s) {
		double d = 0;
		try {
			d = Double.parseDouble(s);
		} catch (Exception e) {
			d = 0;
		}
		return d;
	}

	/**
	 * Only a STAR printer shows its name and address on two lines; every other type shows the
	 * fixed default label.
	 */
	private String getPrinterSummary(int type, String name, String address) {
		if (type == ApplicationSettings.PRINTER_TYPE_STAR) {
			return name + "\n" + address;
		} else {
			return "Default Printer";
		}
	}
	
	/**
	 * Reads the stored flag, not the switch, so callers can tell whether a switch change differs
	 * from what is saved.
	 */
	private boolean getSignatureOptionalValue() {
		ApplicationSettings config = mSessionManager.getApplicationSettings();
		return config.mSignatureOptional;
	}

	/**
	 * Pushes every stored setting into the widgets; it runs on each resume and after the
	 * popup-driven saves so the screen matches storage. Setting text fires the text watchers, but
	 * the formatted values already fit their patterns, so the text is not rewritten.
	 */
	private void LoadConfiguration()
	{
		ApplicationSettings config = mSessionManager.getApplicationSettings();
		mPromptForTipSwitch.setChecked(config.mTipPrompt);
		
		mNoManualEntryWarningSwitch.setChecked(config.mNoManualEntryPrompt);

		int type = config.mTipType;
		// The stored tip type is used directly as the spinner position, and the tip type listener
		// saves the position back, so the two stay in the list's order.
		mTipTypeListSpinner.setSelection(type);

		double t1 = config.mTip[0];
		double t2 = config.mTip[1];
		double t3 = config.mTip[2];
		String tip1 = formatAmountValue(t1);
		String tip2 = formatAmountValue(t2);
		String tip3 = formatAmountValue(t3);
		// The caret goes to the end of each field because the text watchers rebuild the value as
		// if digits were appended there.
		mTip1EditText.setText(tip1);
		mTip1EditText.setSelection(tip1.length());

		mTip2EditText.setText(tip2);
		mTip2EditText.setSelection(tip2.length());
		mTip3EditText.setText(tip3);
		mTip3EditText.setSelection(tip3.length());
		
		int selectionIndex = config.mTipSelection;
		mDefaultTipSelectionListSpinner.setSelection(selectionIndex);

		double taxRate = config.mTaxRate;
		String taxRateString = formatTaxRate(taxRate);
		// Three decimals here match the tax text watcher, which keeps exactly three digits after
		// the point.
		mTaxRateEditText.setText(taxRateString);
		mTaxRateEditText.setHint("0.000");
		mTaxRateEditText.setSelection(taxRateString.length());

		boolean printReceipt = config.mPrintReceipt;
		mPrintReceiptSwitch.setChecked(printReceipt);

		int printerIndex = config.mPrinterType;
		// The printer type doubles as the spinner position; position 0 is the default printer, as
		// the printer listener saves it.
		mReceiptPrinterListSpinner.setSelection(printerIndex);
		
		// The reader summary text comes from ChooseReaderFragment so both screens describe the
		// reader the same way.
		String readerDeviceSummary = ChooseReaderFragment.getDeviceSummary(config.mReaderType, config.mReaderName, config.mReaderAddress);
		mCardReaderTextView.setText(readerDeviceSummary);
		
		boolean saveContactPrompt = config.mSaveContactPrompt;
		mPromptToSaveContactSwitch.setChecked(saveContactPrompt);
		
		mLineItemTallySwitch.setChecked(config.mLineItemTally);
		
		mSignatureOptionalSwitch.setChecked(config.mSignatureOptional);
		
		String signatureOptionalMinimumString = formatAmountValue(config.mSignatureOptionalMinimum);
		// The minimum uses two decimals to match its text watcher's pattern.
		mSignatureOptionalMinimumEditText.setText(String.valueOf(signatureOptionalMinimumString));
		mSignatureOptionalMinimumEditText.setHint("0.00");
		mSignatureOptionalMinimumEditText.setSelection(signatureOptionalMinimumString.length());
	}

	/**
	 * Opens the card reader chooser after hiding the keyboard. Touch listeners call it for every
	 * motion event of a gesture, so the debounce keeps one tap from opening it more than once.
	 */
	protected void selectCardReader() {
		
		// Taps within CLICK_DEBOUNCE_TIME of the last accepted tap are dropped, for example a
		// second event 300 ms later.
		if(SystemClock.elapsedRealtime() - mLastClickTime < CLICK_DEBOUNCE_TIME) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();
		
		hideKeyboard();		
		mSessionManager.showChooseReaderFragment();
	}
	
	// Reacts only to selections the user made by touching the spinner
	public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
		/**
		 * Set by a touch and cleared after handling, so selections made by setSelection in
		 * LoadConfiguration, or the spinner's first layout, do nothing here.
		 */
		boolean userSelect = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			userSelect = true;
			// Returning false lets the spinner handle the touch normally and open its list.
			return false;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			if (userSelect) {
				
				// Position 0 saves the default printer with an empty port and applies it to the
				// session at once; any other position opens the STAR Bluetooth device chooser,
				// which is left to record the chosen printer.
				if(position == 0) {
					ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
					config.mPrinterType = ApplicationSettings.PRINTER_TYPE_DEFAULT;
					config.mPrinterPort = "";
					mSessionManager.getSettingsManager().SaveSettings(config);
					
					mSessionManager.setPrinterSettings(PrinterType.DEFAULT, "", "");
				}
				else {
					hideKeyboard();
					mSessionManager.showSTARBluetoothDeviceFragment();
				}

				// Cleared so the next non-touch selection change is ignored again.
				userSelect = false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates; widgets are looked up and wired in onViewCreated.
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		return view;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		mSettingsScrollView = (ScrollView) view.findViewById(R.id.settings_scrollview);
		mSettingsLayout = (LinearLayout) view.findViewById(R.id.settings_layout);

		mPromptForTipSwitch = (Switch) view.findViewById(R.id.prompt_tip_switch);		
		mTipTypeListSpinner = (Spinner) view.findViewById(R.id.tip_type_list_spinner);
		mTip1EditText = (EditText) view.findViewById(R.id.tip_one_edit_text_view);
		mTip2EditText = (EditText) view.findViewById(R.id.tip_two_edit_text_view);
		mTip3EditText = (EditText) view.findViewById(R.id.tip_three_edit_text_view);	
		mDefaultTipSelectionListSpinner = (Spinner) view.findViewById(R.id.default_tip_list_view_spinner);
		
		mTaxRateEditText = (EditText) view.findViewById(R.id.tax_rate_edit_text_view);
		mPrintReceiptSwitch = (Switch) view.findViewById(R.id.print_receipt_switch);
		mReceiptPrinterListSpinner = (Spinner) view.findViewById(R.id.receipt_printer_list_view_spinner);
		// One listener instance serves as both the touch and the selection listener so its
		// userSelect flag links the touch to the selection that follows.
		SpinnerInteractionListener listener = new SpinnerInteractionListener();
		mReceiptPrinterListSpinner.setOnTouchListener(listener);
		mReceiptPrinterListSpinner.setOnItemSelectedListener(listener);
		
		mCardReaderTextView = (TextView) view.findViewById(R.id.card_reader_text_view);
		mCardReaderArrowTextView = (TextView) view.findViewById(R.id.card_reader_arrow_text_view);
		
		mPromptToSaveContactSwitch = (Switch) view.findViewById(R.id.prompt_to_save_contact_switch);
		mLineItemTallySwitch = (Switch) view.findViewById(R.id.line_item_tally_switch);
		
		mSignatureOptionalSwitch = (Switch) view.findViewById(R.id.signature_optional_switch);
		mSignatureOptionalMinimumEditText = (EditText) view.findViewById(R.id.signature_optional_amount_edit_text_view);
		
		mNoManualEntryWarningSwitch = (Switch) view.findViewById(R.id.prompt_to_not_show_manual_entry_switch);
		
		// Touches, clicks and generic motion on the scroll view and its layout all hide the
		// keyboard; the touch listeners return false so scrolling still works.
		mSettingsScrollView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
			}
		});

		mSettingsScrollView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View view, MotionEvent motionEvent) {
				hideKeyboard();
				return false;
			}
		});

		mSettingsLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});

		mSettingsLayout.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View view, MotionEvent motionEvent) {
				hideKeyboard();
				return false;
			}
		});
		
		// Each switch listener saves only its own field as soon as it changes, including when
		// LoadConfiguration sets the switch.
		mPromptForTipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				
				ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
				config.mTipPrompt = isChecked;

				mSessionManager.getSettingsManager().SaveSettings(config);
			}
		});
		
		mNoManualEntryWarningSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				
				ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
				config.mNoManualEntryPrompt = isChecked;

				mSessionManager.getSettingsManager().SaveSettings(config);
			}
		});

		// Unlike the printer spinner, this listener has no touch guard, so setSelection from
		// LoadConfiguration can reach it too and save the position as the tip type.
		mTipTypeListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
				config.mTipType = pos;
				mSessionManager.getSettingsManager().SaveSettings(config);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mTip1EditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Moving the caret to the end first makes each typed digit land at the end before
				// the text is rebuilt.
				mTip1EditText.setSelection(mTip1EditText.getText().length());

				// Text that already has digits, optional comma groups, a point and exactly two
				// decimals is left alone; this also ends the recursion after setText below, since
				// the rebuilt text matches.
				if (!s.toString().matches("(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})")) {
					// Rebuilds the amount from its digits alone, treating the last two as cents.
					// Typing 5 after "1.50" gives "1.505", digits "1505", result "15.05"; deleting
					// from "1.50" gives "1.5", digits "15", padded "015", result "0.15".
					String userInput = "" + s.toString().replaceAll("[^\\d]", "");
					StringBuilder cashAmountBuilder = new StringBuilder(userInput);

					// Leading zeros are dropped only while more than three digits remain, so
					// "0.15" plus 7 gives "0157" and then "157", shown as "1.57".
					while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
						cashAmountBuilder.deleteCharAt(0);
					}
					// Padding to three digits guarantees at least one digit before the point.
					while (cashAmountBuilder.length() < 3) {
						cashAmountBuilder.insert(0, '0');
					}
					cashAmountBuilder.insert(cashAmountBuilder.length() - 2, '.');

					// Setting text re-enters onTextChanged, which now sees a matching value and
					// stops.
					mTip1EditText.setText(cashAmountBuilder.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Gaining focus puts the caret at the end; losing focus parses the field and saves it as
		// the first tip, which is the only point where typed tip text is stored.
		mTip1EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					EditText et = (EditText) view;
					et.setSelection(et.getText().length());
				}
				else {
					String tipValue = mTip1EditText.getText().toString();

					ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
					config.mTip[0] = Double.valueOf(tipValue);
					mSessionManager.getSettingsManager().SaveSettings(config);
				}
			}
		});

		// The touch is consumed so the EditText cannot place the caret where tapped;
		// requestAndShow focuses, opens the keyboard and keeps the caret at the end.
		mTip1EditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				requestAndShow(v);
				return true;
			}
		});

		// Same two-decimal rebuild as the first tip field, applied to the second.
		mTip2EditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mTip2EditText.setSelection(mTip2EditText.getText().length());

				if (!s.toString().matches("(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})")) {
					String userInput = "" + s.toString().replaceAll("[^\\d]", "");
					StringBuilder cashAmountBuilder = new StringBuilder(userInput);

					while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
						cashAmountBuilder.deleteCharAt(0);
					}
					while (cashAmountBuilder.length() < 3) {
						cashAmountBuilder.insert(0, '0');
					}
					cashAmountBuilder.insert(cashAmountBuilder.length() - 2, '.');

					mTip2EditText.setText(cashAmountBuilder.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Saves the second tip value when the field loses focus.
		mTip2EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					EditText et = (EditText) view;
					et.setSelection(et.getText().length());
				}
				else {
					String tipValue = mTip2EditText.getText().toString();

					ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
					config.mTip[1] = Double.valueOf(tipValue);
					mSessionManager.getSettingsManager().SaveSettings(config);
				}
			}
		});

		mTip2EditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				requestAndShow(v);
				return true;
			}
		});

		// Same two-decimal rebuild as the first tip field, applied to the third.
		mTip3EditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mTip3EditText.setSelection(mTip3EditText.getText().length());

				if (!s.toString().matches("(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})")) {
					String userInput = "" + s.toString().replaceAll("[^\\d]", "");
					StringBuilder cashAmountBuilder = new StringBuilder(userInput);

					while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
						cashAmountBuilder.deleteCharAt(0);
					}
					while (cashAmountBuilder.length() < 3) {
						cashAmountBuilder.insert(0, '0');
					}
					cashAmountBuilder.insert(cashAmountBuilder.length() - 2, '.');

					mTip3EditText.setText(cashAmountBuilder.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Saves the third tip value when the field loses focus.
		mTip3EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					EditText et = (EditText) view;
					et.setSelection(et.getText().length());
				}
				else {
					String tipValue = mTip3EditText.getText().toString();

					ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
					config.mTip[2] = Double.valueOf(tipValue);
					mSessionManager.getSettingsManager().SaveSettings(config);
				}
			}
		});

		mTip3EditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				requestAndShow(v);
				return true;
			}
		});

		// Saves the spinner position as the default tip choice; like the tip type spinner it has
		// no touch guard.
		mDefaultTipSelectionListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
				config.mTipSelection = pos;
				mSessionManager.getSettingsManager().SaveSettings(config);

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Same rebuild as the tip fields but with three decimals and a four-digit minimum.
		mTaxRateEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mTaxRateEditText.setSelection(mTaxRateEditText.getText().length());

				// Accepts only text with exactly three digits after the point, such as "0.075".
				if (!s.toString().matches("(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{3})")) {
					// From "0.000", typing 7 gives "0.0007", digits "00007", trimmed to "0007",
					// shown as "0.007"; typing 5 next gives "0.0075", then "0075", shown as
					// "0.075".
					String userInput = "" + s.toString().replaceAll("[^\\d]", "");
					StringBuilder cashAmountBuilder = new StringBuilder(userInput);

					while (cashAmountBuilder.length() > 4 && cashAmountBuilder.charAt(0) == '0') {
						cashAmountBuilder.deleteCharAt(0);
					}
					while (cashAmountBuilder.length() < 4) {
						cashAmountBuilder.insert(0, '0');
					}
					cashAmountBuilder.insert(cashAmountBuilder.length() - 3, '.');

					mTaxRateEditText.setText(cashAmountBuilder.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The tax rate is saved only when the field loses focus.
		mTaxRateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					EditText et = (EditText) view;
					et.setSelection(et.getText().length());
				}
				else {
					String taxRateValue = mTaxRateEditText.getText().toString();

					ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
					config.mTaxRate = Double.valueOf(taxRateValue);
					mSessionManager.getSettingsManager().SaveSettings(config);
				}
			}
		});

		// Consumes the touch so the caret stays at the end, as for the tip fields.
		mTaxRateEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				requestAndShow(v);
				return true;
			}
		});

        // Saves whether receipts are printed.
        mPrintReceiptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            	
            	ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
            	config.mPrintReceipt = isChecked;
            	mSessionManager.getSettingsManager().SaveSettings(config);
            }
        });
        
        // Both the reader label and its arrow open the reader chooser; consuming every event is
        // why the chooser call needs its debounce.
        mCardReaderTextView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				selectCardReader();
				return true;
			}
		});

		mCardReaderArrowTextView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				selectCardReader();
				return true;
			}
		});
        
        // Saves whether to prompt to save the contact.
        mPromptToSaveContactSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            	
            	ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
            	config.mSaveContactPrompt = isChecked;
            	mSessionManager.getSettingsManager().SaveSettings(config);
            }
        });
        
        // Saves the line item tally flag.
        mLineItemTallySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            	
            	ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
            	config.mLineItemTally = isChecked;
            	mSessionManager.getSettingsManager().SaveSettings(config);
            }
        });
        
        // Turning optional signature on needs confirmation from a popup, while turning it off
        // saves at once.
        mSignatureOptionalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            	
            	// Calls where the switch already equals the stored value, such as
            	// LoadConfiguration restoring it, are ignored so they neither save nor reopen the
            	// popup.
            	boolean signatureOptional = getSignatureOptionalValue();
    			if(signatureOptional == isChecked) {
    				return;
    			}

    			// The switch stays checked while the popup is open; onButton1 or onButton2 then
    			// saves the answer and reloads the screen, which unchecks it again after a No.
    			if (isChecked) {
    				confirmSignatureOptionalMessage();
    			} 
    			else {
    				saveSignatureOptional(isChecked);
    			}
            }
        });
        
        // Two-decimal rebuild, as for the tip fields, for the minimum amount tied to optional
        // signature.
        mSignatureOptionalMinimumEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mSignatureOptionalMinimumEditText.setSelection(mSignatureOptionalMinimumEditText.getText().length());

				if (!s.toString().matches("(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})")) {
					String userInput = "" + s.toString().replaceAll("[^\\d]", "");
					StringBuilder cashAmountBuilder = new StringBuilder(userInput);

					while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
						cashAmountBuilder.deleteCharAt(0);
					}
					while (cashAmountBuilder.length() < 3) {
						cashAmountBuilder.insert(0, '0');
					}
					cashAmountBuilder.insert(cashAmountBuilder.length() - 2, '.');

					mSignatureOptionalMinimumEditText.setText(cashAmountBuilder.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

        // The minimum amount is saved when the field loses focus.
        mSignatureOptionalMinimumEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					EditText et = (EditText) view;
					et.setSelection(et.getText().length());
				}
				else {
					String amountValue = mSignatureOptionalMinimumEditText.getText().toString();

					ApplicationSettings config = mSessionManager.getApplicationSettings().getCopy();
					config.mSignatureOptionalMinimum = Double.valueOf(amountValue);
					mSessionManager.getSettingsManager().SaveSettings(config);
				}
			}
		});

        // Consumes the touch so the caret stays at the end.
        mSignatureOptionalMinimumEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				requestAndShow(v);
				return true;
			}
		});
	}
	
	/**
	 * Records the activity's action bar state on attach so onDetach can put it back after this
	 * screen has changed it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		saveActionBarStates();
	}

	/**
	 * Restores the state saved in onAttach before the fragment leaves its activity.
	 */
	@Override
	public void onDetach() {
		restoreActionBarStates();
		super.onDetach();
	}
	
	/**
	 * Spinners whose list is still open are hidden on pause; onResume makes them visible again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		checkPopUpsVisible();
	}
	
	/**
	 * Order matters: spinners are shown again first, then the title is set, then the stored
	 * settings are loaded into the widgets.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		checkSpinnersAreGone();
		
		updateActionBarStates();
		
		LoadConfiguration();
	}

	/**
	 * Does nothing when the fragment is not attached to an activity.
	 */
	public void updateActionBarStates() {
		
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			ActionBarStates newStates = new ActionBarStates(mTitle, false, true);
			activity.updateActionBarStates(newStates);
		}
	}

	/**
	 * Skipped when no activity is attached, leaving the saved state null.
	 */
	public void saveActionBarStates() {
		
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			mSavedActionBarStates = activity.getActionBarStates();
		}
	}
	
	/**
	 * Passes back whatever onAttach saved, which is null if no activity was attached then.
	 */
	public void restoreActionBarStates() {
		
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) {
			activity.updateActionBarStates(mSavedActionBarStates);
		}
	}
	
	/**
	 * Saves the flag and then reloads every widget, so the switch reflects the saved value after
	 * the popup closes.
	 */
	protected void saveSignatureOptional(boolean signatureOptional) {

		ApplicationSettings settings = mSessionManager.getApplicationSettings().getCopy();
		settings.mSignatureOptional = signatureOptional;
		mSessionManager.getSettingsManager().SaveSettings(settings);

		LoadConfiguration();
	}
	
	/**
	 * Same save-and-reload pattern for the manual entry warning flag.
	 */
	protected void saveNoManualEntryPromptOption(boolean noManualEntryPrompt) {

		ApplicationSettings settings = mSessionManager.getApplicationSettings().getCopy();
		settings.mNoManualEntryPrompt = noManualEntryPrompt;
		mSessionManager.getSettingsManager().SaveSettings(settings);

		LoadConfiguration();
	}

	/**
	 * Popup id 0 is passed with this fragment as the adapter, so the Yes and No buttons arrive at
	 * onButton1 and onButton2.
	 */
	private void confirmSignatureOptionalMessage() {

		String title = String.valueOf(getResources().getString(R.string.optional_signature_title));
		String message = String.valueOf(getResources().getString(R.string.optional_signature_message));
		String positive = String.valueOf(getResources().getString(R.string.yes_text));
		String negative = String.valueOf(getResources().getString(R.string.no_text));

		mSessionManager.showMessagePopupFragment(0, title, message, positive, negative, this);
	}
	
	/**
	 * Builds an options popup with three empty extra button labels and this fragment as the
	 * adapter; onButton4 handles its clearing choice.
	 */
	private void confirmManualEntryPromptMessage() {

		String title = "Optional Manual Entry";
		String message = "Do you want to clear manual entry warning?";
		String yesText = "Yes";
		String noText = "No";

		mSessionManager.showOptionsPopupFragment(title, message, "", "", "", yesText, noText, this);
	}

	/**
	 * Fills a preference with the two-decimal tip text as both value and summary and sets its
	 * dialog title and hint; a null preference is skipped.
	 */
	private void updateTipSection(EditTextPreference editText, int type, double tip, String title, String zeroDollar) {

		String tipString = formatTipValue(tip);
		if (editText != null) {
			editText.setText(tipString);
			editText.setSummary(tipString);

			editText.setDialogTitle(title);
			editText.getEditText().setHint(zeroDollar);
		}
	}

	/**
	 * Yes on the confirmation: saves optional signature as on, closes the popup, then moves focus
	 * to the minimum amount and opens the keyboard for it.
	 */
	@Override
	public void onButton1() {
		saveSignatureOptional(true);
		getFragmentManager().popBackStack();

		if (mSignatureOptionalMinimumEditText.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSignatureOptionalMinimumEditText, InputMethodManager.SHOW_IMPLICIT);

		}
	}

	/**
	 * No on the confirmation: saves it as off, and the reload unchecks the switch.
	 */
	@Override
	public void onButton2() {
		saveSignatureOptional(false);
		getFragmentManager().popBackStack();
	}

	/**
	 * No action for the third popup button.
	 */
	@Override
	public void onButton3() {
	}

	/**
	 * Saves the manual entry warning flag as off and closes the popup.
	 */
	@Override
	public void onButton4() {
		saveNoManualEntryPromptOption(false);
		getFragmentManager().popBackStack();
	}

	/**
	 * Cancel only closes the popup; nothing is saved.
	 */
	@Override
	public void onCancelButton() {
		getFragmentManager().popBackStack();
	}

	/**
	 * Needs an attached activity; when nothing has focus there is no window token, so the keyboard
	 * is left alone.
	 */
	private void hideKeyboard() {
		String tag = "SettingsFragment";
		Log.i(tag, "Hide Keyboard");
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		View v = getActivity().getCurrentFocus();
		if (v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Shows the keyboard for whichever view holds focus, and does nothing when none does.
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		View v = getActivity().getCurrentFocus();
		if (v != null) {
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Focus is requested before showing the keyboard because showKeyboard works on the activity's
	 * focused view.
	 */
	private void requestAndShow(View view) {

		view.requestFocus();
		showKeyboard();

		EditText et = (EditText) view;
		et.setSelection(et.getText().length());
	}
	
	// Hides spinners whose drop-down popup is still showing
	private void checkPopUpsVisible() {
		
		// A spinner whose popup background reports visible is treated as having its list open and
		// is hidden.
		Drawable background = mTipTypeListSpinner.getPopupBackground();
		if(background.isVisible()){
			mTipTypeListSpinner.setVisibility(View.GONE);
		}

		background = mDefaultTipSelectionListSpinner.getPopupBackground();
		if(background.isVisible()){
			mDefaultTipSelectionListSpinner.setVisibility(View.GONE);
		}
		
		background = mReceiptPrinterListSpinner.getPopupBackground();
		if(background.isVisible()){
			mReceiptPrinterListSpinner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Undoes checkPopUpsVisible by making any hidden spinner visible again.
	 */
	private void checkSpinnersAreGone() {
		
		if(mTipTypeListSpinner.getVisibility() == View.GONE){
			mTipTypeListSpinner.setVisibility(View.VISIBLE);
		}
		
		if(mDefaultTipSelectionListSpinner.getVisibility() == View.GONE){
			mDefaultTipSelectionListSpinner.setVisibility(View.VISIBLE);
		}
		
		if(mReceiptPrinterListSpinner.getVisibility() == View.GONE){
			mReceiptPrinterListSpinner.setVisibility(View.VISIBLE);
		}
	}
}
