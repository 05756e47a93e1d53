/*
 * Drives a card reader through the mSCRA object: it reads device values, fetches an update token
 * and runs remote-service commands, reporting each step to a DeviceConfigAdapter. Reader events
 * arrive as Handler messages and go to the On... methods. Each device response either goes to a
 * worker thread blocked on a lock object or counts as the result of the pending remote command. A
 * command runs in this order: requestRemoteServiceInfo, openDevice, requestDeviceInfo to fill the
 * KSN value, then executeCommand. executeCommand fetches a token, asks the remote service for the
 * command, sends it and reports its result. Headset and noisy-audio broadcasts track whether an
 * audio reader is plugged in, and defer or close the connection.
 */
package com.syvivia.mobile.android.deviceconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syvivia.mobile.android.common.SCRADeviceSettings;
import com.syvivia.mobile.android.common.TLVParser;
import com.syvivia.mobile.android.mtlib.MTCardDataState;
import com.syvivia.mobile.android.mtlib.MTConnectionState;
import com.syvivia.mobile.android.mtlib.MTConnectionType;
import com.syvivia.mobile.android.mtlib.MTSCRA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class performs the work required to execute a command
 * on a SyviVia device and obtain and set the device settings.
 *
 */
public class DeviceConfigManager implements RemoteServiceAdapter
{
	/**
	 * Built with no Looper argument, so reader messages are handled through SCRAHandlerCallback on
	 * the thread that constructed this manager.
	 */
	private Handler m_scraHandler;
	
	private static String COMMAND_FIRMWARE_ID = "000100";
	private static String COMMAND_SERIAL_NUMBER = "000103";
	private static String COMMAND_UPDATE_TOKEN = "1900";
	private static String COMMAND_KSN = "0900";
	private static String COMMAND_SECURITY_LEVEL = "1500";
	private static String COMMAND_DEVICE_RESET = "0200";
	/**
	 * Milliseconds each worker thread waits for a device response; after a timeout the stored
	 * response is whatever mCommandResponse holds, normally the empty string.
	 */
	private static int COMMAND_TIMEOUT = 5000;
	/**
	 * Maps each command string to the raw response received for it; the loop in
	 * startRequestDeviceInfo sends exactly the keys present here.
	 */
	private HashMap<String, String> mCommandResponseMap;
	
	private Context mContext;
	/**
	 * Command sent for MUT execution and still awaiting its result; while non-null, a device
	 * response that no worker thread claims counts as this command's result.
	 */
	private CommandInfo mCommandInfo = null;
	private DeviceConfigAdapter mDeviceConfigAdapter = null;
	private List<CommandInfo> mCommandInfoList;
	private MTSCRA mSCRA;
	private boolean mDeviceInfoAvailable;
	private boolean mConfigOptionsAvailable;
	private SCRADeviceSettings mSCRADeviceSettings;
	private RemoteServiceManager mRemoteServiceManager;
	private AccountInfo mAccountInfo;
	/**
	 * Shared by both kinds of worker thread: the response handler stores the raw response here
	 * before waking the waiter, and the waiter reads it and resets it to empty.
	 */
	private String mCommandResponse;
	/**
	 * Non-null only while a device-info or single-command thread may be waiting; it is both the
	 * lock and the notify target for that wait.
	 */
	private Object mCommandResponseObject;
	private String mUpdateToken;
	/**
	 * Same role as mCommandResponseObject, but for the update-token thread.
	 */
	private Object mUpdateTokenObject;
	
	/**
	 * Returns the stored KSN response with the audio header and first four characters stripped;
	 * empty until requestDeviceInfo has finished, or if the device did not answer in time.
	 */
	public String getKSN()
	{
		return getCommandResponseValue(COMMAND_KSN);
	}
	
	/**
	 * getCommandResponse turns a missing map entry into an empty string, so this returns empty
	 * until a response for that command has been stored.
	 */
	public String getSecurityLevel()
	{
		return getCommandResponseValue(COMMAND_SECURITY_LEVEL);
	}
	
	/**
	 * Both receivers are registered at once, so headset attach state is tracked before openDevice;
	 * the connection type stays Audio until openSCRADevice reads the device settings.
	 */
	public DeviceConfigManager(Context context, DeviceConfigAdapter deviceConfigAdapter) 
	{
		m_scraHandler = new Handler(new SCRAHandlerCallback());
		
		mConnectionType = MTConnectionType.Audio;
		mAddress = "";
		
    	mContext = context;
    	mDeviceConfigAdapter = deviceConfigAdapter;
    	mCommandInfoList = null;
    	mSCRA = null;
		mSCRADeviceSettings = null;
		mAudioDeviceAttached = false;
		mOpenDeviceRequested = false;
        mHeadsetReceiver = new HeadSetBroadCastReceiver();
    	mContext.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    	mNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
    	mContext.registerReceiver(mNoisyAudioStreamReceiver,new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    	mReceiversRegistered = true;
    	resetDeviceInfo();
	}
	
	/**
	 * For audio readers the volume is raised on connect and restored on disconnect; every state is
	 * forwarded to the adapter as the matching DeviceConfigStatus.
	 */
	protected void OnDeviceStateChanged(MTConnectionState state)
	{
		switch (state)
		{
		case Connected:
		{
			if (mConnectionType == MTConnectionType.Audio)
				setVolumeToMax();
			// Report state changed 
			if (mDeviceConfigAdapter != null)
			{
				mDeviceConfigAdapter.onDeviceStatus(DeviceConfigStatus.CONNECTED);
			}
			break;
		}
		case Disconnected:
		{
			if (mConnectionType == MTConnectionType.Audio)
				restoreVolume();

			// Report state changed 
			if (mDeviceConfigAdapter != null)
			{
				mDeviceConfigAdapter.onDeviceStatus(DeviceConfigStatus.DISCONNECTED);
			}
			break;
		}
		case Connecting:
		{
			if (mDeviceConfigAdapter != null)
			{
				mDeviceConfigAdapter.onDeviceStatus(DeviceConfigStatus.CONNECTING);
			}
			break;
		}
    	case Disconnecting:
    	{
			if (mDeviceConfigAdapter != null)
			{
				mDeviceConfigAdapter.onDeviceStatus(DeviceConfigStatus.DISCONNECTING);
			}
			break;
    	}
    	case Error:
    	{
			if (mDeviceConfigAdapter != null)
			{
				mDeviceConfigAdapter.onDeviceStatus(DeviceConfigStatus.ERROR);
			}
            break;
		}
		}
	}
	
	protected void OnCardDataStateChanged(MTCardDataState state)
	{
		// Card data is not handled here
		switch (state)
    	{
    		default:
    			break;
    	}
	}

	/**
	 * Each response is claimed by one consumer only, checked in this order: a waiting device-info
	 * or command thread, then a waiting update-token thread, then a pending MUT command. The
	 * adapter sees the raw response in every case.
	 */
	protected void OnDeviceResponseReceived(String response)
	{		
		// If other activity is not handling the device data received, then process it here
		if (mCommandResponseObject != null)
		{
			synchronized (mCommandResponseObject)
			{
				// The value is set while holding the lock, so the waiter woken by notifyAll reads
				// it only after it regains the lock.
				mCommandResponse = response;
				mCommandResponseObject.notifyAll();
			}
		}
		else if (mUpdateTokenObject != null)
		{
			synchronized (mUpdateTokenObject)
			{
				mCommandResponse = response;
				mUpdateTokenObject.notifyAll();
			}
		}
		else if (mCommandInfo != null)
		{
			processConfigCommandResponse(response);
		}
		
		if (mDeviceConfigAdapter != null)
		{
			mDeviceConfigAdapter.onDeviceDataReceived(response);
		}
	}

	/**
	 * Processes the command response.
	 */
	protected void processConfigCommandResponse(String response)
	{
		String v5Response = "";
		boolean success = false;
		
		// Success means that the response, after getV5Response strips any audio header, equals
		// 0000 ignoring case; any other response is reported as failure.
		v5Response = getV5Response(response);
		if ((v5Response != null) && (v5Response.equalsIgnoreCase("0000")))
			success = true;
    	if (mDeviceConfigAdapter != null)
		{
			mDeviceConfigAdapter.onCommandExecuted(mCommandInfo, success);
		}
		// Clear the command info 
		mCommandInfo = null;
	}

	private void setVolume(int vol)
	{
		// Flags 0 change the music stream volume without showing the system volume UI; does
		// nothing before openSCRADevice has obtained mAudioManager.
		if (mAudioManager != null)
             mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}

	private void saveVolume()
	{
		if (mAudioManager != null)
			mAudioVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	private void restoreVolume()
	{
		setVolume(mAudioVolume);
		// Clearing the flag lets the next setVolumeToMax save the volume that is current at that
		// time.
		mVolumeSaved = false;
	}
	
	/**
	 * Saves the current volume first so restoreVolume can put it back. A second call before
	 * restoring keeps the volume saved by the first.
	 */
	private void setVolumeToMax()
	{
		if (mAudioManager != null)
		{
			if (!mVolumeSaved)
			{
				saveVolume();
				mVolumeSaved = true;
			}
			setVolume(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}
	}

	/**
	 * Each call creates a new RemoteServiceManager, which executeMUTCommandType and
	 * requestCommandByMUT require, and clears the command list until onCommandList delivers the
	 * new one.
	 */
	public void requestRemoteServiceInfo(AccountInfo accountInfo, String baseUrl)
	{
		mAccountInfo = accountInfo;
		
		// Retrieve commands from remote service
		mRemoteServiceManager = new RemoteServiceManager(mContext, this);
		ServiceSettings serviceSettings = new ServiceSettings(baseUrl, "", "");
		mRemoteServiceManager.setServiceSettings(serviceSettings);
		mCommandInfoList = null;
		mRemoteServiceManager.requestCommandList(accountInfo);
	}
	
	protected void resetDeviceInfo()
	{
		mDeviceInfoAvailable = false;
		mConfigOptionsAvailable = false;
		mCommandResponseObject = null;
		mCommandResponse = "";
		// Only the KSN command is seeded, so a device-info request sends that single command; its
		// empty value keeps getKSN empty until a response is stored.
		mCommandResponseMap = new HashMap<String,String>();
		mCommandResponseMap.put(COMMAND_KSN,"");
	}
	
	public void requestDeviceInfo()
	{
	    // Posts to the main looper after one second and returns at once; the result arrives later
	    // through onDeviceInfo.
	    Handler handler = new Handler(Looper.getMainLooper());
	    handler.postDelayed(new Runnable() 
	    {
	        public void run() 
	        {
	        	startRequestDeviceInfo();
	        }
	    }, 1000);
	}
	
	protected void startRequestDeviceInfo()
	{
		// Clear the current device info
		resetDeviceInfo();
		// Start thread	to request and get the device info
		mCommandResponseObject = new Object();
		Thread thread = new Thread()
		{
		    public void run()
		    {
		    	String key;
		    	Set<String> keyList = mCommandResponseMap.keySet();
		    	Iterator<String> keyIterator = keyList.iterator();
		    	
		    	while (keyIterator.hasNext())
		    	{
		    		key = keyIterator.next();
					synchronized (mCommandResponseObject)
					{
						// The command is sent while the lock is held, and the wait releases it.
						// The response handler needs the same lock to notify, so it cannot notify
						// before the wait begins and the notification is not lost.
						sendV5Command(key);
						try 
						{
							mCommandResponseObject.wait(COMMAND_TIMEOUT);
						} 
						catch (Exception ex) { }
						// After a timeout mCommandResponse is still empty, so an empty response is
						// stored for the key.
						mCommandResponseMap.put(key, mCommandResponse);
						mCommandResponse = "";
					}
		    	}
		    	mDeviceInfoAvailable = true;
				if (mDeviceConfigAdapter != null)
				{
					mDeviceConfigAdapter.onDeviceInfo();
				}
				// Clearing the marker lets later responses fall through to the update-token or MUT
				// branches of OnDeviceResponseReceived.
				mCommandResponseObject = null;
		    }
		};
		thread.start();
	}
	
	public void getUpdatedKSN()
	{
	    // Handler() binds to the calling thread's looper, so this must be called from a thread
	    // that has one; it refreshes only the KSN entry.
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() 
	    {
	        public void run() 
	        {
	        	startCommandRequest(COMMAND_KSN);
	        }
	    }, 1000);
	}
	
	/**
	 * Same send-then-wait pattern as startRequestDeviceInfo, but for one command; the raw response
	 * is stored under that key and onDeviceInfo fires even if the wait timed out.
	 */
	protected void startCommandRequest(final String command)
	{
		// Start thread	to request and get the command response
		mCommandResponseObject = new Object();
		Thread thread = new Thread()
		{
		    public void run()
		    {
	    		synchronized (mCommandResponseObject)
				{
					sendV5Command(command);
					try 
					{
						mCommandResponseObject.wait(COMMAND_TIMEOUT);
					} 
					catch (Exception ex) 
					{ 
					}
					mCommandResponseMap.put(command, mCommandResponse);
					mCommandResponse = "";
				}
		    	mDeviceInfoAvailable = true;
				if (mDeviceConfigAdapter != null)
				{
					mDeviceConfigAdapter.onDeviceInfo();
				}
				mCommandResponseObject = null;
		    }
		};
		thread.start();
	}
	
	public void requestUpdateToken()
	{
	    Handler handler = new Handler(Looper.getMainLooper());
	    handler.postDelayed(new Runnable() 
	    {
	        public void run() 
	        {
	        	startRequestUpdateToken();
	        }
	    }, 1000);
	}
	
	protected void startRequestUpdateToken()
	{
		// Clear the current update token
		mUpdateToken = "";
		// Start thread	to request and get the update token
		mUpdateTokenObject = new Object();
		Thread thread = new Thread()
		{
		    public void run()
		    {
				synchronized (mUpdateTokenObject)
				{
					sendV5Command(COMMAND_UPDATE_TOKEN);
					try { mUpdateTokenObject.wait(COMMAND_TIMEOUT); } catch (Exception ex) { }
			    	// The token is the response with any audio header removed and its first four
			    	// characters dropped; a timeout leaves it empty, and processUpdateToken then
			    	// skips it.
			    	String v5Response = getV5Response(mCommandResponse);
					mUpdateToken = getResponseValue(v5Response);
					mCommandResponse = "";
				}
				// Runs before the adapter callback, so the remote MUT request has already been
				// issued when onDeviceUpdateToken fires.
				processUpdateToken(mUpdateToken);
		    	if (mDeviceConfigAdapter != null)
				{
					mDeviceConfigAdapter.onDeviceUpdateToken(mUpdateToken);
				}
		    	mUpdateTokenObject = null;
		    }
		};
		thread.start();
	}

	protected void processUpdateToken(String updateToken)
	{
		// Continues only when a MUT command is pending and both the stored KSN and the new token
		// are non-empty; otherwise the pending command stays set and gets no result.
		if ((mCommandInfo != null) && (updateToken != null))
		{
			if (mCommandInfo.mExecutionType.compareToIgnoreCase("MUT") == 0)
			{
				String ksn = getKSN();
				if (!ksn.isEmpty() && !updateToken.isEmpty())
					requestCommandByMUT(mAccountInfo, mCommandInfo.mID, ksn, updateToken);
			}
		}
	}

    protected String getV5Response(String response)
    {
    	String v5Response = "";
    	
    	if (response != null)
    	{
	    	// The first 12 characters of an audio response are dropped, so 12 header characters
	    	// followed by 0000 give 0000, and 12 characters or fewer give empty; other connection
	    	// types return the response unchanged.
	    	if (mConnectionType == MTConnectionType.Audio)
	    	{
	    		if (response.length() > 12)
	    			v5Response = response.substring(12);
	    	}
	    	else
	    	{
	    		v5Response = response;
	    	}
    	}
    	return v5Response;
    }
	
    protected String getResponseValue(String response)
    {
    	String value = "";
    	
    	if (response != null)
    	{
    		// Drops the first four characters, so 0000ABCD gives ABCD; four characters or fewer,
    		// or null, give empty.
    		if (response.length() > 4)
    			value = response.substring(4);
    	}
    	return value;
    }
	
    protected String getCommandResponse(String command)
    {
    	String response;

    	// A command with no map entry gives null here, which getV5Response turns into an empty
    	// string.
    	response = mCommandResponseMap.get(command);
    	return getV5Response(response);
    }
	
    protected String getCommandResponseValue(String command)
    {
    	String response;
    	
    	response = getCommandResponse(command); 
    	return getResponseValue(response);
    }
	
    protected String getCommandResponseValueAsText(String command)
    {
    	String response;

    	response = getCommandResponseValue(command); 
    	// The hex value is converted to bytes, and text is read from offset 0.
    	return TLVParser.getTextString(TLVParser.getByteArrayFromHexString(response), 0); 
    }
	
    public void setDeviceConfigAdapter(DeviceConfigAdapter adapter)
    {
    	mDeviceConfigAdapter = adapter;
    }
	
    public void setSCRADeviceSettings(SCRADeviceSettings SCRADeviceSettings)
    {
    	mSCRADeviceSettings = SCRADeviceSettings;
    }
    
    public SCRADeviceSettings getSCRADeviceSettings()
    {
    	return mSCRADeviceSettings;
    }
    
    public List<CommandInfo> getCommandInfoList()
    {
    	return mCommandInfoList;
    }

    public void executeCommand(AccountInfo accountInfo, CommandInfo commandInfo)
    {
    	mAccountInfo = accountInfo;
    	if (commandInfo != null)
    	{
	    	// Only execution type MUT, compared ignoring case, is acted on; other types and a null
	    	// command do nothing.
	    	if (commandInfo.mExecutionType.compareToIgnoreCase("MUT") == 0)
	    	{
	    		executeMUTCommandType(commandInfo);
	    	}
    	}
    }
    
    public void executeMUTCommandType(CommandInfo commandInfo)
    {
		// Requires requestRemoteServiceInfo to have created the remote service manager and
		// requestDeviceInfo to have stored a KSN; if either is missing the call is ignored and the
		// adapter gets no callback.
		if ((mRemoteServiceManager != null) && (!getKSN().isEmpty()))
	    {
			mCommandInfo = commandInfo;
			if (mDeviceConfigAdapter != null)
				mDeviceConfigAdapter.onCommandExecuting(mCommandInfo);
			requestUpdateToken();
	    }
    }

    public void requestCommandByMUT(AccountInfo accountInfo, String commandId, String ksn, String updateToken)
	{
    	if (mRemoteServiceManager != null)
    	{
    		mRemoteServiceManager.requestCommandByMUT(accountInfo, commandId, ksn, updateToken);
    	}
	}
    
    public boolean openDevice()
    {
    	boolean success = false;
    	// Returns false without device settings; otherwise true means the open was started, and
    	// the connection itself is reported later through onDeviceStatus.
    	if (mSCRADeviceSettings != null)
    	{
    		success = openSCRADevice();
    	}
    	return success;
    }
    
    protected boolean openSCRADevice()
    {
    	boolean success = false;
    	
    	if (mAudioManager == null)
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	
    	// A new reader object is created on every call, replacing any earlier one.
    	mSCRA = new MTSCRA(mContext, m_scraHandler);
    	
    	mConnectionType = mSCRADeviceSettings.getConnectionType();
		mAddress = mSCRADeviceSettings.getAddress();
		mConfig = mSCRADeviceSettings.getConfig();
    	
		if (mSCRA != null)
		{
    		mSCRA.setConnectionType(mConnectionType);
    		mSCRA.setAddress(mAddress);
    		if (mConnectionType == MTConnectionType.Audio)
    			mSCRA.setDeviceConfiguration(mConfig);

    		resetDeviceInfo();
    		
			// Non-audio readers open at once. An audio reader opens only while a headset with
			// microphone is attached; otherwise the open is deferred to HeadSetBroadCastReceiver
			// and false is returned.
			if ((mConnectionType != MTConnectionType.Audio) || (mAudioDeviceAttached == true))
			{
	        	// If audio - set the volume to max
	        	if ((mConnectionType == MTConnectionType.Audio) && (mAudioDeviceAttached == true))
	        	{
	        		setVolumeToMax();
	        	}
	    		success = true;	
	        	mSCRA.openDevice();
			}
			else // Request open when the audio device is attached
			{
				mOpenDeviceRequested = true;
			}
		}
    	return success;
    }
    
    public void closeDevice()
    {
    	mOpenDeviceRequested = false;
    	// Android throws when a receiver is unregistered twice, so the flag makes this happen at
    	// most once; only the constructor registers the receivers.
    	if ((mConnectionType == MTConnectionType.Audio) && mReceiversRegistered)
    	{
    		mReceiversRegistered = false;
    		mContext.unregisterReceiver(mHeadsetReceiver);
    		mContext.unregisterReceiver(mNoisyAudioStreamReceiver);
    	}
    	// Close an open device
    	if (mSCRA != null)
    	{
        	mSCRA.closeDevice();
    	}
    }
    
    public boolean isDeviceConnected()
    {
    	boolean connected = false;
    	
    	if (mSCRA != null)
    	{
    		connected = mSCRA.isDeviceConnected();
    	}
    	return connected;
    }
    
	public boolean isDeviceInfoAvailable()
	{
		return mDeviceInfoAvailable;
	}
	
	public boolean isConfigOptionsAvailable()
	{
		return mConfigOptionsAvailable;
	}

	public boolean sendDeviceReset()
	{
		return sendV5Command(COMMAND_DEVICE_RESET);
	}
	
	public boolean sendV5Command(String v5TLVCommand)
	{
		String command;
		
		command = v5TLVCommand;
		// Audio commands are wrapped in two TLV layers; other connection types send the command as
		// given. The result says only whether the reader accepted the data, not whether the device
		// answered.
		if (mConnectionType == MTConnectionType.Audio)
		{
			command = buildAudioTLVCommand(command);
		}
    	return sendDeviceData(command);
	}
	
	protected String buildAudioTLVCommand(String v5TLVCommand)
	{
		// Nests the command in tag 8402, then wraps that in tag C102. For the three-byte command
		// 000100, the inner TLV is a two-byte tag, a length byte of 3 and the command, six bytes
		// in all, so the outer length byte is 6.
		return buildTLV("C102", buildTLV("8402", v5TLVCommand));
	}
	
    protected static String buildTLV(String tag, String data)
    {
    	StringBuilder sb = new StringBuilder();
    	byte[] tlv = null;
		int len;
		int lenLen;
		int b;
		
		// The length counts bytes, so data must be hex text; for example six characters give 3.
		len = data.length() / 2;
		if (len < 128)
		{
			tlv = new byte[1];
			tlv[0] = (byte)len;
		}
		else
		{
			// Long form: a first byte of 128 plus the number of length bytes, then the length
			// big-endian. For 300 bytes, lenLen is 300/256+1 = 2, giving bytes 130, 1 and 44.
			lenLen = (len / 256) + 1;
			tlv = new byte[lenLen + 1];
			tlv[0] = (byte)(128 + lenLen);
			for (int i = 0; i < lenLen; i++)
			{
				b = (len >> (8 * (lenLen - i - 1))) & 0xFF;
				tlv[i + 1] = (byte)b;
			}
		}
		sb.append(tag);
		sb.append(TLVParser.getHexString(tlv));
		sb.append(data);
    	return sb.toString();
    }

    protected boolean sendDeviceData(String deviceData)
    {
    	boolean success = false;

    	// The adapter is told before the send, so it sees the data even when the send fails; any
    	// nonzero result from the reader means failure.
    	if (mDeviceConfigAdapter != null)
    		mDeviceConfigAdapter.onDeviceDataSent(deviceData); 

    	if (mSCRA.sendCommandToDevice(deviceData) == 0)
    	{
    		success = true;
    	}
    	return success;
    }
    
	@Override
	public void onCommandList()
	{
		// Called once the list requested in requestRemoteServiceInfo is ready; it takes the
		// manager's list, and getCommandInfoList returns it.
		mCommandInfoList = mRemoteServiceManager.getCommandInfoList();
		
		if (mDeviceConfigAdapter != null)
		{
			mDeviceConfigAdapter.onCommandList();
		}
	}
	
	/**
	 * Event from the remote service that a response (command) value must be sent to the device for execution 
	 * @param command - Response from the remote service
	 */
	@Override
	public void onCommand(String command)
	{
		// When no worker thread is waiting, OnDeviceResponseReceived routes the device's answer to
		// processConfigCommandResponse.
		sendV5Command(command);
	}
	
	@Override
	public void onError(String error)
	{
		if (mDeviceConfigAdapter != null)
		{
			mDeviceConfigAdapter.onRemoteServiceError(error);
		}
	}

    private class SCRAHandlerCallback implements Handler.Callback
	{
		/**
		 * Unlisted message codes are ignored, and any exception from a handler is swallowed; true
		 * is always returned, so the Handler does no further processing.
		 */
		public boolean handleMessage(Message msg)
		{
			try
	    	{
				// Handles events sent by other threads.
				switch (msg.what)
				{
					// Device connection state messages go here.
					case 0:
					{
						OnDeviceStateChanged((MTConnectionState)msg.obj);
						break;
					}
					// Card data state messages go here.
	                case 1:
	                {
	                	OnCardDataStateChanged((MTCardDataState) msg.obj);
	                    break;
	                }
	                // Raw message from the device go here.
	                case 3:
	                {
                        OnDeviceResponseReceived((String)msg.obj);
	                    break;
	                }
	             }
			} 
	    	catch (Exception e1) 
	    	{ 
	    	}
            return true;
		}
	}
    
	// Audio device state: the current audio volume level is saved and restored when an audio device disconnects,
	// and the volume is set to max when the audio device is connected
	private int mAudioVolume;
	/**
	 * Set while mAudioVolume holds a volume that setVolumeToMax saved and that has not yet been
	 * restored.
	 */
	private boolean mVolumeSaved;
	private boolean mReceiversRegistered;
	private AudioManager mAudioManager;
	private HeadSetBroadCastReceiver mHeadsetReceiver;
    private NoisyAudioStreamReceiver mNoisyAudioStreamReceiver;
	/**
	 * True while a headset reporting a microphone is plugged in, as tracked by the broadcast
	 * receivers below.
	 */
	private boolean mAudioDeviceAttached;
	/**
	 * Set when openSCRADevice defers an audio open; cleared on the next headset attach or by
	 * closeDevice.
	 */
	private boolean mOpenDeviceRequested;
    private String mAddress;
    private MTConnectionType mConnectionType;
    private String mConfig;
    
    public class NoisyAudioStreamReceiver extends BroadcastReceiver 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
	        // This broadcast fires when audio output is about to leave the headset, as on
	        // unplugging; an attached audio reader is closed, the volume is restored and the
	        // reader is marked detached.
	        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) 
	        {
	        	if (mConnectionType == MTConnectionType.Audio)
	        	{
			        if (mAudioDeviceAttached == true)
			        {
			            if (isDeviceConnected() == true)
			            {
			            	closeDevice();
			            }
			    		restoreVolume();
			    		mAudioDeviceAttached = false;
			        }
	        	}
	        }	
		}
    }
    
	public class HeadSetBroadCastReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        try
	        {
	            String action = intent.getAction();
	            if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0)  //if the action matches what we're looking for
	            {
	                int state = intent.getIntExtra("state", 0);
	                int microphone = intent.getIntExtra("microphone", 0);
	                // A plug event counts as attached only when microphone is also 1; a headset
	                // without a microphone takes the detach branch.
	                if ((state == 1) && (microphone == 1))
	                {
	                	//Headset is connected
	                	mAudioDeviceAttached = true;
	                	// If an open device was requested while the audio device was detached - then open it now that the audio device is attached
	                	// The open audio device request should have set the connection type to Audio and the address to ""
	                	if (mOpenDeviceRequested == true)
	                	{
	                		mOpenDeviceRequested = false;
	            			// openDevice reads the stored settings again, so the deferred open
	            			// uses whatever settings are current now.
	            			openDevice();
	                	}
	                }
	                else
	                {
	                	//Headset is disconnected
	                	if (mConnectionType == MTConnectionType.Audio)
	                	{
		                    if (mAudioDeviceAttached == true)
		                    {
			                    if (isDeviceConnected() == true)
			                    {
			                    	closeDevice();
			                    }
			            		restoreVolume();
		                    }
	                	}
	                	// Cleared for every connection type, not only audio.
	                	mAudioDeviceAttached = false;
	                }
	            }
	        }
	        catch (Exception ex) { }
	    }
	}
 }
