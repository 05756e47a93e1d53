/*
 * Lets the user pick which card reader the app uses, saves that choice through the session's
 * settings manager, and fetches reader configuration for the two reader types that need it. The
 * session manager must be supplied through initialize before the view is created, because
 * onViewCreated reads the saved reader type, name and address from it and every listener writes
 * settings back through it. Each settings change edits the object returned by getCopy and passes
 * it whole to SaveSettings. The audio and network radio buttons save a new selection at once,
 * while the Bluetooth and BLE buttons hand off to a separate device picker. Audio configuration
 * comes from a web service on a background task, while network reader configuration is requested
 * from the device through the payment manager, which calls back into OnPaymentDeviceInfo because
 * this fragment registers itself as its adapter.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.syvivia.mobile.android.common.PPSCRADeviceSettings;
import com.syvivia.mobile.android.mtlib.MTConnectionType;
import com.syvivia.mobile.android.mtlib.config.MTSCRAConfig;
import com.syvivia.mobile.android.mtlib.config.ProcessMessageResponse;
import com.syvivia.mobile.android.mtlib.config.SCRAConfigurationDeviceInfo;
import com.syvivia.mobile.android.pos.IPaymentManager;
import com.syvivia.mobile.android.pos.MerchantInfo;
import com.syvivia.mobile.android.pos.MerchantInfoStatus;
import com.syvivia.mobile.android.pos.PaymentAdapter;
import com.syvivia.mobile.android.pos.PaymentDeviceStatus;
import com.syvivia.mobile.android.pos.PaymentInfoStatus;
import com.syvivia.mobile.android.pos.PaymentProcessingStatus;
import com.syvivia.mobile.android.pos.Transaction;

/**
 * Implements PaymentAdapter so the payment manager can deliver device info to OnPaymentDeviceInfo;
 * every other adapter callback here is empty.
 */
public class ChooseReaderFragment extends Fragment implements PaymentAdapter {
    private static final String TAG = ChooseReaderFragment.class.getSimpleName();

    /**
     * Version string handed to the configuration client when the audio configuration task builds
     * its request.
     */
    private static String SCRA_CONFIG_VERSION = "102.01";
    private static final String CONFIGWS_USERNAME = "configuser";
    private static final String CONFIGWS_PASSWORD = "YOUR_CONFIGWS_PASSWORD";
    /**
     * Reader type, timeout and service endpoint are passed, with the credentials above, to
     * getConfigurationXML in the audio configuration task.
     */
    private static final int CONFIGWS_READERTYPE = 0;
    private static final int CONFIGWS_TIMEOUT = 10000;
    public static final String CONFIGWS_URL = "https://deviceconfig.example/service.asmx";

    /**
     * Action bar state captured on attach and handed back to the activity on detach; it stays null
     * if no MainActivity was attached at that point.
     */
    private ActionBarStates mSavedActionBarStates = null;
    private String mTitle = "Choose Reader";
    private SessionManager mSessionManager;
    /**
     * Snapshot of the saved reader type, name and address, taken once in onViewCreated;
     * updateDeviceSelection reads these fields, and neither the click listener nor the text
     * watchers update them.
     */
    private int mDeviceType;
    private String mDeviceName;
    private String mDeviceAddress;

    public RadioButton mAudioUDynamoRadioButton;
    public RadioButton mBleEDynamoRadioButton;
    public RadioButton mBleTDynamoRadioButton;
    public RadioButton mBleDynaMAXRadioButton;
    public RadioButton mBleDynaProMiniRadioButton;
    public RadioButton mBleDynaProGoRadioButton;
    public RadioButton mDynaProRadioButton;
    public RadioButton mDynaProGoTLSRadioButton;
    public RadioButton mBluetoothBtBullet;

    public Button mUpdateAudioConfigButton;
    public Button mClearAudioConfigButton;
    public EditText mDynaProEditText;
    public EditText mDynaProGoTLSEditText;
    public Button mDynaProConfigButton;

    /**
     * Must run before onViewCreated, because that method dereferences mSessionManager to read the
     * saved reader and would throw a NullPointerException on a null reference.
     */
    public void initialize(SessionManager sessionManager) {
        // Store references to the app engine state
        mSessionManager = sessionManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_choose_reader, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every reader radio button shares the one listener onRadioButtonClicked, which tells them
        // apart by view id.
        mAudioUDynamoRadioButton = (RadioButton) view.findViewById(R.id.audioUdynamoRadioButton);
        mAudioUDynamoRadioButton.setOnClickListener(onRadioButtonClicked);

        mBleEDynamoRadioButton = (RadioButton) view.findViewById(R.id.bleEDynamoRadioButton);
        mBleEDynamoRadioButton.setOnClickListener(onRadioButtonClicked);

        mBleTDynamoRadioButton = (RadioButton) view.findViewById(R.id.bleTDynamoRadioButton);
        mBleTDynamoRadioButton.setOnClickListener(onRadioButtonClicked);

        mBleDynaMAXRadioButton = (RadioButton) view.findViewById(R.id.bleDynaMAXRadioButton);
        mBleDynaMAXRadioButton.setOnClickListener(onRadioButtonClicked);

        mBleDynaProMiniRadioButton = (RadioButton) view.findViewById(R.id.bleDynaProMiniRadioButton);
        mBleDynaProMiniRadioButton.setOnClickListener(onRadioButtonClicked);

        mBleDynaProGoRadioButton = (RadioButton) view.findViewById(R.id.bleDynaProGoRadioButton);
        mBleDynaProGoRadioButton.setOnClickListener(onRadioButtonClicked);

        mBluetoothBtBullet = (RadioButton) view.findViewById(R.id.btBulleTRadioButton);
        mBluetoothBtBullet.setOnClickListener(onRadioButtonClicked);

        mDynaProRadioButton = (RadioButton) view.findViewById(R.id.dynaProEthernetRadioButton);
        mDynaProRadioButton.setOnClickListener(onRadioButtonClicked);

        mDynaProGoTLSRadioButton = (RadioButton) view.findViewById(R.id.dynaProGoTLSRadioButton);
        mDynaProGoTLSRadioButton.setOnClickListener(onRadioButtonClicked);

        // Reading the settings here is what requires initialize to have been called first.
        mDeviceType = this.mSessionManager.getApplicationSettings().mReaderType;
        mDeviceName = this.mSessionManager.getApplicationSettings().mReaderName;
        mDeviceAddress = this.mSessionManager.getApplicationSettings().mReaderAddress;

        mUpdateAudioConfigButton = (Button) view.findViewById(R.id.updateAudioConfigButton);
        mClearAudioConfigButton = (Button) view.findViewById(R.id.clearAudioConfigButton);
        mDynaProConfigButton = (Button) view.findViewById(R.id.dynaProConfigButton);

        // All three action buttons start disabled; updateDeviceSelection, which runs from onResume
        // after this method, enables only the ones that fit the saved reader type.
        mUpdateAudioConfigButton.setEnabled(false);
        mClearAudioConfigButton.setEnabled(false);
        mDynaProConfigButton.setEnabled(false);

        mUpdateAudioConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getAudioConfigFromServer();
            }
        });

        mClearAudioConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty string replaces the stored audio configuration, but saveAudioConfig
                // writes only while the saved reader type is audio; the toast is shown in either
                // case.
                saveAudioConfig("");
                mSessionManager.showToast("Audio Configuration has been cleared");
            }
        });

        mDynaProConfigButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDynaProConfig();
            }
        });

        // DynaPro Ethernet
        mDynaProEditText = (EditText) view.findViewById(R.id.dynaProEditText);
        // Each edit of the network address is saved at once, but only while the plain network type
        // is the saved reader, so text typed before selecting that radio button is stored only
        // when the button is clicked and reads the field. The setText call in
        // updateDeviceSelection also fires this watcher, which saves the address it was just
        // given.
        mDynaProEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings().getCopy();

                if (applicationSettings.mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI) {
                    applicationSettings.mReaderAddress = s.toString();
                    mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // DynaPro Go TLS
        mDynaProGoTLSEditText = (EditText) view.findViewById(R.id.dynaProGoTLSEditText);
        // Same pattern as the watcher above, for the TLS network reader type, which has its own
        // address field.
        mDynaProGoTLSEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings().getCopy();

                if (applicationSettings.mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS) {
                    applicationSettings.mReaderAddress = s.toString();
                    mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Captured on attach, before onResume puts this screen's title into the action bar.
        saveActionBarStates();
    }

    @Override
    public void onDetach() {

        // Puts back the captured action bar and clears the payment manager's adapter, so a device
        // info reply arriving later is not delivered to this detached fragment.
        restoreActionBarStates();
        setPaymentAdapter(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateActionBarStates();
        // Runs on every resume, redrawing the radio buttons and action buttons from the snapshot
        // fields.
        updateDeviceSelection();
    }

    public void updateActionBarStates() {
        // getActivity returns null while not attached; the cast throws ClassCastException if the
        // host activity is not a MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Update action bar
            ActionBarStates actionBarStates = new ActionBarStates(mTitle, true, true);
            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Save action bar states
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Restore action bar states
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    /**
     * Does nothing when there is no session manager or payment manager, which also covers onDetach
     * running before initialize.
     */
    private void setPaymentAdapter(PaymentAdapter adapter) {
        IPaymentManager paymentManager;

        if (mSessionManager != null) {

            paymentManager = mSessionManager.getPaymentManager();

            if (paymentManager != null) {
                paymentManager.setPaymentAdapter(adapter);
            }
        }
    }

    /**
     * Registers this fragment as the adapter before sending, so the manager's reply is delivered
     * to OnPaymentDeviceInfo.
     */
    private void requestPaymentDeviceInfo() {
        IPaymentManager paymentManager;

        if (mSessionManager != null) {

            paymentManager = mSessionManager.getPaymentManager();

            if (paymentManager != null) {
                paymentManager.setPaymentAdapter(this);
                // Exceptions from building the settings or sending the request are logged in the
                // catch below, so getDynaProConfig's own handler never sees them.
                try {
                    // The address comes from the text field as currently typed, not from the saved
                    // settings.
                    String deviceAddress = mDynaProEditText.getText().toString();

                    PPSCRADeviceSettings deviceSettings = new PPSCRADeviceSettings(MTConnectionType.Net,
                            deviceAddress, true, true, false);
                    paymentManager.setPPSCRADeviceSettings(deviceSettings);
                    paymentManager.requestPaymentDeviceInfo();
                } catch (Exception ex) {
                    Log.i(TAG, "*** Exception: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Called with an empty string by the clear button and with fetched text by the audio task. The
     * reader type is checked at save time, so a fetch that finishes after the user switched to
     * another reader is discarded rather than stored against it.
     */
    public void saveAudioConfig(String config) {

        ApplicationSettings applicationSettings = mSessionManager.getSettingsManager().getApplicationSettings().getCopy();

        // Only stored while the audio reader is selected
        if (applicationSettings.mReaderType == ApplicationSettings.READER_TYPE_AUDIO) {
            applicationSettings.mReaderConfig = config;
            mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
        }
    }

    /**
     * Same guard for the plain network type; OnPaymentDeviceInfo is the caller, so a reply
     * arriving after the user switched readers is dropped.
     */
    public void saveDynaProConfig(String config) {

        ApplicationSettings applicationSettings = mSessionManager.getSettingsManager().getApplicationSettings().getCopy();

        // Only stored while the DynaPro Ethernet reader is selected
        if (applicationSettings.mReaderType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI) {
            applicationSettings.mReaderConfig = config;
            mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
        }
    }

    /**
     * Puts every radio label except the audio button's back to its plain name, because
     * updateDeviceSelection replaces the selected button's label with a summary and a label left
     * from another selection would otherwise remain.
     */
    private void resetDeviceNames() {
        mBleEDynamoRadioButton.setText("eDynamo");
        mBleTDynamoRadioButton.setText("tDynamo");
        mBleDynaMAXRadioButton.setText("DynaMAX");
        mBleDynaProMiniRadioButton.setText("DynaPro Mini");
        mBleDynaProGoRadioButton.setText("DynaPro Go");
        mDynaProRadioButton.setText("DynaPro");
        mDynaProGoTLSRadioButton.setText("DynaPro Go (TLS)");
        mBluetoothBtBullet.setText("BulleT");
    }

    /**
     * Builds the label shown on the selected radio button. Bluetooth and BLE types give the type
     * name, " : ", the device name, then the address on a second line; for example a name N and
     * address A give the type name followed by " : N" and "A" below. Network types give name and
     * address on one line, the audio type gives only the type name, and any other type gives an
     * empty string.
     */
    public static String getDeviceSummary(int deviceType, String deviceName, String deviceAddress) {

        StringBuilder deviceSummary = new StringBuilder();

        // Bluetooth and BLE readers
        if (deviceType == ApplicationSettings.READER_TYPE_BLEEMV ||
                deviceType == ApplicationSettings.READER_TYPE_BLE ||
                deviceType == ApplicationSettings.READER_TYPE_BLEEMV_T ||
                deviceType == ApplicationSettings.READER_TYPE_PPSCRA_BLE ||
                deviceType == ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO ||
                deviceType == ApplicationSettings.READER_TYPE_BLUETOOTH) {

            deviceSummary.append(getDeviceTypeString(deviceType));
            // A null name or address appears as the text "null", since string concatenation
            // converts null that way.
            deviceSummary.append(" : " + deviceName + "\n" + deviceAddress);

        } else if (deviceType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI ||
                deviceType == ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS) {

            // Network readers
            deviceSummary.append(deviceName + ": " + deviceAddress);

        } else if (deviceType == ApplicationSettings.READER_TYPE_AUDIO) {

            // Audio reader
            deviceSummary.append(getDeviceTypeString(deviceType));
        }

        return deviceSummary.toString();
    }

    /**
     * The three flags start false, so any type the switch does not list leaves every action button
     * disabled; only the audio type enables update and clear, and only the plain network type
     * enables config, not the TLS one.
     */
    public void updateDeviceSelection() {

        boolean bEnableUpdate = false;
        boolean bEnableDelete = false;
        boolean bEnableConfig = false;

        // Reset first so that only the selected button carries a summary label.
        resetDeviceNames();

        switch (mDeviceType) {

            case ApplicationSettings.READER_TYPE_AUDIO:

                mAudioUDynamoRadioButton.setChecked(true);
                mAudioUDynamoRadioButton.setText(getDeviceSummary(mDeviceType, mDeviceName, mDeviceAddress));

                bEnableUpdate = true;
                bEnableDelete = true;

                break;

            case ApplicationSettings.READER_TYPE_BLEEMV:

                mBleEDynamoRadioButton.setChecked(true);
                mBleEDynamoRadioButton.setText(getDeviceSummary(mDeviceType, mDeviceName, mDeviceAddress));
                break;

            case ApplicationSettings.READER_TYPE_BLUETOOTH:

                mBluetoothBtBullet.setChecked(true);
                mBluetoothBtBullet.setText(getDeviceSummary(mDeviceType, mDeviceName, mDeviceAddress));
                break;

            case ApplicationSettings.READER_TYPE_BLEEMV_T:

                mBleTDynamoRadioButton.setChecked(true);
                mBleTDynamoRadioButton.setText(getDeviceSummary(mDeviceType, mDeviceName, mDeviceAddress));
                break;

            case ApplicationSettings.READER_TYPE_BLE:

                mBleDynaMAXRadioButton.setChecked(true);
                mBleDynaMAXRadioButton.setText(getDeviceSummary(mDeviceType, mDeviceName, mDeviceAddress));
                break;

            case ApplicationSettings.READER_TYPE_PPSCRA_BLE:

                mBleDynaProMiniRadioButton.setChecked(true);
                mBleDynaProMiniRadioButton.setText(getDeviceSummary(mDeviceType, mDeviceName, mDeviceAddress));
                break;

            case ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO:

                mBleDynaProGoRadioButton.setChecked(true);
                mBleDynaProGoRadioButton.setText(getDeviceSummary(mDeviceType, mDeviceName, mDeviceAddress));
                break;

            case ApplicationSettings.READER_TYPE_PPSCRA_WIFI:

                mDynaProRadioButton.setChecked(true);
                // Network types show only the type name on the button because the address goes
                // into the text field, and that setText fires the field's watcher, which saves the
                // same address again.
                mDynaProRadioButton.setText(getDeviceTypeString(mDeviceType));
                mDynaProEditText.setText(mDeviceAddress);

                bEnableConfig = true;

                break;

            case ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS:

                mDynaProGoTLSRadioButton.setChecked(true);
                mDynaProGoTLSRadioButton.setText(getDeviceTypeString(mDeviceType));
                mDynaProGoTLSEditText.setText(mDeviceAddress);
                break;

            // Unknown types check no button and keep the plain labels set by resetDeviceNames.
            default:
        }

        // Applied after the switch so every path, the default included, sets all three buttons.
        mUpdateAudioConfigButton.setEnabled(bEnableUpdate);
        mClearAudioConfigButton.setEnabled(bEnableDelete);
        mDynaProConfigButton.setEnabled(bEnableConfig);
    }

    /**
     * Handles clicks on every reader radio button, and does nothing when the click leaves the
     * button unchecked. Audio and network choices save a new reader type, name and address at
     * once; Bluetooth and BLE choices only open the device picker for the chosen type and save
     * nothing here.
     */
    public View.OnClickListener onRadioButtonClicked = new View.OnClickListener() {
        public void onClick(View view) {

            final int id = view.getId();

            // Is the view now checked?
            boolean checked = ((RadioButton) view).isChecked();

            // The copy is taken before the switch, even for the branches that never save it.
            ApplicationSettings applicationSettings = mSessionManager.getSettingsManager().getApplicationSettings().getCopy();

            // Check which radio button was clicked

            switch (id) {

                case R.id.audioUdynamoRadioButton:

                    if (checked) {
                        // This listener does not call updateDeviceSelection, so each branch sets
                        // the three action buttons itself to match what that method would set for
                        // the same type.
                        mUpdateAudioConfigButton.setEnabled(true);
                        mClearAudioConfigButton.setEnabled(true);
                        mDynaProConfigButton.setEnabled(false);

                        applicationSettings.mReaderName = "uDynamo";
                        applicationSettings.mReaderType = ApplicationSettings.READER_TYPE_AUDIO;
                        // The audio reader has no address, so any address left from an earlier
                        // reader is cleared.
                        applicationSettings.mReaderAddress = "";
                        mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
                    }
                    break;

                case R.id.bleEDynamoRadioButton:

                    if (checked) {
                        mUpdateAudioConfigButton.setEnabled(false);
                        mClearAudioConfigButton.setEnabled(false);
                        mDynaProConfigButton.setEnabled(false);

                        // Only opens the picker for this type; the checked state and settings are
                        // left for that flow to handle.
                        mSessionManager.showBluetoothDeviceFragment(ApplicationSettings.READER_TYPE_BLEEMV);
                    }
                    break;

                case R.id.bleTDynamoRadioButton:

                    if (checked) {
                        mUpdateAudioConfigButton.setEnabled(false);
                        mClearAudioConfigButton.setEnabled(false);
                        mDynaProConfigButton.setEnabled(false);

                        mSessionManager.showBluetoothDeviceFragment(ApplicationSettings.READER_TYPE_BLEEMV_T);
                    }
                    break;

                case R.id.bleDynaMAXRadioButton:

                    if (checked) {
                        mUpdateAudioConfigButton.setEnabled(false);
                        mClearAudioConfigButton.setEnabled(false);
                        mDynaProConfigButton.setEnabled(false);

                        mSessionManager.showBluetoothDeviceFragment(ApplicationSettings.READER_TYPE_BLE);
                    }
                    break;

                case R.id.bleDynaProMiniRadioButton:

                    if (checked) {
                        mUpdateAudioConfigButton.setEnabled(false);
                        mClearAudioConfigButton.setEnabled(false);
                        mDynaProConfigButton.setEnabled(false);

                        mSessionManager.showBluetoothDeviceFragment(ApplicationSettings.READER_TYPE_PPSCRA_BLE);
                    }
                    break;

                case R.id.bleDynaProGoRadioButton:

                    if (checked) {
                        mUpdateAudioConfigButton.setEnabled(false);
                        mClearAudioConfigButton.setEnabled(false);
                        mDynaProConfigButton.setEnabled(false);

                        mSessionManager.showBluetoothDeviceFragment(ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO);
                    }
                    break;

                case R.id.dynaProEthernetRadioButton:

                    if (checked) {
                        mUpdateAudioConfigButton.setEnabled(false);
                        mClearAudioConfigButton.setEnabled(false);
                        mDynaProConfigButton.setEnabled(true);

                        applicationSettings.mReaderName = "DynaPro";
                        applicationSettings.mReaderType = ApplicationSettings.READER_TYPE_PPSCRA_WIFI;
                        // Takes the address already typed in the field; later edits are saved by
                        // the field's text watcher.
                        applicationSettings.mReaderAddress = mDynaProEditText.getText().toString();
                        mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
                    }
                    break;

                case R.id.dynaProGoTLSRadioButton:

                    if (checked) {
                        mUpdateAudioConfigButton.setEnabled(false);
                        mClearAudioConfigButton.setEnabled(false);
                        mDynaProConfigButton.setEnabled(false);

                        applicationSettings.mReaderName = "DynaPro Go (TLS)";
                        applicationSettings.mReaderType = ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS;
                        // Same as the plain network branch, but reads the TLS address field and
                        // leaves the config button disabled.
                        applicationSettings.mReaderAddress = mDynaProGoTLSEditText.getText().toString();
                        mSessionManager.getSettingsManager().SaveSettings(applicationSettings);
                    }
                    break;

                case R.id.btBulleTRadioButton:

                    if (checked) {
                        mUpdateAudioConfigButton.setEnabled(false);
                        mClearAudioConfigButton.setEnabled(false);
                        mDynaProConfigButton.setEnabled(false);

                        mSessionManager.showBluetoothDeviceFragment(ApplicationSettings.READER_TYPE_BLUETOOTH);
                    }
                    break;


                default:
                    break;
            }
        }
    };

    /**
     * Remaining PaymentAdapter callbacks are empty; events other than device info are ignored by
     * this screen.
     */
    @Override
    public void OnEncryptionRestricted() {

    }

    @Override
    public void onInvoiceCreated(String interactionID) {

    }

    @Override
    public void onInvoiceToken(String token) {

    }

    @Override
    public void onMerchantValidation(MerchantInfo merchantInfo, MerchantInfoStatus status) {

    }

    @Override
    public void onPaymentDeviceStatus(Transaction transaction, PaymentDeviceStatus status) {

    }

    @Override
    public void onPaymentInfoStatus(Transaction transaction, PaymentInfoStatus status) {

    }

    @Override
    public void onPaymentProcessingStatus(Transaction transaction, PaymentProcessingStatus status) {

    }

    @Override
    public void onPaymentToken(String token) {

    }


    /**
     * The argument passed to execute is not read by doInBackground. Failures during the fetch are
     * caught inside the task, so this catch only sees an exception thrown while starting it.
     */
    private void getAudioConfigFromServer() {

        try {
            new LoadAudioConfigFromServerTask().execute("");
        } catch (Exception ex) {
            Log.i(TAG, "*** Exception: " + ex.getMessage());
        }
    }

    private void getDynaProConfig() {

        try {
            requestPaymentDeviceInfo();
        } catch (Exception ex) {
            Log.i(TAG, "*** Exception: " + ex.getMessage());
        }
    }

    /**
     * Reply to requestPaymentDeviceInfo. A null reply is ignored; an empty reply is still saved,
     * which clears the stored network config with no toast, while non-empty text is toasted and
     * then saved.
     */
    @Override
    public void OnPaymentDeviceInfo(String deviceInfo) {

        if (deviceInfo != null) {
            if (!deviceInfo.isEmpty()) {
                mSessionManager.showToast("DynaPro Configuration has been retrieved");
            }

            saveDynaProConfig(deviceInfo);
        }
    }

    /**
     * Fetches audio reader configuration from the web service on a background thread and passes a
     * non-empty result to saveAudioConfig on the UI thread in onPostExecute.
     */
    private class LoadAudioConfigFromServerTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

            // Stays empty when the server returns nothing or any step throws. onPostExecute stores
            // only a non-empty result, so a failed fetch keeps the stored audio config.
            String mpnDeviceConfig = "";

            try {

                // The uppercased device model is both sent to the service and used below to pick
                // this model's parameters out of the parsed response.
                String modelName = Build.MODEL;
                modelName = modelName.toUpperCase();
                Log.i(TAG, "*** Model=" + modelName);

                MTSCRAConfig scraConfig = new MTSCRAConfig(SCRA_CONFIG_VERSION);
                SCRAConfigurationDeviceInfo deviceInfo = new SCRAConfigurationDeviceInfo();
                // Two device properties are set: the platform name and the uppercased model.
                deviceInfo.setProperty(3, "Android");
                deviceInfo.setProperty(5, modelName);

                // Blocking network call, which is why it runs in doInBackground rather than on the
                // UI thread.
                String configResponse = scraConfig.getConfigurationXML(CONFIGWS_USERNAME, CONFIGWS_PASSWORD, CONFIGWS_READERTYPE,
                        deviceInfo, CONFIGWS_URL, CONFIGWS_TIMEOUT);

                // A null or empty response skips parsing, so the result stays empty and nothing is
                // saved.
                if (configResponse != null && !configResponse.isEmpty()) {

                    Log.i(TAG, "*** Config=" + configResponse);

                    // Parses the raw XML into properties; getConfigurationParams then extracts the
                    // parameter string for this model from them.
                    ProcessMessageResponse response = scraConfig.getConfigurationResponse(configResponse);
                    Log.i(TAG, "*** ProcessMessageResponse Count =" + response.getPropertyCount());

                    mpnDeviceConfig = scraConfig.getConfigurationParams(modelName, response);
                }

                // Reached whenever no exception was thrown, including the case where the response
                // was empty and no configuration was found.
                mSessionManager.showToast("Audio Configuration has been updated");
            } catch (Exception ex) {
                Log.i(TAG, "*** Exception: " + ex.getMessage());
                // Any exception from building the request, calling the service or parsing lands
                // here, and the empty result is still returned.
                mSessionManager.showToast("Failed to update Audio Configuration");
            }

            Log.i(TAG, "*** XML Config=" + mpnDeviceConfig);

            return mpnDeviceConfig;
        }

        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && !result.isEmpty()) {
                saveAudioConfig(result);
            }
        }
    }

    /**
     * Maps a reader type to its display name. Every case, including default, overwrites the
     * initial value, so an unknown type yields an empty string. The TLS network type and the BLE
     * Go type share one name, which is the same as the initial value.
     */
    public static String getDeviceTypeString(int deviceType) {

        String deviceTypeString = "DynaPro Go";

        switch (deviceType) {
            case ApplicationSettings.READER_TYPE_AUDIO:
                deviceTypeString = "uDynamo";
                break;

            case ApplicationSettings.READER_TYPE_BLEEMV:
                deviceTypeString = "eDynamo";
                break;

            case ApplicationSettings.READER_TYPE_BLEEMV_T:
                deviceTypeString = "tDynamo";
                break;

            case ApplicationSettings.READER_TYPE_BLE:
                deviceTypeString = "DynaMAX";
                break;

            case ApplicationSettings.READER_TYPE_PPSCRA_BLE:
                deviceTypeString = "DynaPro Mini";
                break;

            case ApplicationSettings.READER_TYPE_BLUETOOTH:
                deviceTypeString = "BulleT";
                break;

            case ApplicationSettings.READER_TYPE_PPSCRA_WIFI:
                deviceTypeString = "DynaPro";
                break;

            case ApplicationSettings.READER_TYPE_PPSCRA_WIFI_TLS:
            case ApplicationSettings.READER_TYPE_PPSCRA_BLE_GO:
                deviceTypeString = "DynaPro Go";
                break;

            default:
                deviceTypeString = "";
                break;
        }

        return deviceTypeString;
    }

}
