/*
 * Sends three kinds of requests to a remote service, each on its own new thread, and reports the
 * outcome through the adapter's callbacks. Each request method copies the account credentials and
 * arguments into a new input object, makes a new output object, and then starts a worker that
 * calls the service and checks its result string with ResultFault. On success, the command-list
 * request stores the returned transaction ID and command list for getCommandInfoList, while the
 * two command requests pass the returned command text to onCommand. On a fault, onError receives
 * the request method's name. Callbacks run on the worker thread, not on the caller's thread.
 */
package com.syvivia.mobile.android.deviceconfig;

import android.content.Context;

import java.util.List;

/**
 * Implements the remote service management
 */

public class RemoteServiceManager
{
    /**
     * Marker searched for anywhere in the result text; the match is case-sensitive, so "FaultCode"
     * does not count as a fault.
     */
    protected static String RESULT_FAULT = "faultcode";
    /**
     * Returns true when the result contains the marker or is an error text. A null result is not
     * treated as a fault, so callers take their success path on it.
     */
    protected static boolean ResultFault(String resultInfo)
    {
        if (resultInfo == null)
        {
            return false;
        }

        // For example, "Error: timeout" and "<faultcode>x</faultcode>" both give true, while "OK"
        // or a string that only contains "Error:" later on gives false.
        return resultInfo.contains(RESULT_FAULT) || resultInfo.startsWith("Error:");
    }
    private Context mContext;
    /**
     * Read by the worker when the call finishes, not when the request starts, so a null set
     * through setRemoteServiceAdapter before then drops that callback.
     */
    private RemoteServiceAdapter mRemoteServiceAdapter;
    /**
     * Stays null until setServiceSettings is called; the service URL is only pushed to the service
     * object from there.
     */
    private ServiceSettings mServiceSettings;
    private MagensaRemoteService mMagensaRemoteService;

    private String mCommandListTransactionID;
    /**
     * Set only by a successful command-list request and never cleared on a failure, so it keeps
     * the last good list; null before any success.
     */
    private List<CommandInfo> mCommandInfoList;
    private String mKeyListTransactionID;

    /**
     * These fields keep the latest request's objects, and each new call replaces them; a running
     * worker uses its own final copies instead.
     */
    private MagensaRemoteService.GetCommandListInputData mGetCommandListInputData;
    private MagensaRemoteService.GetCommandListOutputData mGetCommandListOutputData;
    private MagensaRemoteService.GetCommandByKSNInputData mGetCommandByKSNInputData;
    private MagensaRemoteService.GetCommandByKSNOutputData mGetCommandByKSNOutputData;
    private MagensaRemoteService.GetCommandByMUTInputData mGetCommandByMUTInputData;
    private MagensaRemoteService.GetCommandByMUTOutputData mGetCommandByMUTOutputData;

    public RemoteServiceManager(Context context, RemoteServiceAdapter remoteServiceAdapter)
    {
        mContext = context;
        mRemoteServiceAdapter = remoteServiceAdapter;
        mServiceSettings = null;
        mMagensaRemoteService = new MagensaRemoteService();
    }

    public void setRemoteServiceAdapter(RemoteServiceAdapter remoteServiceAdapter)
    {
        mRemoteServiceAdapter = remoteServiceAdapter;
    }

    public void setServiceSettings(ServiceSettings serviceSettings)
    {
        mServiceSettings = serviceSettings;
        // Null settings leave the service's current URL as it was. Settings changed later only
        // take effect when this method is called again.
        if (mServiceSettings != null) { mMagensaRemoteService.setServiceURL(mServiceSettings.getServiceURL()); }
    }

    /**
     * accountInfo must be non-null; a null fails here on the caller's thread before any worker
     * starts.
     */
    public void requestCommandList(AccountInfo accountInfo)
    {
        mGetCommandListInputData = new MagensaRemoteService.GetCommandListInputData();
        mGetCommandListInputData.InitializeData();
        mGetCommandListInputData.mID = accountInfo.getUsername();
        mGetCommandListInputData.mPassword = accountInfo.getPassword();
        mGetCommandListInputData.mCustomerCode = accountInfo.getCustomerCode();

        mGetCommandListOutputData = new MagensaRemoteService.GetCommandListOutputData();
        mGetCommandListOutputData.InitializeData();

        // The worker uses the input and output objects taken here, so they are filled in before
        // start().
        final MagensaRemoteService.GetCommandListInputData inputData = mGetCommandListInputData;
        final MagensaRemoteService.GetCommandListOutputData outputData = mGetCommandListOutputData;
        new Thread()
        {
            @Override
            public void run()
            {
                // Blocking network call, which is why it runs off the caller's thread; the service
                // fills outputData as it goes.
                String resultInfo = mMagensaRemoteService.GetCommandList(inputData, outputData);
                if (!ResultFault(resultInfo))
                {
                    mCommandListTransactionID = outputData.mTransactionID;
                    mCommandInfoList =outputData.mCommandInfoList;
                    // The callback carries no data, so the listener is expected to fetch the
                    // result through getCommandInfoList.
                    if (mRemoteServiceAdapter != null) { mRemoteServiceAdapter.onCommandList(); }
                }
                else
                {
                    // The argument names the failing request so that one listener can tell the
                    // three request kinds apart.
                    if (mRemoteServiceAdapter != null) { mRemoteServiceAdapter.onError("requestCommandList"); }
                }
            }
        }.start();
    }

    /**
     * KSN and keyID are passed through unchanged into the input object; no checking is done here.
     */
    public void requestCommandByKSN(AccountInfo accountInfo, String commandID, String KSN, String keyID)
    {
        mGetCommandByKSNInputData = new MagensaRemoteService.GetCommandByKSNInputData();
        mGetCommandByKSNInputData.InitializeData();
        mGetCommandByKSNInputData.mID = accountInfo.getUsername();
        mGetCommandByKSNInputData.mPassword = accountInfo.getPassword();
        mGetCommandByKSNInputData.mCustomerCode = accountInfo.getCustomerCode();
        mGetCommandByKSNInputData.mCommandID = commandID;
        mGetCommandByKSNInputData.mKSN = KSN;
        mGetCommandByKSNInputData.mKeyID = keyID;

        mGetCommandByKSNOutputData = new MagensaRemoteService.GetCommandByKSNOutputData();
        mGetCommandByKSNOutputData.InitializeData();

        final MagensaRemoteService.GetCommandByKSNInputData inputData = mGetCommandByKSNInputData;
        final MagensaRemoteService.GetCommandByKSNOutputData outputData = mGetCommandByKSNOutputData;
        new Thread()
        {
            @Override
            public void run()
            {
                String resultInfo = mMagensaRemoteService.GetCommandByKSN(inputData, outputData);
                if (!ResultFault(resultInfo))
                {
                    // The command is read only after the call returns, on the same worker thread
                    // that filled it.
                    String command = outputData.mCommand;
                    if (mRemoteServiceAdapter != null) { mRemoteServiceAdapter.onCommand(command); }
                }
                else
                {
                    if (mRemoteServiceAdapter != null) { mRemoteServiceAdapter.onError("requestCommandByKSN"); }
                }
            }
        }.start();
    }

    public void requestCommandByMUT(AccountInfo accountInfo, String commandID, String KSN, String IUT)
    {
        mGetCommandByMUTInputData = new MagensaRemoteService.GetCommandByMUTInputData();
        mGetCommandByMUTInputData.InitializeData();
        mGetCommandByMUTInputData.mID = accountInfo.getUsername();
        mGetCommandByMUTInputData.mPassword = accountInfo.getPassword();
        mGetCommandByMUTInputData.mCustomerCode = accountInfo.getCustomerCode();
        mGetCommandByMUTInputData.mCommandID = commandID;
        mGetCommandByMUTInputData.mKSN = KSN;
        // The IUT argument is carried in the update-token field of the request.
        mGetCommandByMUTInputData.mUpdateToken = IUT;

        mGetCommandByMUTOutputData = new MagensaRemoteService.GetCommandByMUTOutputData();
        mGetCommandByMUTOutputData.InitializeData();

        final MagensaRemoteService.GetCommandByMUTInputData inputData = mGetCommandByMUTInputData;
        final MagensaRemoteService.GetCommandByMUTOutputData outputData = mGetCommandByMUTOutputData;
        new Thread()
        {
            @Override
            public void run()
            {
                String resultInfo = mMagensaRemoteService.GetCommandByMUT(inputData, outputData);
                if (!ResultFault(resultInfo))
                {
                    String command = outputData.mCommand;
                    // Uses the same onCommand callback as requestCommandByKSN, so the callback
                    // alone does not show which request produced the command.
                    if (mRemoteServiceAdapter != null) { mRemoteServiceAdapter.onCommand(command); }
                }
                else
                {
                    if (mRemoteServiceAdapter != null) { mRemoteServiceAdapter.onError("requestCommandByMUT"); }
                }
            }
        }.start();
    }

    public List<CommandInfo> getCommandInfoList()
    {
        // Returns the stored list reference itself, or null if no command-list request has
        // succeeded yet.
        return mCommandInfoList;
    }
}
