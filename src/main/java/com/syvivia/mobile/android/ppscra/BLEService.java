/*
 * Runs a bound Android service that talks to one BLE device over GATT. connect() opens the link,
 * and the callback chain then discovers services after 200 ms, requests bonding when there is no
 * bond, and enables notifications on the length characteristic by writing its first descriptor;
 * that write succeeding is what broadcasts ACTION_DEVICE_CONNECTED. Outgoing bytes are split into
 * blocks of at most 65, and each block becomes two queued characteristic writes: a one-byte
 * length, then the data. Incoming data starts as a change on the length characteristic, which
 * queues a read of the data characteristic whose value is broadcast as ACTION_DEVICE_DATA. All
 * queued reads and writes pass through waiting and sent queues guarded by writeLock, so only one
 * is in flight, and each completion callback dequeues it and starts the next.
 */
package com.syvivia.mobile.android.ppscra;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Clients bind to get the instance through LocalBinder and then drive it through the
 * PPSCRAServiceInterface calls: initialize(), setAddress(), connect(), writeData(), disconnect()
 * and close(). Results come back only as broadcasts.
 */
public class BLEService extends Service implements PPSCRAServiceInterface{
    private final static String TAG = BLEService.class.getSimpleName();
    
    /**
     * Cached by initialize(); connect() dereferences it without a null check, so initialize() must
     * have returned true first.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The GATT link for the current connection. It is replaced on each connect() and nulled by
     * close(). Every read, write and notification step checks it or dereferences it.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Every access to the four action queues in this class takes writeLock. GATT callbacks run on
     * a different thread from the handler and the public calls, so without the lock those threads
     * could change the queues at the same time.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
       
    /**
     * A queued descriptor read or write. Only the descriptor object is held, so the value written
     * is whatever was set on it before it was queued.
     */
    private class DescriptorAction{
    	boolean isWrite;
    	BluetoothGattDescriptor descriptor;
    }
    
    /**
     * A queued characteristic read or write. The characteristic object is held, along with the
     * value to write.
     */
    private class CharacteristicAction{
    	private boolean isWrite;
    	private BluetoothGattCharacteristic characteristic;
    	/**
    	 * Used only for writes. It holds the value taken at enqueue time, which is set back onto
    	 * the characteristic just before the write starts.
    	 */
    	private byte[] value;
    }
    
    /**
     * What codes for ServiceHandler. Both messages are posted with a 200 ms delay and are removed
     * again on disconnect.
     */
    private final int MSG_DISCOVER_SERVICES = 1;
    private final int MSG_ENABLE_NOTIFICATION = 2;
    // 0: disconnected, 1: connecting, 2: connected
    private int connectionState = 0;  // Not connected
    /**
     * Counts status 0x85 descriptor-write results on a bonded device. Only the first of these
     * triggers a retry, and connect() resets the count to 0.
     */
    private int notificationFailures = 0;
    /**
     * Set when a notification descriptor write fails for lack of authentication on an unbonded
     * device. When bonding completes, the bond receiver sees the flag, clears it and enables
     * notifications again.
     */
    private boolean pendingNotification = false;
    /**
     * Tracks whether bondStateReceiver is currently registered. close() reads it so it does not
     * call unregisterReceiver on a receiver that is not registered, which Android rejects with
     * IllegalArgumentException.
     */
    private volatile boolean bondReceiverRegistered = false;

    /**
     * Target set by setAddress(). It is read only when connect() runs, so changing it does not
     * affect a link that is already open.
     */
    private String address;
    private String lastAddress;
    
	// GATT Services
    private final static UUID UUID_PPSCRA_BLE_SERVICE = UUID.fromString("0508e6f8-ad82-898f-f843-e3410cb60101");
    private final static UUID UUID_PPSCRA_DEVICE_INFORMATION_BLE_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	
	//GATT Characteristics
	private final static UUID UUID_PPSCRA_BLE_DEVICE_WRITE_LEN = UUID.fromString("0508e6f8-ad82-898f-f843-e3410cb60220");
	private final static UUID UUID_PPSCRA_BLE_DEVICE_WRITE_DATA = UUID.fromString("0508e6f8-ad82-898f-f843-e3410cb60221");
	private final static UUID UUID_PPSCRA_BLE_DEVICE_NOTIFY_LEN = UUID.fromString("0508e6f8-ad82-898f-f843-e3410cb60222");
	private final static UUID UUID_PPSCRA_BLE_DEVICE_NOTIFY_DATA = UUID.fromString("0508e6f8-ad82-898f-f843-e3410cb60223");
      
    /**
     * Waiting queues hold actions not yet started, in FIFO order. Sent queues hold the started
     * action. An action starts only when both sent queues are empty, so the two sent queues
     * together never hold more than one action.
     */
    private Queue<CharacteristicAction> waitingCharacteristicActions = new LinkedList<CharacteristicAction>();
    private Queue<DescriptorAction> waitingDescriptorActions = new LinkedList<DescriptorAction>();
    private Queue<CharacteristicAction> sentCharacteristicActions = new LinkedList<CharacteristicAction>();
    private Queue<DescriptorAction> sentDescriptorActions = new LinkedList<DescriptorAction>();
    
    /**
     * Registered only from the descriptor callbacks, and only when the device reports insufficient
     * authentication while unbonded. It unregisters itself once the bond reaches BONDED or NONE.
     */
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver(){
    	@Override
    	public void onReceive(Context context, Intent intent){
    			String deviceName = (String) (Object) intent.getParcelableExtra(BluetoothDevice.EXTRA_NAME);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
 
                Log.i(TAG, "Bond state changed for: " + deviceName + "[" + device.getAddress() + "], new state: " + bondState + " previous: " + prevBondState);
                
                // Bond changes for other devices are ignored. This compares against the device of
                // the current bluetoothGatt, and is skipped when that field is null.
                if(bluetoothGatt != null && device.getAddress().equals(bluetoothGatt.getDevice().getAddress())){
	                Log.i(TAG, "BroadcastReceiver Bond State = " + bondState);
	                // Bonding is in progress, so any queued or in-flight GATT action is dropped
	                // and the state goes back to connecting (1). Clients see
	                // ACTION_DEVICE_CONNECTING again.
	                if(bondState == BluetoothDevice.BOND_BONDING){
		                writeLock.lock();
		                try{
		                waitingCharacteristicActions.clear();                
		                sentCharacteristicActions.clear();
	                    waitingDescriptorActions.clear();                
	                    sentDescriptorActions.clear();
		                }finally{
		                	writeLock.unlock();
		                }
		                connectionState = 1;
		                broadcastAction("ACTION_DEVICE_CONNECTING");
	                }
	                else if(bondState == BluetoothDevice.BOND_BONDED){
	                	// The flag is cleared before unregistering so that close() will not try to
	                	// unregister the receiver a second time.
	                	bondReceiverRegistered = false;
	                	unregisterReceiver(this);
	                	// Re-enabling goes through setNotification, which only posts a delayed
	                	// message. The descriptor write is therefore queued 200 ms later on the
	                	// handler thread.
	                	if(pendingNotification){
	                		pendingNotification = false;
	                		setNotification(true);
	                	}
	                }
	                else if(bondState == BluetoothDevice.BOND_NONE){
	                	bondReceiverRegistered = false;
	                	unregisterReceiver(this);
	                }
                }
    	}
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,  int newState) {
            // On connect and on disconnect, all four queues are emptied. Actions left from an
            // earlier link would otherwise stay at the head of the sent queue and block every new
            // action.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                writeLock.lock();
                try{
                waitingCharacteristicActions.clear();                
                sentCharacteristicActions.clear();
                waitingDescriptorActions.clear();                
                sentDescriptorActions.clear();
                
                }finally{
                	writeLock.unlock();
                }
                // The bond state here is only logged; bonding is decided later, in
                // onServicesDiscovered.
                int bondState = gatt.getDevice().getBondState();
	            Log.i(TAG, "GattCallback Bond State = " + bondState);
                
                // State 1 lasts until a descriptor write succeeds. The discovery message checks
                // for 1, so discovery is skipped if a disconnect has set the state to 0 within the
                // 200 ms delay.
                connectionState = 1;                
                broadcastAction("ACTION_DEVICE_CONNECTING");
                // Attempts to discover services after successful connection.
                Message msg = new Message();
                msg.what = MSG_DISCOVER_SERVICES;
                // Start service discovery after a short delay
                handler.sendMessageDelayed(msg, 200);
            } 
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Pending discovery and notification messages are dropped so that neither one runs
                // on a link that has already gone down.
                handler.removeMessages(MSG_DISCOVER_SERVICES);
                handler.removeMessages(MSG_ENABLE_NOTIFICATION);
                writeLock.lock();
                try{
                
                waitingCharacteristicActions.clear();  
                sentCharacteristicActions.clear(); 
                waitingDescriptorActions.clear();                
                sentDescriptorActions.clear();
                
                }finally{
                	writeLock.unlock();
                }
                // State 0 makes a discovery message that is still pending do nothing. The queues
                // are already empty, so the next connection starts clean.
                connectionState = 0;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastAction("ACTION_DEVICE_DISCONNECTED");
            }            
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	// The field is refreshed from the callback's gatt, so that later service lookups
            	// use the instance whose services were just discovered.
            	bluetoothGatt = gatt;
                int bondState = gatt.getDevice().getBondState();
	            Log.i(TAG, "ServicesDiscovered Bond State = " + bondState);
	            // Notifications are enabled at once for a bonded or an unbonded device. When the
	            // bond state is neither BOND_BONDED nor BOND_NONE, this callback does nothing
	            // further.
	            if(bondState == BluetoothDevice.BOND_BONDED){
	            	pendingNotification = false;
		            setNotification(true);
	            }
	            else if(bondState == BluetoothDevice.BOND_NONE){
	            	// createBond needs API 19 (KitKat). On older releases, notification is enabled
	            	// without asking for a bond; if the descriptor write then fails for lack of
	            	// authentication, onDescriptorWrite registers the bond receiver.
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
	            		gatt.getDevice().createBond();
	            	}
	            	pendingNotification = false;
		            setNotification(true);
	            }
            }
            else {
                Log.i(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "BLEService onCharacteristicChanged " + characteristic.getUuid().toString());
            if (UUID_PPSCRA_BLE_DEVICE_NOTIFY_LEN.equals(characteristic.getUuid())){
            	Log.i(TAG, "BLEService onCharacteristicChanged UUID_PPSCRA_BLE_DEVICE_NOTIFY_LEN, len=0x" + PPSCRACommon.getHexString(characteristic.getValue()));
        		// A change on the length characteristic is the device's signal that data is ready.
        		// The data characteristic is fetched through the shared queue, and its value
        		// arrives in onCharacteristicRead.
        		BluetoothGattService gattService = bluetoothGatt.getService(UUID_PPSCRA_BLE_SERVICE);
		        BluetoothGattCharacteristic charNotifyData = gattService.getCharacteristic(UUID_PPSCRA_BLE_DEVICE_NOTIFY_DATA);
		        queueCharacteristicRead(charNotifyData);
           }
            // Changes on the data characteristic are only logged here. Its payload is taken only
            // from the queued read.
            if (UUID_PPSCRA_BLE_DEVICE_NOTIFY_DATA.equals(characteristic.getUuid())){
               Log.i(TAG, "BLEService onCharacteristicChanged UUID_PPSCRA_BLE_DEVICE_NOTIFY_DATA");
            }
        }        
        
        @Override
            // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        	Log.i(TAG, "BLEService onCharacteristicRead status=0x" + String.format("%02X", status) + ", UUID=" + characteristic.getUuid().toString());
            // The status does not decide whether the queue advances. A failed read that matches
            // the head is still dequeued, so a single failure does not stall the actions after it.
            if (status != 0) {
            	Log.w(TAG, "BLEService onCharacteristicRead status != 0");
            }
            
          	// releaseLock records whether the lock was already released before calling
          	// processNextAction. Without it, finally would unlock a second time and throw
          	// IllegalMonitorStateException.
          	writeLock.lock();
          	boolean releaseLock = true;
        	try{
	            if(sentCharacteristicActions.size() > 0)
	            {
	            	CharacteristicAction ca = sentCharacteristicActions.peek();
	            	// The queue advances only when the head of the sent queue is a read whose UUID
	            	// matches this characteristic. Otherwise the head stays in flight and nothing
	            	// else starts until the queues are cleared.
	            	if(ca != null && ca.isWrite == false && ca.characteristic.getUuid() == characteristic.getUuid()){
	            		Log.i(TAG, "BLEService onCharacteristicRead UUID=" + characteristic.getUuid().toString() + " was read successfully");
		            	sentCharacteristicActions.remove();
		            	releaseLock = false;
		            	writeLock.unlock();
		            	processNextAction();
	            	}
	            }
          	}finally{
          		if(releaseLock)
	            	writeLock.unlock();
         	}
            
            // Notification Len Characteristic
            if (UUID_PPSCRA_BLE_DEVICE_NOTIFY_LEN.equals(characteristic.getUuid())){
            	// Reads of the length characteristic are only logged; their value is not used to
            	// size the data read.
            	Log.i(TAG, "BLEService onCharacteristicRead LEN, len=0x" + PPSCRACommon.getHexString(characteristic.getValue()));

            }
            else{
               	// Every read other than the length characteristic ends up here. Only GATT_SUCCESS
               	// passes the value on, and handleNotifyData then ignores anything that is not the
               	// data characteristic.
               	byte[] data = characteristic.getValue();
               	Log.i(TAG, "BLEService onCharacteristicRead UUID_PPSCRA_BLE_DEVICE_NOTIFY, len=0x" + String.format("%02X", data.length));            	
               	Log.i(TAG, "BLEService onCharacteristicRead UUID_PPSCRA_BLE_DEVICE_NOTIFY, Data:\n" + PPSCRACommon.getHexString(characteristic.getValue()) + "\n");
            	try{            	
	                // Non-success statuses are only logged. An exception raised while handling the
	                // data is caught and logged so that the callback returns normally.
	                switch (status) {
	                case BluetoothGatt.GATT_SUCCESS:
		               	Log.i(TAG, "BLEService onCharacteristicRead GATT_SUCCESS");
	                	handleNotifyData(characteristic);
	                	break;
	                case BluetoothGatt.GATT_FAILURE:
	                	Log.w(TAG, "BLEService onCharacteristicRead GATT_FAILURE");
	                	break;
	                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
	                	Log.w(TAG, "BLEService onCharacteristicRead GATT_INSUFFICIENT_AUTHENTICATION");
	                	break;
	                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
	                	Log.w(TAG, "BLEService onCharacteristicRead GATT_INSUFFICIENT_ENCRYPTION");
	                	break;
	                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
	                	Log.w(TAG, "BLEService onCharacteristicRead GATT_INVALID_ATTRIBUTE_LENGTH");
	                	break;
	                case BluetoothGatt.GATT_INVALID_OFFSET:
	                	Log.w(TAG, "BLEService onCharacteristicRead GATT_INVALID_OFFSET");
	                	break;
	                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
	                	Log.w(TAG, "BLEService onCharacteristicRead GATT_REQUEST_NOT_SUPPORTED");
	                	break;
	                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
	                	Log.w(TAG, "BLEService onCharacteristicRead GATT_READ_NOT_PERMITTED");
	                	break;
	                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
	                	Log.w(TAG, "BLEService onCharacteristicRead GATT_WRITE_NOT_PERMITTED");
	                	break;
	                default:
	                	break;               	
	                }
            	}catch(Exception e){
            		Log.w(TAG, "BLEService onCharacteristicRead Exception Caught: " + e.toString());
            	}                
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        	Log.i(TAG, "BLEService onCharacteristicWrite status=0x" + String.format("%02X", status) + ", UUID=" + characteristic.getUuid().toString());
            // As with reads, a write with a non-zero status still dequeues a matching head and
            // starts the next action. The data write of a block therefore runs even if its length
            // write failed.
            if (status != 0) {
            	Log.w(TAG, "BLEService onCharacteristicWrite status != 0");
            }

            boolean releaseLock = true;
        	writeLock.lock();
        	
        	try{
	            if(sentCharacteristicActions.size() > 0)
	            {
	            	CharacteristicAction ca = sentCharacteristicActions.peek();
	            	// The queue advances only for a write at the head whose UUID matches this
	            	// characteristic. A length write followed by a data write complete in order
	            	// because only one runs at a time.
	            	if(ca != null && ca.isWrite && ca.characteristic.getUuid() == characteristic.getUuid()){
	            		Log.i(TAG, "BLEService onCharacteristicWrite UUID=" + characteristic.getUuid().toString() + " was written successfully");
		            	sentCharacteristicActions.remove();
		            	releaseLock = false;
		            	writeLock.unlock();
		            	processNextAction();
	            	}
	            }
        	}finally{
        		if(releaseLock)
        			writeLock.unlock();
        	}
        }

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "BLEService onDescriptorRead status=0x" + String.format("%02X", status));
			// Insufficient authentication on an unbonded device starts listening for bond changes.
			// Unlike the write path, it does not set pendingNotification.
			if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION){
		        Log.i(TAG, "BLEService onDescriptorRead GATT_INSUFFICIENT_AUTHENTICATION");
		        Log.i(TAG, "BLEService onDescriptorRead BondState=0x" + String.format("%04X", gatt.getDevice().getBondState()));
		        if(gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE){
		        	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		        	registerReceiver(bondStateReceiver, filter);
		        	bondReceiverRegistered = true;
		        }		        
			}
	        
      	  	boolean releaseLock = true;
        	writeLock.lock();
        	
        	try{
	            if(sentDescriptorActions.size() > 0)
	            {
	            	DescriptorAction da = sentDescriptorActions.peek();
	            	// The descriptor read at the head is removed only when its UUID matches. The
	            	// same releaseLock pattern as the characteristic callbacks avoids a double
	            	// unlock.
	            	if(da.isWrite == false && da.descriptor.getUuid() == descriptor.getUuid()){
	            		Log.i(TAG, "BLEService onDescriptorRead UUID=" + descriptor.getUuid().toString() + " was read successfully");
		            	sentDescriptorActions.remove();
		            	releaseLock = false;
		            	writeLock.unlock();
		            	processNextAction();
	            	}
	            }
        	}finally{
        		if(releaseLock)
	            	writeLock.unlock();
        	}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "BLEService onDescriptorWrite status=0x" + String.format("%02X", status));
			// Any successful descriptor write marks the link as connected (2). In the flow shown,
			// the descriptor written is the notification descriptor of the length characteristic.
			if(status == BluetoothGatt.GATT_SUCCESS){
				connectionState = 2;
				broadcastAction("ACTION_DEVICE_CONNECTED");
			}
			else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
		        Log.i(TAG, "BLEService onDescriptorWrite GATT_INSUFFICIENT_AUTHENTICATION");
		        Log.i(TAG, "BLEService onDescriptorWrite BondState=" + gatt.getDevice().getBondState());
		        if(gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE){
		        	// pendingNotification makes the bond receiver re-enable notifications once
		        	// BOND_BONDED arrives, because this write was rejected before bonding
		        	// finished.
		        	pendingNotification = true;
		        	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		        	registerReceiver(bondStateReceiver, filter);
		        	bondReceiverRegistered = true;
		        }
			}
			else if (status == 0x85) {
		        // Status 0x85 on a bonded device retries notification once per connection. The
		        // count is reset only in connect(), so a second 0x85 result is counted but not
		        // retried.
		        Log.i(TAG, "BLEService onDescriptorWrite BondState=" + gatt.getDevice().getBondState());
		        if(gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED){
		        	Log.i(TAG, "Notification Failure=" + notificationFailures);
		        	if(notificationFailures == 0){
			        	Log.i(TAG, "Retry Notification");
			        	setNotification(true);
		        	}
		        	notificationFailures++;
		        }
			}
			
			// Synch in Queue
    	  	boolean releaseLock = true;
        	// The queue is synced after the status handling above. A retry scheduled there only
        	// posts a delayed message, so its descriptor write is queued after this head has been
        	// removed.
        	writeLock.lock();
        	
        	try{
	            // A failed descriptor write is still dequeued, so characteristic actions waiting
	            // behind it can proceed.
	            if(sentDescriptorActions.size() > 0)
	            {
	            	DescriptorAction da = sentDescriptorActions.peek();
	            	if(da.isWrite == true && da.descriptor.getUuid() == descriptor.getUuid()){
		            	sentDescriptorActions.remove();
		            	releaseLock = false;
		            	writeLock.unlock();
		            	processNextAction();
	            	}
	            }
        	}finally{
        		if(releaseLock)
	            	writeLock.unlock();
        	}
		}
    };

    /**
     * Hands the service instance to clients bound in the same process; getService is
     * package-private.
     */
    public class LocalBinder extends Binder {
        BLEService getService() {
            return BLEService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    
    /**
     * Runs the delayed connection steps away from the GATT callback thread. Any exception raised
     * while handling a message is caught and dropped, so a failed step simply has no further
     * effect.
     */
    private class ServiceHandler extends Handler {
        @Override  
        public void handleMessage(Message msg)
        {
        	try{
	        	// Discovery starts only while the state is still connecting (1). A state of 0 from
	        	// a disconnect, or 2 from an earlier success, skips it.
	        	if(msg.what == MSG_DISCOVER_SERVICES){
	                // Attempts to discover services after successful connection.
	               	if(connectionState == 1){
		                Log.i(TAG, "Start Service Discovery...");
		               	bluetoothGatt.discoverServices();	               		
	                }
	        	}
	        	else if(msg.what == MSG_ENABLE_NOTIFICATION){
	                Log.i(TAG, "Enable Notification...");
	                // Only the vendor service's length characteristic gets notification enabled.
	                // The data characteristic is read on demand instead.
	                List<BluetoothGattService> gattServices = getSupportedGattServices();
	        
	                for (BluetoothGattService gattService : gattServices) {
	                    Log.i(TAG, "enableBleNotification gattService UUID:{" + gattService.getUuid().toString() + "}");
	                    if (UUID_PPSCRA_BLE_SERVICE.equals(gattService.getUuid())) {
	                      Log.i(TAG, "enableBleNotification gattService found");
		                  BluetoothGattCharacteristic charNotifyLen = gattService.getCharacteristic(UUID_PPSCRA_BLE_DEVICE_NOTIFY_LEN);
	                      if (charNotifyLen != null) {
	                    	  	Log.i(TAG, "enableBleNotification charNotifyLen found");
	        					final int charaLenProp = charNotifyLen.getProperties();
	        					if ((charaLenProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
	        						Log.i(TAG, "enableBleNotification setCharacteristicNotification for Len");
	        						// msg.what is MSG_ENABLE_NOTIFICATION (2) in this branch, so
	        						// msg.what > 0 passes true and notifications are enabled.
	        						enableNotification(charNotifyLen, msg.what > 0);
	        					}	                    	  
	                      }
	                   }
	                }
	        	}
        	}
        	catch(Exception e){
        		
        	}
        }
    }
        
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs it. For an
     * Android Service that thread is the main thread, so messages run there.
     */
    private ServiceHandler handler = new ServiceHandler();

    /**
     * Descriptor actions take priority. The characteristic queue gets a turn only when no
     * descriptor action was started, either because none was waiting or because starting one
     * failed.
     */
    private void processNextAction()
    {
    	if(!processDescriptorQueue())
    		processCharacteristicQueue();
    }
    
    private boolean processDescriptorQueue()
    {
    	boolean bRet = false;
    	writeLock.lock();
    	try{            
	        // The in-flight count includes both sent queues. BluetoothGatt accepts only one
	        // outstanding read or write at a time, so a descriptor must not start while a
	        // characteristic action is still running.
	        int sentSize = sentDescriptorActions.size() + sentCharacteristicActions.size();
	        int waitingSize = waitingDescriptorActions.size();
	        DescriptorAction da = null;
	        
	        Log.i(TAG, "BLEService processDescriptorActionsQueue sentSize=" + sentSize);
	        Log.i(TAG, "BLEService processDescriptorActionsQueue waitingSize=" + waitingSize);
	        
	        if((sentSize == 0) &&
	            waitingSize > 0)
	        {
	            da = waitingDescriptorActions.peek();
	            if(da.isWrite){
	            	Log.i(TAG, "BLEService processDescriptorActionsQueue writing UUID=" + da.descriptor.getUuid().toString());
	            	bRet = writeDescriptorToBle(da.descriptor);
	            }
	            else{
	            	Log.i(TAG, "BLEService processDescriptorActionsQueue reading UUID=" + da.descriptor.getUuid().toString());
	            	bRet = readDescriptorFromBle(da.descriptor);
	            }
	            // The action moves to the sent queue only if the start call returned true. On
	            // false it stays at the head of the waiting queue and is tried again on the next
	            // enqueue or completion.
	            if(bRet)
	            {
	                DescriptorAction daM = waitingDescriptorActions.remove();
	                // Move to Sent Queue
	                sentDescriptorActions.add(daM);
	            }
	        }            
    	}
    	finally{
    		writeLock.unlock();
    	}
        return bRet;
    }

    private boolean processCharacteristicQueue()
    {
    	boolean bRet = false;
    	writeLock.lock();
    	try{            
	        // The same single-flight rule as processDescriptorQueue, applied to characteristic
	        // reads and writes.
	        int sentSize = sentCharacteristicActions.size() + sentDescriptorActions.size();
	        int waitingSize = waitingCharacteristicActions.size();
	        CharacteristicAction ca = null;
	        
	        Log.i(TAG, "BLEService processCharacteristicActionsQueue sentSize=" + sentSize);
	        Log.i(TAG, "BLEService processCharacteristicActionsQueue waitSize=" + waitingSize);
	        
	        if(sentSize == 0 && 
	            waitingSize > 0)
	        {
	            ca = waitingCharacteristicActions.peek();
	            if(ca.isWrite){
	            	Log.i(TAG, "BLEService processCharacteristicActionQueue writing UUID=" + ca.characteristic.getUuid().toString());
	                // The value saved at enqueue time is restored because later blocks call
	                // setValue on the same characteristic object. For example, with two blocks
	                // queued, the second block's data would otherwise be written for the first.
	                ca.characteristic.setValue(ca.value);
	                bRet = writeCharacteristicToBle(ca.characteristic);            	
	            }
	            else{
	            	Log.i(TAG, "BLEService processCharacteristicActionQueue reading UUID=" + ca.characteristic.getUuid().toString());
	                bRet = readCharacteristicFromBle(ca.characteristic);
	            }
	            // As with descriptors, a failed start leaves the action waiting, and the method
	            // returns false.
	            if(bRet)
	            {
	                CharacteristicAction caM = waitingCharacteristicActions.remove();
	                // Move to Sent Queue
	                sentCharacteristicActions.add(caM);
	            }
	         }
    	}
    	finally{
    		writeLock.unlock();
    	}
        return bRet;
    }
    
    /**
     * Sends an intent whose action is the given connection-state name, with no extras.
     */
    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastData(final byte[] data) {
        // Empty arrays are not broadcast. A non-empty payload goes out as EXTRA_DATA to this app's
        // package.
        if (data.length > 0) {
            final Intent intent = new Intent("ACTION_DEVICE_DATA"); 
            intent.setPackage(getPackageName());
            intent.putExtra("EXTRA_DATA", data);
            sendBroadcast(intent);
        }
    }

    /**
     * Sends a text trace for display under the ACTION_USB_DEBUG_DATA action; an empty string sends
     * nothing.
     */
    private void broadcastDebug(final String data) {
        if (data.length() > 0) {
            final Intent intent = new Intent("ACTION_USB_DEBUG_DATA"); 
            intent.setPackage(getPackageName());
            intent.putExtra("EXTRA_DATA", data);
            sendBroadcast(intent);
       }
    }
    
    private void handleNotifyData(BluetoothGattCharacteristic characteristic) {
    	// Only reads of the data characteristic produce broadcasts. A null or empty value is
    	// dropped, and otherwise the same bytes go out as both a hex debug line and raw data.
    	if (UUID_PPSCRA_BLE_DEVICE_NOTIFY_DATA.equals(characteristic.getUuid())){
    		Log.i(TAG, "handleUpdate PPSCRA_BLE_DEVICE_NOTIFY_DATA");
			final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
               	broadcastDebug("Received: " + PPSCRACommon.getHexString(data));
               	broadcastData(data);
            }
		}
   }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT link and unregisters the bond receiver before the default
        // handling runs.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public boolean initialize() {
        // The manager is looked up once and cached. A repeated call returns true without looking
        // it up again.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void setAddress(String address) {
    	this.address = address;
    }

    @Override
    public boolean connect() {
    	boolean bRet = false;
    	
        // The adapter is fetched again on every connect, because close() clears it.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        }
        else{
	        if (address == null) {
	            Log.w(TAG, "Unspecified address.");
	        }
	        else{
	            // An existing GATT instance is closed and dropped.
	            if (bluetoothGatt != null) {
	                Log.d(TAG, "Unload the existing mBluetoothGatt instance");
	                bluetoothGatt.close();
	                bluetoothGatt = null;
	            }
	
	            // A missing adapter, a missing address or a missing device leaves bRet false, with
	            // no broadcast.
	            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
	            if (device == null) {
	                Log.w(TAG, "Device not found.  Unable to connect.");
	            }
	            else{
	                // We want to directly connect to the device, so we are setting the autoConnect
	                // parameter to false.
	        		Log.i(TAG, "Connect to Gatt...");
	                // The per-connection retry count and the pending flag are reset so that state
	                // from an earlier link does not suppress a retry or trigger an unwanted
	                // re-enable.
	                notificationFailures = 0;
	                pendingNotification = false;
	                bluetoothGatt = device.connectGatt(this, false, gattCallback);
	                // Returning true means only that connectGatt was called. The actual outcome
	                // comes later through gattCallback as CONNECTING, CONNECTED or DISCONNECTED
	                // broadcasts.
	                lastAddress = address;
	                bRet = true;
	            }
        	}
        }
        	
    	return bRet;
    }

    @Override
    public boolean disconnect() {
    	boolean bRet = false;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
        else{
            // The disconnect is asynchronous. The queues are cleared and
            // ACTION_DEVICE_DISCONNECTED is sent later, from onConnectionStateChange.
            bluetoothGatt.disconnect();
            bRet = true;
        }
        return bRet;
    }

    @Override
    public void close() {
        // The receiver is unregistered first, and only if the flag shows it is registered.
        if (bondReceiverRegistered) {
            bondReceiverRegistered = false;
            unregisterReceiver(bondStateReceiver);
        }
        // Clearing both the GATT link and the adapter makes the four read and write helpers return
        // false until the next connect().
        if (bluetoothGatt != null) {
            Log.i(TAG, "BLEService close");
            bluetoothGatt.close();
            bluetoothGatt = null;
            bluetoothAdapter = null;
        }
    }

    /**
     * Each of the four helpers returns false when the adapter or GATT link is null. Otherwise it
     * returns the BluetoothGatt call's result, which says whether the request was started; the
     * outcome itself arrives through gattCallback.
     */
    private boolean readDescriptorFromBle(BluetoothGattDescriptor descriptor) {
    	boolean bRet = false;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
        else{
        	Log.i(TAG, "BluetoothGatt.readDescriptorFromBLE");
            bRet = bluetoothGatt.readDescriptor(descriptor);        	
            if(!bRet)
            	Log.w(TAG, "*** BluetoothGatt.readDescriptorFromBLE failed");
        }
        return bRet;
    }
    
    private boolean writeDescriptorToBle(BluetoothGattDescriptor descriptor) {
    	boolean bRet = false;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
        else{
        	Log.i(TAG, "BluetoothGatt.writeDescriptorToBLE");
            bRet = bluetoothGatt.writeDescriptor(descriptor);        	
            if(!bRet)
            	Log.w(TAG, "*** BluetoothGatt.writeDescriptorToBLE failed");
        }
        return bRet;
    }

	private boolean readCharacteristicFromBle(BluetoothGattCharacteristic characteristic) {
    	boolean bRet = false;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
        else{
        	Log.i(TAG, "BluetoothGatt.readCharacteristicFromBLE");
            bRet = bluetoothGatt.readCharacteristic(characteristic);        	
            if(!bRet)
            	Log.w(TAG, "*** BluetoothGatt.readCharacteristicFromBLE failed");
        }
        return bRet;
    }

    private boolean writeCharacteristicToBle(BluetoothGattCharacteristic characteristic) {
    	boolean bRet = false;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
        else{
        	Log.i(TAG, "BluetoothGatt.writeCharacteristicToBLE");
            bRet = bluetoothGatt.writeCharacteristic(characteristic);        	
            if(!bRet)
            	Log.w(TAG, "*** BluetoothGatt.writeCharacteristicToBLE failed");
        }
        return bRet;
    }
    
    /**
     * Appends the action and tries to start it. If another action is in flight, it waits until
     * that action's completion callback calls processNextAction.
     */
    private void queueDescriptorWrite(BluetoothGattDescriptor descriptor) {
    	Log.i(TAG, "BluetoothGatt.writeDescriptor");
    	DescriptorAction da = new DescriptorAction();
    	da.isWrite = true;
    	da.descriptor = descriptor;
    	writeLock.lock();
    	try{
    		waitingDescriptorActions.add(da);
    	}
    	finally{
    		writeLock.unlock();
    	}
    	processNextAction();
    }

    /**
     * Queues a characteristic read. Its result reaches onCharacteristicRead, which dequeues it and
     * starts the next action.
     */
    private void queueCharacteristicRead(BluetoothGattCharacteristic characteristic) {
    	Log.i(TAG, "BluetoothGatt.readCharacteristic");
    	CharacteristicAction ca = new CharacteristicAction();
    	ca.isWrite = false;
    	ca.characteristic = characteristic;
    	writeLock.lock();
    	try{
    		waitingCharacteristicActions.add(ca);
    	}
    	finally{
    		writeLock.unlock();
    	}
    	processNextAction();
    }

    private void queueCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
    	Log.i(TAG, "BluetoothGatt.writeCharacteristic");
    	CharacteristicAction ca = new CharacteristicAction();
    	ca.isWrite = true;
    	ca.characteristic = characteristic;
    	// The value is taken from the characteristic now, because the caller may set a new value
    	// on the same object before this write reaches the front of the queue.
    	ca.value = characteristic.getValue();
    	writeLock.lock();
    	try{
    		waitingCharacteristicActions.add(ca);
    	}
    	finally{
    		writeLock.unlock();
    	}
    	processNextAction();
    }

    @Override
    public boolean writeData(byte[] data)
	{
    	Log.i(TAG, "BLEService writeData data.length=" + data.length);
    	Log.i(TAG, "BLEService writeData data=" + PPSCRACommon.getHexString(data));
    	
        boolean bRet = false;
        
        // Blocks hold at most 65 bytes. For example, 150 bytes are sent as blocks of 65, 65 and 20
        // bytes (i = 0, 65, 130).
        final int MAX_BLE_DATA_SIZE = 65;
        
        int i = 0;
        int len = 0;
		int dataLen = data.length;
		// An empty array skips the loop and returns false. Otherwise the result is that of the
		// last block only.
		while(i < dataLen){
	    	len = dataLen - i;
	        if(len > MAX_BLE_DATA_SIZE)
	            len = MAX_BLE_DATA_SIZE;
	    	byte[] dataBlk = Arrays.copyOfRange(data, i, i+len);
	    	bRet = writeDataBlock(dataBlk);
	        i += len;
		}
		
		return bRet;
	}

    public boolean writeDataBlock(byte[] data) {
        
    	boolean bRet = false;
    	
       	Log.i(TAG, "BLEService writeDataBlock data.length=" + data.length);
    	Log.i(TAG, "BLEService writeDataBlock data=" + PPSCRACommon.getHexString(data));
        
    	byte[] writeLen = new byte [1];
        // The length goes out as a single byte. writeData keeps it at 65 or less, but a direct
        // call with a 300-byte array keeps only the low 8 bits and sends 44.
        writeLen[0] = (byte)data.length;

        // bluetoothGatt is dereferenced without a null check, so a connection must already be
        // open. Without the vendor service, nothing is queued and the method returns false.
        BluetoothGattService gattService = bluetoothGatt.getService(UUID_PPSCRA_BLE_SERVICE);
        if (gattService == null) {
            Log.i(TAG, "BLEService gattService cannot be found UUID=0508e6f8-ad82-898f-f843-e3410cb60101");
        }
        else{
            BluetoothGattCharacteristic charWriteLen = gattService.getCharacteristic(UUID_PPSCRA_BLE_DEVICE_WRITE_LEN);
            charWriteLen.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            charWriteLen.setValue(writeLen);
            Log.i(TAG, "BLEService writeCharacteristic writeLen");
            // The length is queued before the data. Because the queue runs one action at a time in
            // FIFO order, the device always receives a block's length write before its data write.
            queueCharacteristicWrite(charWriteLen);

            BluetoothGattCharacteristic charWriteData = gattService.getCharacteristic(UUID_PPSCRA_BLE_DEVICE_WRITE_DATA);
            charWriteData.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            charWriteData.setValue(data);
            Log.i(TAG, "BLEService writeCharacteristic writeData");
            queueCharacteristicWrite(charWriteData);      
    		                 
            // The debug line and the true result mean the writes were queued, not that they
            // completed.
            broadcastDebug("Command Sent: " + PPSCRACommon.getHexString(data));
            bRet = true;
        }      
    	return bRet;
    }
    
	/**
	 * Enable or disable notifications for a characteristic.
	 * 
	 * @param characteristic
	 *            BLE data characteristic
	 * @param enabled
	 *            TRUE: enable notifications; FALSE: disable notification
	 * @return TRUE: success; FALSE: operation failed
	 */
	private boolean enableNotification(BluetoothGattCharacteristic characteristic,
    			boolean enabled) {
		// Returns the result of setCharacteristicNotification, whether or not a descriptor write
		// is queued.
		boolean bRet = false;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
        }
        else{
			boolean success = bluetoothGatt.setCharacteristicNotification(characteristic,
					enabled);
			if (success) {
				List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
				// With no descriptors, the local notification flag is still set, but nothing is
				// written. No descriptor write completes, so the state stays at connecting (1).
				if (descriptors.size() > 0) {
					// Only the first descriptor is written; the loop below just logs the
					// permissions of every descriptor.
					BluetoothGattDescriptor descriptor = descriptors.get(0);
					int size = descriptors.size();
					Log.i(TAG, "Descriptor Count=" + size);
					for(BluetoothGattDescriptor ldecriptor : descriptors){
						Log.i(TAG, "Descriptor Permission=" + ldecriptor.getPermissions());
					}
					
					if (enabled) {
						Log.i(TAG, "setCharacteristicNotification BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE");
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					} else {
						descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					}
					
			        Log.i(TAG, "setCharacteristicNotification BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE DATA Permission=0x" + String.format("%04X", descriptor.getPermissions()));
					// The descriptor write goes through the shared queue. Its completion in
					// onDescriptorWrite is what moves the state to connected.
					queueDescriptorWrite(descriptor);
				}
			}
	        bRet = success;
		}
		return bRet;
	}

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when there is no GATT link. Before discovery completes, the list comes from
        // BluetoothGatt and may not contain the vendor service.
        if (bluetoothGatt == null) return null;

        return bluetoothGatt.getServices();
    }


    /**
     * Schedules enabling of notifications on the handler.
     *
     * @param enable Not used; the handler always enables notification.
     */
    public boolean setNotification(boolean enable){
    	
    	boolean bRet = true;
    	// Returns true once the message is posted, and false when there is no GATT link. The
    	// actual enabling happens 200 ms later on the handler.
    	if(bluetoothGatt != null){
    		
            Message msg = new Message();
            msg.what = MSG_ENABLE_NOTIFICATION;
            // Start enabling notification after a short delay
            handler.sendMessageDelayed(msg, 200);
        }
        else
        	bRet = false;    	

        return bRet;
    }

	/**
	 * These interface queries all return null here, so this service reports no product ID, serial
	 * number, name or firmware version.
	 */
	@Override
	public String getProductID() { return null; }

	@Override
	public byte[] getDeviceSerialNumber() { return null; }

	@Override
	public String getProductName() { return null; }

	@Override
	public String getFirmwareVersion() { return null; }

}
