/*
 * Drives the card-request screen of a payment: it shows the transaction total, builds reader
 * connection settings from the stored application settings, and starts a card or manual-entry
 * transaction through the session's payment manager. It then turns the manager's device, card-read
 * and processing callbacks into status text, popups and navigation. initialize must run before the
 * fragment resumes, because onResume starts the transaction through the session manager. Status
 * text goes through a main-looper handler created in onViewCreated, and onStop cancels the
 * transaction and clears that handler. When a manual entry reports restricted encryption, a
 * device-configuration sequence runs (command list, open reader, device info, execute command,
 * close), and the transaction restarts on the following disconnect.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivia.mobile.android.common.PPSCRADeviceSettings;
import com.syvivia.mobile.android.common.SCRADeviceSettings;
import com.syvivia.mobile.android.deviceconfig.AccountInfo;
import com.syvivia.mobile.android.deviceconfig.CommandInfo;
import com.syvivia.mobile.android.deviceconfig.DeviceConfigAdapter;
import com.syvivia.mobile.android.deviceconfig.DeviceConfigManager;
import com.syvivia.mobile.android.deviceconfig.DeviceConfigStatus;
import com.syvivia.mobile.android.mtlib.MTConnectionType;
import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.IPaymentManager;
import com.syvivia.mobile.android.pos.ManualEntryInfo;
import com.syvivia.mobile.android.pos.MerchantInfo;
import com.syvivia.mobile.android.pos.MerchantInfoStatus;
import com.syvivia.mobile.android.pos.PaymentAdapter;
import com.syvivia.mobile.android.pos.PaymentDeviceStatus;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentInfoStatus;
import com.syvivia.mobile.android.pos.PaymentProcessingStatus;
import com.syvivia.mobile.android.pos.Transaction;

import java.util.List;

/**
 * Implements four adapter interfaces so one object receives callbacks from the payment manager,
 * message screens, the options popup and the device configuration manager.
 */
public class RequestCardFragment extends Fragment implements PaymentAdapter, MessageAdapter, OptionsPopupAdapter, DeviceConfigAdapter {
    public static final String USER_MODE = "Mode";

	private SessionManager mSessionManager;

	private IPaymentManager mPaymentManager;

	private TextView mAmountTextView;
    private LinearLayout mLeftPanelLinearLayout;
    private LinearLayout mRightPanelLinearLayout;
	private Button mCancelButton;
	private TextView mRequestCardTextView;
	private ImageView mContactlessImageView;
	private ProgressDialog mProgressDialog;

    /**
     * Action bar state captured in onAttach and put back in onDetach, so leaving this screen
     * restores the previous screen's bar.
     */
    private ActionBarStates mSavedActionBarStates = null;
    private Animation mAnimation = null;

	private boolean mChipEnabled = false;

	/**
	 * Set by initialize; when true, startTransaction sends mManualEntryInfo for processing instead
	 * of waiting for a card, and the swipe prompt is suppressed.
	 */
	private boolean mManualTransaction = false;
    private ManualEntryInfo mManualEntryInfo = null;
	private DeviceConfigManager mDeviceConfigManager = null;
	private CommandInfo mCommandInfo = null;
	/**
	 * Set only after a configuration command succeeds; the next DISCONNECTED status from the
	 * configuration manager clears it and restarts the transaction.
	 */
	private boolean mRestartTransaction = false;
    /**
     * Main-looper handler shared by all status updates; onStop removes every pending post on it.
     */
    private Handler mUpdateStatusHandler = null;
    private Runnable mUpdateStatusRunnable = null;

    private String demoModeOrRealUser;
	private String mDPMiniPicked;

	private String mTitle = "Card Payment";

	/**
	 * The four reader fields are refreshed whenever either settings builder runs; deviceName is
	 * used in the connecting and disconnected messages.
	 */
	private String deviceName;
    private int deviceType;
	private String deviceAddress;
	private String deviceConfig;
	private String lastDigits;
	/**
	 * Must be called before the fragment resumes; it also clears any pending restart left over
	 * from an earlier configuration update.
	 */
	public void initialize(SessionManager sessionManager, boolean chipEnabled, boolean isManualEntry, ManualEntryInfo manualEntryInfo) {
		this.mSessionManager = sessionManager;
		this.mChipEnabled = chipEnabled;
        mManualTransaction = isManualEntry;
        mManualEntryInfo = manualEntryInfo;

        mRestartTransaction = false;
	}

	/**
	 * A null paymentInfo skips the copy but still moves to the card-payment screen; otherwise the
	 * card holder's three name parts overwrite the transaction's contact info.
	 */
	public void confirmCardPayment(PaymentInfo paymentInfo) {
        Transaction transaction = mSessionManager.getTransaction();
        if(paymentInfo != null) {
            transaction.setPaymentInfo(paymentInfo);

            ContactInfo contactInfo = transaction.getContactInfo();
            contactInfo.FirstName = paymentInfo.getFirstName();
            contactInfo.MiddleName = paymentInfo.getMiddleName();
            contactInfo.LastName = paymentInfo.getLastName();
        }

        mSessionManager.showCardPaymentFragment(mTitle);
	}
	    
	// Fragment - Default Constructor
	public RequestCardFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_request_card, container, false);
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Posting through a main-looper handler lets updateProcessingStatus run its text change on
        // the UI thread, whichever thread calls it.
        mUpdateStatusHandler = new Handler(Looper.getMainLooper());

        mAmountTextView = (TextView) view.findViewById(R.id.textViewAmount);
        mCancelButton = (Button) view.findViewById(R.id.cancelButton);
		mRequestCardTextView = (TextView) view.findViewById(R.id.textViewRequestCard);
        mContactlessImageView = (ImageView) view.findViewById(R.id.contactlessImageView);

        mLeftPanelLinearLayout = (LinearLayout)view.findViewById(R.id.leftPanelLinearLayout);
        mRightPanelLinearLayout = (LinearLayout)view.findViewById(R.id.rightPanelLinearLayout);

		// Without a session manager the amount keeps its layout text and the cancel button stays
		// visible.
		if (mSessionManager != null) {
			Transaction transaction = mSessionManager.getTransaction();

            if (mAmountTextView != null) {
                Double amount = transaction.getTotalAmount();
                // Formats the total to two decimals, e.g. 12.5 becomes "$12.50" and 7 becomes
                // "$7.00".
                mAmountTextView.setText("$" + String.format("%.2f", amount));
            }

			// Demo accounts get no cancel button
            if (mSessionManager.isDemoAccount()) {
                mCancelButton.setVisibility(View.GONE);
            }
		}
		// The button cancels the transaction and detaches the adapter, then pops this fragment off
		// the back stack.
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelTransaction();
				getFragmentManager().popBackStack();
			}
		});

        mProgressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_Material_Panel);
        WindowManager.LayoutParams wmlp = mProgressDialog.getWindow().getAttributes();

        // Place the dialog a quarter of the screen height down
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // Integer division, so a 1920-pixel-tall screen gives y = 480 and 1921 also gives 480.
        wmlp.y = displaymetrics.heightPixels/4;

        mProgressDialog.getWindow().setAttributes(wmlp);

	}

	@Override
	public void onAttach(Activity activity) {
		// Saved before the fragment takes over the bar, so onDetach can restore whatever the
		// previous screen showed.
		saveActionBarStates();

        super.onAttach(activity);
	}

	@Override
	public void onDetach() {    	
    	//
    	// Remove Payment Adapter
    	//
		if (mPaymentManager != null) {
			// Clearing the adapter stops the payment manager from calling back into a detached
			// fragment.
			mPaymentManager.setPaymentAdapter(null);
		}
        
        super.onDetach();

        // Pairs with saveActionBarStates in onAttach.
        restoreActionBarStates();
	}

	@Override
	public void onResume() {
        super.onResume();

        // Runs on every resume, so after onStop has cancelled, a return to this screen sets the
        // title again and starts a fresh transaction.
        updateActionBarStates();

        //
        // Setup Payment Manager / Adapter
        //
        startTransaction();
	}

    public void updateActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            ActionBarStates actionBarStates = new ActionBarStates(mTitle, true, false);

            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (mainActivity != null) {
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    @Override
	public void onStop() {
        // Cancels first; the handler is cleared afterwards so queued status texts do not run
        // against a stopped screen.
        if (mPaymentManager != null) {
            mPaymentManager.cancelTransaction();
        }

		super.onStop();
        // Only this handler's posts are removed; the delayed retry, chip restart, restart and
        // configuration runnables are posted on their own handlers.
        mUpdateStatusHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Requires mPaymentManager, which startTransaction assigns; the adapter is dropped after the
	 * cancel so no further payment callbacks reach this fragment.
	 */
	protected void cancelTransaction() {
		mPaymentManager.cancelTransaction();
        mPaymentManager.setPaymentAdapter(null);
	}

    public void startTransaction() {

        // The adapter is registered before the reader settings are applied and processing starts,
        // so the first device status callbacks already reach this fragment.
        mPaymentManager = mSessionManager.getPaymentManager();

        mPaymentManager.setPaymentAdapter(this);

        setupPaymentDevice();

        Transaction transaction = mSessionManager.getTransaction();
        if (mPaymentManager != null) {

            if (mManualTransaction) {
                // Manual path: shows the encrypting message and hands over the keyed entry; card
                // path: processing waits for the reader.
                updateProcessingStatus("Encrypting Payment Information\n\nPlease wait...");

                mPaymentManager.processManualEntry(transaction, mManualEntryInfo);
            }
            else {
                if (mSessionManager != null) {
                    mPaymentManager.processTransaction(transaction);
                }
            }
        }
    }

	/**
	 * Builds settings for the non-PPSCRA reader types and caches the reader fields. For the EMV
	 * types the boolean flags follow mChipEnabled, e.g. BLEEMV with chip enabled passes false,
	 * true, false, false, false. Any other type returns null.
	 */
	protected SCRADeviceSettings getSCRADeviceSettings() {
        SCRADeviceSettings scraDeviceSettings = null;

        deviceName = mSessionManager.getApplicationSettings().mReaderName;
        deviceType = mSessionManager.getApplicationSettings().mReaderType;
        deviceAddress = mSessionManager.getApplicationSettings().mReaderAddress;
        deviceConfig = mSessionManager.getApplicationSettings().mReaderConfig;

        // Connection type follows the reader type
        if (deviceType == ApplicationSettings.READER_TYPE_AUDIO) {
            scraDeviceSettings = new SCRADeviceSettings(MTConnectionType.Audio, deviceAddress, deviceConfig, true, false, false, false, false);
        }
        else if (deviceType == ApplicationSettings.READER_TYPE_BLEEMV) {
            scraDeviceSettings = new SCRADeviceSettings(MTConnectionType.BLEEMV, deviceAddress, deviceConfig, !mChipEnabled, mChipEnabled, false, false, false);
        }
		else if (deviceType == ApplicationSettings.READER_TYPE_BLEEMV_T) {
			scraDeviceSettings = new SCRADeviceSettings(MTConnectionType.BLEEMVT, deviceAddress, deviceConfig, !mChipEnabled, mChipEnabled, mChipEnabled, true, false);
		}
		else if (deviceType == ApplicationSettings.READER_TYPE_BLE) {
			scraDeviceSettings = new SCRADeviceSettings(MTConnectionType.BLE, deviceAddress, deviceConfig, true, false, false, false, false);
		}
		else if (deviceType == ApplicationSettings.READER_TYPE_BLUETOOTH) {
			scraDeviceSettings = new SCRADeviceSettings(MTConnectionType.Bluetooth, deviceAddress, deviceConfig, true, false, false, false, false);
		}

        return scraDeviceSettings;
    }

	/**
	 * Builds settings for the four PPSCRA reader types and returns null for any other type. Wi-Fi
	 * decides its last flag from the config text: "X,CLE=2" gives true, while a null config or one
	 * without that token gives false.
	 */
	protected PPSCRADeviceSettings getPPSCRADeviceSettings(){
        PPSCRADeviceSettings ppSCRADeviceSettings = null;

        deviceName = mSessionManager.getApplicationSettings().mReaderName;
        deviceType = mSessionManager.getApplicationSettings().mReaderType;
        deviceAddress = mSessionManager.getApplicationSettings().mReaderAddress;
        deviceConfig = mSessionManager.getApplicationSettings().mReaderConfig;

        if (deviceType == ApplicationSettings.READER_TYPE_PPSCRA_BLE) {
			ppSCRADeviceSettings = new PPSCRADeviceSettings(MTConnectionType.BLE, deviceAddress, true, true, false);
		}
        else if (deviceType == ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO) {
            ppSCRADeviceSettings = new PPSCRADeviceSettings(MTConnectionType.BLE, deviceAddress, true, true, true);
        }
        else if (deviceType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI) {
			boolean onDemand = (deviceConfig != null && deviceConfig.contains("CLE=2"));
			ppSCRADeviceSettings = new PPSCRADeviceSettings(MTConnectionType.Net, deviceAddress, true, true, onDemand);
		}
		else if (deviceType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS) {
			ppSCRADeviceSettings = new PPSCRADeviceSettings(MTConnectionType.Net_TLS12, deviceAddress, true, true, true);
		}
		return ppSCRADeviceSettings;
	}

    /**
     * Chooses the builder by reader type; when the chosen builder returns null, nothing is set on
     * the manager.
     */
    public void setupPaymentDevice() {
        deviceType = mSessionManager.getApplicationSettings().mReaderType;

        if (mPaymentManager != null) {
            // Reader types 102-105 use PPSCRA settings, all others SCRA settings
            if (deviceType == ApplicationSettings.READER_TYPE_PPSCRA_BLE ||
                    deviceType == ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO ||
                    deviceType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI ||
                    deviceType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS) {
                PPSCRADeviceSettings ppSCRADeviceSettings = getPPSCRADeviceSettings();

                if (ppSCRADeviceSettings != null) {
                    mPaymentManager.setPPSCRADeviceSettings(ppSCRADeviceSettings);
                }
            }
            else{
                SCRADeviceSettings scraDeviceSettings = getSCRADeviceSettings();

                if (scraDeviceSettings != null) {
                    mPaymentManager.setSCRADeviceSettings(scraDeviceSettings);
                }
            }
        }

    }

	/**
	 * Null or empty text, or a fragment with no activity, is ignored, so DISCONNECTING's empty
	 * string leaves the current message shown. Posts run in order, so the last posted text is what
	 * remains on screen.
	 */
	public void updateProcessingStatus(final String data) {
        final MainActivity mainActivity = (MainActivity) this.getActivity();
        if ((data != null) && (!data.isEmpty()) && (mainActivity != null)) {
            mUpdateStatusRunnable = new Runnable() {
                public void run() {
                    mRequestCardTextView.setText(data);
                }
            };
            mUpdateStatusHandler.post(mUpdateStatusRunnable);
        }
	}

	    
    /*
     * Payment Adapter
     */
	@Override
	public void onPaymentDeviceStatus(Transaction transaction, PaymentDeviceStatus status) {
    	// Maps reader connection states to prompts. The cancel button is hidden while connecting
    	// and shown again, for non-demo accounts, by most of the later states so the user can
    	// leave.
    	switch (status) {
			case CONNECTING: {
				updateProcessingStatus(getResources().getString(R.string.connecting_to_device) + " " + deviceName);
				mCancelButton.setVisibility(View.GONE);
				break;
			}
			case DISCONNECTING: {
				updateProcessingStatus("");
				break;
			}
			case CONNECTED: {
				// Reads the reader type from settings again rather than using the cached
				// deviceType.
				int readerType = mSessionManager.getApplicationSettings().mReaderType;

				// Chip prompts apply only to EMV readers when chip reading is enabled; the same
				// readers without chip fall through to the swipe prompt.
				if ((readerType == ApplicationSettings.READER_TYPE_BLEEMV) && mChipEnabled) {
					updateProcessingStatus(getResources().getString(R.string.dip_when_ready));

                    if (!mSessionManager.isDemoAccount()) {
                        mCancelButton.setVisibility(View.VISIBLE);
                    }
                }
				else if ((readerType == ApplicationSettings.READER_TYPE_BLEEMV_T) && mChipEnabled) {
					updateProcessingStatus(getResources().getString(R.string.dip_tap_when_ready));

                    if (!mSessionManager.isDemoAccount()) {
                        mCancelButton.setVisibility(View.VISIBLE);
                    }

                } else if ((readerType == ApplicationSettings.READER_TYPE_PPSCRA_BLE) ||
                (readerType == ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO) ||
                (readerType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI) ||
                (readerType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS)) {
                    updateProcessingStatus("Please follow instructions shown on the reader.");

                    if (!mSessionManager.isDemoAccount()) {
                        mCancelButton.setVisibility(View.VISIBLE);
                    }
				}
				else {
					// A manual transaction keeps its encrypting message instead of a swipe prompt.
					if (!mManualTransaction) {
						updateProcessingStatus(getResources().getString(R.string.card_swipe_when_ready));
					}

                    if (!mSessionManager.isDemoAccount()) {
                        mCancelButton.setVisibility(View.VISIBLE);
                    }
                }
				break;
			}
			case DISCONNECTED: {
				// The disconnected message appears only while no account number has been read, so
				// a disconnect after a good read leaves the current status untouched.
				String accountNumber = transaction.getPaymentInfo().AccountNumber;

				if (accountNumber.isEmpty()) {
					updateProcessingStatus(getResources().getString(R.string.disconnected) + " " + deviceName);
					if (!mSessionManager.isDemoAccount()) {
                        mCancelButton.setVisibility(View.VISIBLE);
                    }
				}
				break;
			}
			case UNAVAILABLE:{
				// Only audio, BLEEMV and BLE readers get a specific message here; other types keep
				// their current text but still get the cancel button.
				if (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_AUDIO) {
					updateProcessingStatus("Reader Not Ready\n\nPlug in reader, make sure it is seated properly.");
				} else if ((mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_BLEEMV) ||
						(mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_BLE)) {
					updateProcessingStatus("Please make sure Bluetooth is turned on.");
				}
				if (!mSessionManager.isDemoAccount()) {
                    mCancelButton.setVisibility(View.VISIBLE);
                }
				break;
			}

			case DENIED: {
				updateProcessingStatus("Reader Access Denied\n\nPlease check Application Permissions");

                if (!mSessionManager.isDemoAccount()) {
                    mCancelButton.setVisibility(View.VISIBLE);
                }
				break;
			}

			case UNREACHABLE: {
				if (mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_AUDIO) {
					updateProcessingStatus("Reader Not Ready\n\nPlug in reader, make sure it is seated properly.");
				} else if ((mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_BLEEMV) ||
						(mSessionManager.getApplicationSettings().mReaderType == ApplicationSettings.READER_TYPE_BLE)) {
					updateProcessingStatus("Reader Not Ready\n\nPlease make sure reader is powered on or in pairing mode.");
				}
                if (!mSessionManager.isDemoAccount()) {
                    mCancelButton.setVisibility(View.VISIBLE);
                }
				break;
			}

			case POWER_LOW: {
				updateProcessingStatus("Reader has low battery\n\nPlease charge the reader");
                if (!mSessionManager.isDemoAccount()) {
                    mCancelButton.setVisibility(View.VISIBLE);
                }
				break;
			}

			case NOT_PAIRED: {
				// Replaces the amount text with the pairing notice.
				mAmountTextView.setText("Reader not paired");
				updateProcessingStatus("Please make sure the reader is in pairing mode and try again.");

                if (!mSessionManager.isDemoAccount()) {
                    mCancelButton.setVisibility(View.VISIBLE);
                }
				break;
			}
			default:

				break;
		}
    }

    /**
     * Posts the retry on a separate main-looper handler after delay milliseconds, e.g. the
     * bad-swipe path waits 1000 ms so the message is seen first.
     */
    protected void retryPayment(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mPaymentManager.retryPayment();
            }
        };

        handler.postDelayed(runnable, delay);
    }

	@Override
   	public void onPaymentInfoStatus(Transaction transaction, PaymentInfoStatus status) {
    	switch (status) {

			case ERROR: {
                // Non-PPSCRA readers get a retry after a bad swipe; PPSCRA readers get no retry
                // and the user is asked to cancel instead.
                if(mSessionManager.getApplicationSettings().mReaderType != ApplicationSettings.READER_TYPE_PPSCRA_BLE &&
                        mSessionManager.getApplicationSettings().mReaderType != ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO &&
                        mSessionManager.getApplicationSettings().mReaderType != ApplicationSettings.READER_TYPE_PPSCRA_WIFI &&
                        mSessionManager.getApplicationSettings().mReaderType != ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS ) {
                    updateProcessingStatus("Bad Swipe\n\nPlease Swipe again.");
                    retryPayment(1000);
                }
                else{
                    updateProcessingStatus("Reader has been turned off to save battery, please tap on \"Cancel\" and then retry.");
                }
                break;
            }
            case AVAILABLE: {
                int readerType = mSessionManager.getApplicationSettings().mReaderType;

                // Chip-enabled EMV readers report a chip read; every other reader is treated as a
                // swipe.
                if (readerType == ApplicationSettings.READER_TYPE_BLEEMV && mChipEnabled){
                    updateProcessingStatus(getString(R.string.dip_reading));
                }
                else if (readerType == ApplicationSettings.READER_TYPE_BLEEMV_T && mChipEnabled){
                    updateProcessingStatus(getString(R.string.dip_reading));
                }
                else{
                updateProcessingStatus("Card Swiped.  Please wait...");
                }
                break;
            }
			case INVALID: {
				updateProcessingStatus("Card Error");
				break;
			}

			case CHIP_AVAILABLE: {
                updateProcessingStatus("Card Swiped.  Please wait...");
				// Offers a choice between continuing with the swipe data and dipping the chip; the
				// choice arrives in onButton1 or onButton2.
				showContainsChipPopup();
				break;
			}
			case UNAVAILABLE: {
				// Sets the text directly rather than posting it through the status handler.
				mRequestCardTextView.setText("Unable to connect to the reader device.");
				break;
			}

			case CHIP_ERROR: {
				updateProcessingStatus("Chip read error, please try again.");
				break;
			}

			case QUICK_CHIP_UNAVAILABLE: {
				updateProcessingStatus("Quick Chip Unavailable");
				break;
			}

			case CONTACTLESS_COMPLETE: {
				updateProcessingStatus("Card Read OK\nRemove Card");
				break;
			}

			default:
				break;
    	}		
   	}
       
	@Override
	public void onPaymentProcessingStatus(Transaction transaction, PaymentProcessingStatus status) {
    	switch (status) {

			case NETWORK_FAILURE: {
				onNetworkFailure(transaction);
			}
			break;

			case AUTHENTICATION_SUCCESS: {
				updateProcessingStatus(getResources().getString(R.string.card_swipe_authentication_successful));
			}
			break;

			case AUTHENTICATION_FAILURE: {
				onProcessingFailure(transaction);
			}
			break;

			case CONFIRM_PAYMENT: {
                // The adapter is cleared before navigating so later payment callbacks do not reach
                // this screen while the card-payment screen is shown.
                mPaymentManager.setPaymentAdapter(null);
                confirmCardPayment(transaction.getPaymentInfo());
            }
			break;

			default:
				break;
    	}
	}
	
	@Override
	public void OnPaymentDeviceInfo(String deviceInfo) {
	}

	@Override
	public void OnEncryptionRestricted() {
		// Only manual transactions react to restricted encryption: the transaction is cancelled
		// and the configuration update starts.
		if (mManualTransaction) {
			updateProcessingStatus("Updating Device Configuration\n\nPlease wait...");
			cancelTransaction();
			unrestrictEncryption();
		}
	}

    /**
     * Waits 2000 ms after the cancel before building the configuration manager.
     */
    protected void  unrestrictEncryption() {
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateDeviceConfiguration();
            }
        };

        handler.postDelayed(runnable, 2000);
    }

    /*
     * Message Adapter
     */
	@Override
	public void onViewTouched() {
        // Pops the back stack twice around the cancel, so two entries are removed.
        getFragmentManager().popBackStack();

		cancelTransaction();

        getFragmentManager().popBackStack();
	}

    private void onProcessingFailure(Transaction transaction) {
        updateProcessingStatus(getString(R.string.card_swipe_authentication_failure));

        // Uses the gateway's status message as the error text shown on the message screen.
        String message = transaction.getPaymentProcessingResults().getStatusMsg();
        String title = getResources().getString(R.string.error_message);

        mSessionManager.showMessageFragment(R.drawable.icon_warning, title, message, "", this);
    }

	public void onNetworkFailure(Transaction transaction) {
        // Demo merchant accounts get no network alert, so the status text stays as it was.
        if (!mSessionManager.getApplicationSettings().mMerchantAccountDemo) {
            mSessionManager.showMessageFragment(R.drawable.icon_error,
                    "No Network",
                    "Alert!  QwickPAY is unable to communicate with the Magensa Gateway.  " +
                            "Make sure your mobile device has a good internet connection (WiFi or Cellular) and try again.",
                    "", this);
        }
	}

    protected void showContainsChipPopup() {
        String message = getResources().getString(R.string.text_card_contains_chip);
        String button1Text = getResources().getString(R.string.text_proceed_swipe_data);
        String button2Text = getResources().getString(R.string.text_dip_card);

        // Title is empty, the first two buttons are swipe and dip, and "Cancel" is the cancel
        // button; this fragment receives the callbacks.
        mSessionManager.showOptionsPopupFragment("", message, button1Text, button2Text, "", "", "Cancel", this);
    }

    /*
     * Options Popup Adapter
     */
    @Override
    public void onButton() {
    }

    @Override
    public void onButton1() {
        // Removes the popup and continues processing with the swipe data already read.
        getFragmentManager().popBackStack();
        mPaymentManager.processPayment();
    }

    @Override
    public void onButton2() {
        // Removes the popup, cancels the swipe transaction and, after 1500 ms, restarts with chip
        // reading enabled.
        getFragmentManager().popBackStack();

        updateProcessingStatus("Please wait...");

        mPaymentManager.cancelTransaction();

        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Set before startTransaction so the settings builder passes the chip flags for
                // EMV readers.
                mChipEnabled = true;
                 startTransaction();
            }
        };

        handler.postDelayed(runnable, 1500);
    }

    @Override
    public void onButton3() {
    }

    @Override
    public void onButton4() {
    }

    @Override
    public void onCancelButton() {
        // Same sequence as a touch on the message view: pop, cancel, pop.
        getFragmentManager().popBackStack();

        cancelTransaction();

        getFragmentManager().popBackStack();
    }

	/**
	 * A new configuration manager is created for each update; the flow continues in onCommandList
	 * once the remote service replies.
	 */
	protected void updateDeviceConfiguration() {
		mDeviceConfigManager = new DeviceConfigManager(getActivity(), this);
		requestCommandList();
	}

	protected void requestCommandList() {
		AccountInfo accountInfo = mSessionManager.getRemoteServiceAccountInfo();
		String remoteServiceUrl = mSessionManager.getRemoteServiceURL();

		mDeviceConfigManager.requestRemoteServiceInfo(accountInfo, remoteServiceUrl);
	}

	protected void openDeviceForConfigurationUpdate() {
		// Configuration always uses the non-PPSCRA settings; for PPSCRA reader types the builder
		// returns null and the device is not opened.
		SCRADeviceSettings scraDeviceSettings = getSCRADeviceSettings();
		if (scraDeviceSettings != null) {
			mDeviceConfigManager.setSCRADeviceSettings(scraDeviceSettings);

			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (mDeviceConfigManager != null) {
						mDeviceConfigManager.openDevice();
					}
				}
			});
		}
	}

	/*
	 * Device Configuration Adapter
	 */
	@Override
	public void onDeviceStatus(DeviceConfigStatus status) {

		// ERROR closes the reader, CONNECTED asks for device info when none is cached, and
		// DISCONNECTED either restarts the transaction or shows the waiting text.
		switch (status) {

			case ERROR:
				updateProcessingStatus("Device Configuration Update Failed");
				closeDeviceForConfigurationUpdate();

				break;

			case CONNECTED:
				updateProcessingStatus("Updating Device Configuration\n\nPlease wait....");

				// Received device info arrives in onDeviceInfo, which runs the stored command.
				if (!mDeviceConfigManager.isDeviceInfoAvailable()) {
					mDeviceConfigManager.requestDeviceInfo();
				}
				break;

			case DISCONNECTED:
                // The flag is cleared before scheduling, so a later disconnect does not restart
                // the transaction a second time.
                if (mRestartTransaction) {
                    mRestartTransaction = false;

                    updateProcessingStatus("Processing Manual Transaction\n\nPlease wait...");
                    // Restarts after 2000 ms; mManualTransaction is still set, so the keyed entry
                    // is sent again.
                    restartTransaction(2000);
                }
                else{
                    updateProcessingStatus("Updating Device Configuration\n\nPlease wait...");
                }
				break;
		}
	}

	protected void executeConfigurationUpdateCommand() {
		// mCommandInfo is chosen in onCommandList; without a match no command is run.
		if (mCommandInfo != null) {
			mDeviceConfigManager.executeCommand(mSessionManager.getRemoteServiceAccountInfo(), mCommandInfo);
		}
	}

	protected void closeDeviceForConfigurationUpdate() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (mDeviceConfigManager != null) {
					mDeviceConfigManager.closeDevice();
				}
			}
		});
	}

	protected void restartTransaction(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                startTransaction();
            }
        };

        handler.postDelayed(runnable, delay);
	}

	@Override
	public void onDeviceInfo() {
		String deviceKSN = mDeviceConfigManager.getKSN();

		// The command runs only when the reader has reported a non-empty KSN.
		if ((deviceKSN != null) && (!deviceKSN.isEmpty())) {
			executeConfigurationUpdateCommand();
		}
	}

	@Override
	public void onDeviceDataSent(String data) {
	}

	@Override
	public void onDeviceDataReceived(String data) {
	}

	@Override
	public void onRemoteServiceError(String error) {
		// The service's error text is shown between square brackets.
		updateProcessingStatus("Device Configuration Service Error [" + error + "]");
	}

	@Override
	public void onCommandList() {
		List<CommandInfo> commandInfoList = mDeviceConfigManager.getCommandInfoList();

		if (commandInfoList != null) {
			// Case-insensitive search for the named command; null entries are skipped and the
			// first match is stored and opens the reader. With no match the reader is never opened
			// and the update stops here.
			String commandName = "Bulk_Encryption_Unrestricted";

			for (int i = 0; i < commandInfoList.size(); i++) {
				CommandInfo commandInfo = commandInfoList.get(i);

				if (commandInfo != null) {
					if (commandInfo.mName.equalsIgnoreCase(commandName)) {
						mCommandInfo = commandInfo;

						openDeviceForConfigurationUpdate();

						break;
					}
				}
			}
		}

	}

	@Override
	public void onCommandExecuting(CommandInfo commandInfo) {
	}

	@Override
	public void onCommandExecuted(CommandInfo commandInfo, boolean success) {
		// Success also sets mRestartTransaction, so the next DISCONNECTED status restarts the
		// transaction; on failure the flag stays false and only the failure message is shown.
		closeDeviceForConfigurationUpdate();

		if (success) {
			updateProcessingStatus("Device Configuration Updated");
            mRestartTransaction = true;

            closeDeviceForConfigurationUpdate();
		}
		else {
			updateProcessingStatus("Device Configuration Update Failed");

			closeDeviceForConfigurationUpdate();
		}
	}

    /**
     * Token, merchant and invoice callbacks are not used by this screen, so each does nothing.
     */
    @Override
    public void onDeviceUpdateToken(String deviceUpdateToken) {
    }

    @Override
    public void onMerchantValidation(MerchantInfo merchantInfo, MerchantInfoStatus status) {
    }

    @Override
    public void onInvoiceCreated(String invoiceNumber) {
    }

    @Override
    public void onInvoiceToken(String invoiceToken) {
    }

    @Override
    public void onPaymentToken(String paymentToken) {
    }
}
