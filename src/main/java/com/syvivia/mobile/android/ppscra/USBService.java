/*
 * Runs an Android bound service that finds a supported USB HID device, gets permission for it,
 * claims its interface and exchanges HID reports with it. connect() looks up the device, registers
 * usbReceiver and asks for permission. On a grant or attach, the receiver calls setDevice(), which
 * opens the connection and starts the run() thread, then reads the device, string, HID and report
 * descriptors to fill the product fields and adjust the shared reportSizes table. run() polls the
 * endpoint, rebuilds input reports whose lengths come from reportSizes and broadcasts each one,
 * while writeData() sends feature reports and broadcasts the reply. disconnect() stops the thread,
 * releases the interface and unregisters the receiver, and the main thread and the I/O thread
 * share state through plain fields.
 */
package com.syvivia.mobile.android.ppscra;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as its own Runnable, so the thread started in setDevice() runs run() on this instance and
 * reads the same connection fields.
 */
public class USBService extends Service implements PPSCRAServiceInterface, Runnable
{
	private final static String logTag = USBService.class.getSimpleName();
	
	/**
	 * Set true once setDevice() claims the interface, and cleared by disconnect() or a permission
	 * denial; run() reads the endpoint only while it is true, and the receiver skips setDevice()
	 * while it is true.
	 */
	private boolean connected = false;
	/**
	 * Guards disconnect() against re-entry, such as a detach broadcast arriving during a
	 * disconnect already in progress; that second call returns false.
	 */
	private boolean disconnecting = false; 

	/**
	 * Starts true, so run() would exit at once; setDevice() clears it before starting the thread,
	 * and disconnect() sets it again to end the loop.
	 */
	private boolean stopRequested = true;
    private Thread ioThread;
    
    /**
     * Timeout in milliseconds for each descriptor request made by readDescriptors().
     */
    private final int shortTimeout = 200;
    private final int descriptorBufferSize = 512;
    private final int reportBufferSize = 512;
    private final int inputBufferSize = 512;
    /**
     * Bytes requested per read in run(); several reads may be joined into one report.
     */
    private final int packetSize = 64; 

	private byte[] serialNumber;
	private String productId;
	private String productName;
	private String firmwareVersion;

	/**
	 * commandTimeout bounds the SET_REPORT and GET_REPORT transfers in writeData(), readTimeout
	 * bounds each endpoint read, and pollInterval is the sleep between reads, all in milliseconds.
	 */
	private final int commandTimeout = 1000;
	private final int readTimeout = 900;
    private final int pollInterval = 100;

	// Input report sizes by report id, updated from the device's report descriptor
	private static Map<Integer, Integer> reportSizes = new HashMap<Integer, Integer>();
	
	private UsbManager usbManager;
	
	private UsbDevice usbDevice;	
	private UsbInterface usbInterface;
	private UsbDeviceConnection usbConnection;
	private UsbEndpoint usbEndpoint;
	
	private static final String ACTION_USB_PERMISSION = "com.syvivia.mobile.android.ppscra.USB_PERMISSION";
	private static final int USB_RECIP_INTERFACE = 0x01; // USB spec request recipient: interface

	/**
	 * Created in connect() and reused by setDevice() when permission is still missing; the grant
	 * result comes back to usbReceiver as an ACTION_USB_PERMISSION broadcast.
	 */
	private PendingIntent permissionIntent;
	/**
	 * Lets disconnect() pair the registerReceiver call in connect() with a single
	 * unregisterReceiver call.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Status actions sent by broadcastUpdate(); ACTION_DEVICE_DATA and ACTION_USB_DEBUG_DATA carry
	 * their payload under EXTRA_DATA.
	 */
	public static final String ACTION_DEVICE_CONNECTING = "ACTION_DEVICE_CONNECTING";
	public static final String ACTION_DEVICE_CONNECTED = "ACTION_DEVICE_CONNECTED";
	public static final String ACTION_DEVICE_DISCONNECTING = "ACTION_DEVICE_DISCONNECTING";
	public static final String ACTION_DEVICE_DISCONNECTED = "ACTION_DEVICE_DISCONNECTED";
	public static final String ACTION_DEVICE_GRANTED = "ACTION_DEVICE_GRANTED";
	public static final String ACTION_DEVICE_DENIED = "ACTION_DEVICE_DENIED";
	public static final String ACTION_DEVICE_ATTACHED = "ACTION_DEVICE_ATTACHED";
	public static final String ACTION_DEVICE_DETACHED = "ACTION_DEVICE_DETACHED";
	public static final String ACTION_DEVICE_DATA = "ACTION_DEVICE_DATA";
	public static final String ACTION_USB_DEBUG_DATA = "ACTION_USB_DEBUG_DATA";

	public static final String EXTRA_DATA = "EXTRA_DATA";

	static {
		// Default payload sizes, not counting the leading report id byte; run() adds one for the
		// id, so id 0x25 with size 3 is delivered as a 4-byte report. The map is static, so a size
		// changed by readDescriptors() carries over to later connections in the same process.
		reportSizes.put(0x20, 6);
		reportSizes.put(0x21, 20);
		reportSizes.put(0x22, 16);
		reportSizes.put(0x23, 127);
		reportSizes.put(0x24, 20);
		reportSizes.put(0x25, 3);
		reportSizes.put(0x27, 2);
		reportSizes.put(0x28, 4);
		reportSizes.put(0x29, 127);
		reportSizes.put(0x2A, 3);
		reportSizes.put(0x2C, 127);
		reportSizes.put(0x2D, 63);
		reportSizes.put(0x2E, 13);
	}

	private void broadcastUpdate(String status)
	{
		// Status intents get no package restriction, unlike the data and debug intents below,
		// which call setPackage so that only this app's receivers get them.
		final Intent intent = new Intent(status);
		sendBroadcast(intent);
	}
	
	private void broadcastData(byte[] sampleData)
	{
        // Empty arrays are dropped; processReceivedData() has already filtered out null.
        if (sampleData.length > 0) {
            final Intent intent = new Intent(ACTION_DEVICE_DATA);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_DATA, sampleData);
        	sendBroadcast(intent);
        }
	}
	
	private void broadcastDebug(String debugMessage)
	{
        if (debugMessage.length() > 0) {
            final Intent intent = new Intent(ACTION_USB_DEBUG_DATA);
            intent.setPackage(getPackageName());
            intent.putExtra(EXTRA_DATA, debugMessage);
        	sendBroadcast(intent);
        }
	}

	private void processReceivedData(byte[] sampleData)
	{
        // Every report read by run() and every reply in writeData() passes through here, giving
        // one debug trace and one data broadcast per report.
        if (sampleData != null && sampleData.length > 0) {
        	broadcastDebug("Received: " + PPSCRACommon.getHexString(sampleData));
        	broadcastData(sampleData);
        }
	}

	private static boolean isSupportedDevice(UsbDevice device)
	{
		// Matches on the vendor id and two product ids; the receiver and findDevice() both use
		// this test, so events for other USB devices are ignored.
		return device.getVendorId() == 0x0801 && (device.getProductId() == 0x3009 || device.getProductId() == 0x3004);
	}

	/**
	 * Handles the permission result requested by connect() or setDevice(), plus attach and detach
	 * events; it is registered in connect() and unregistered in disconnect().
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (ACTION_USB_PERMISSION.equals(action))
			{
				// Locks on the receiver object itself, so it only serializes code that uses that
				// same lock.
				synchronized (this)
				{
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					
					if (isSupportedDevice(device)) 
					{
						// EXTRA_PERMISSION_GRANTED defaults to false, so a result without that
						// extra counts as a denial.
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					    {
					        //user choose YES for your previously popup window asking for grant perssion for this usb device
							broadcastUpdate(ACTION_DEVICE_GRANTED);
    	                    
    	                    // Skips setup while a connection is up, so a grant that arrives after
    	                    // an attach-driven connect does not open the device twice.
    	                    if (!connected)
	    	                {
	    	                    if (setDevice(device)) onDeviceConnected();
	    	                    else onDeviceConnectFailed();
	    	                }
					    }
					    else 
					    {
					        //user choose NO for your previously popup window asking for grant perssion for this usb device
					    	onPermissionDenied();
					    }
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			{
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				
				if (isSupportedDevice(device)) 
				{ 
					if (device != null)
					{
						//call method to set up device communication
	    
						broadcastUpdate(ACTION_DEVICE_ATTACHED);
	
	                    if (!connected)
	                    {
	                        if (setDevice(device)) onDeviceConnected();
	                        else onDeviceConnectFailed();
	                    }
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	 
				if (isSupportedDevice(device)) 
				{
					// Only supported devices trigger disconnect(), so unplugging unrelated USB
					// hardware leaves the session alone.
					onDeviceDetached();
				}
			}
		}

        private void onDeviceConnected()
        {
			// Descriptors are read before ACTION_DEVICE_CONNECTED is sent, so listeners can query
			// the product id, name, serial number and firmware version as soon as they get it.
			connected = true;

            readDescriptors();
            
        	broadcastUpdate(ACTION_DEVICE_CONNECTED);
        }

        // Reports failure with the same DISCONNECTED action that connect() uses when no device is
        // found.
        private void onDeviceConnectFailed()
        {
         	broadcastUpdate(ACTION_DEVICE_DISCONNECTED);
        }

        private void onPermissionDenied()
        {
			connected = false; 

			broadcastUpdate(ACTION_DEVICE_DENIED);
        }

        private void onDeviceDetached()
        {
			// disconnect() runs before the DETACHED broadcast, so listeners see DISCONNECTING, and
			// DISCONNECTED if a connection was open, first.
			disconnect();

			broadcastUpdate(ACTION_DEVICE_DETACHED);
        }

        // Fills productId, serialNumber, productName and firmwareVersion from the standard
        // descriptors, then walks the report descriptor to correct reportSizes. Each step checks
        // the returned length first, so a failed or short transfer just leaves that field unset.
        private void readDescriptors()
        {
            int dataLength;
			byte[] ed = new byte[descriptorBufferSize];
			byte[] es = new byte[descriptorBufferSize];
			byte[] hd = new byte[descriptorBufferSize];
			byte[] subBuffer;
			
			// A standard device descriptor holds idProduct little-endian at offsets 10-11, the
			// product string index at 15 and the serial number string index at 16, which is what
			// the length checks below guard.
			int deviceDescriptorLength = getDeviceDescriptor((byte) 0, ed, shortTimeout); 
			if (deviceDescriptorLength > 0x0A)
			{
				// The two bytes are swapped so the high byte comes first in the hex text.
				productId = PPSCRACommon.getHexString(new byte[]{ed[11], ed[10],}, 0, null);
				Log.i(logTag, "Descriptor ProductID=" + productId);
			}

			if (deviceDescriptorLength > 0x10)
			{
				// Offset 16 is the serial number string index.
				byte snIndex = ed[16];
				
				dataLength = getStringDescriptor(snIndex, es, shortTimeout); 
				if (dataLength > 0)
				{
					// A string descriptor starts with a length byte and a type byte, so the
					// UTF-16LE text begins at offset 2.
					subBuffer = Arrays.copyOfRange(es, 2, dataLength); 
					String hexString = PPSCRACommon.getHexString(subBuffer);
					Log.i(logTag, "Descriptor SN=" + hexString);
					try
					{
						hexString = new String(subBuffer, "UTF16LE");
						Log.i(logTag, "Descriptor SN=" + hexString);
						// The serial string is itself read as hex digits and turned into bytes;
						// any exception here is swallowed, and serialNumber keeps the null that
						// connect() set.
						serialNumber = PPSCRACommon.getByteArrayFromHexString(hexString, null);
						Log.i(logTag, "Device SN=" + PPSCRACommon.getHexString(serialNumber));
					}
					catch (Exception e) {}
				}
			}

			if (deviceDescriptorLength > 0xF)
			{
				// Offset 15 is the product string index; the variable name is reused from the
				// block above.
				byte snIndex = ed[15];
				
				dataLength = getStringDescriptor(snIndex, es, shortTimeout); 
				if (dataLength > 0)
				{
					subBuffer = Arrays.copyOfRange(es, 2, dataLength); 
					String hexString = PPSCRACommon.getHexString(subBuffer);
					Log.i(logTag, "Product=" + hexString);
					try
					{
						hexString = new String(subBuffer, "UTF16LE");
						productName = hexString;
						Log.i(logTag, "Descriptor Product=" + productName);
					}
					catch (Exception e) {}
				}
			}

			// String index 4 is read as the firmware version, whatever indexes the device
			// descriptor lists.
			dataLength = getStringDescriptor((byte) 4, es, shortTimeout); 
			if (dataLength >= 2)
			{
				subBuffer = Arrays.copyOfRange(es, 2, dataLength); 
				String hexString = PPSCRACommon.getHexString(subBuffer);
				Log.i(logTag, "Descriptor FW=" + hexString);
	            try
	            {
					hexString = new String(subBuffer, "UTF16LE");
					firmwareVersion = hexString;
					Log.i(logTag, "Descriptor FW=" + hexString);
	            }
	            catch (Exception e) {}
			}
			
			int reportSize = 0;
			// In a HID descriptor, bytes 7 and 8 hold the report descriptor length, little-endian;
			// for example hd[7]=0x2A and hd[8]=0x01 give 42 + 256 = 298.
			dataLength = getHIDDescriptor((byte) 0, hd, shortTimeout);
			if (dataLength >= 8)
			{
				reportSize = ((int) hd[7]) & 0xFF;
				if (dataLength >= 9)
					reportSize += ((int) hd[8]) << 8;
			}

			if (reportSize > 0)
			{
				Log.i(logTag, "Descriptor Size=" + reportSize);
				// One spare byte beyond the advertised length.
				byte[] rd = new byte[reportSize + 1];
				dataLength = getReportDescriptor((byte) 0, rd, shortTimeout);
				if (dataLength > 0)
				{
					// Parsing expects a 14-byte header followed by fixed 9-byte blocks, where byte
					// 1 of a block is the report id, byte 5 the size and byte 6 the item type.
					// With ix=14 the first block is rd[14..22], giving the id at rd[15], the size
					// at rd[19] and the type at rd[20]; copyOfRange fills any bytes past the end
					// of rd with zero.
					for (int ix = 14; ix < dataLength; )
					{
						subBuffer = Arrays.copyOfRange(rd, ix, ix + 9); 
	
						byte reportId = subBuffer[1];
						byte reportSizeValue = subBuffer[5];
						byte reportType = subBuffer[6];
						
						ix += 9;
						
						// Only blocks whose type byte is 0x82 change sizes, and only for ids
						// already in the table; unknown ids are logged and left out.
						if (reportType == (byte) 0x82)
						{
							// Report Type Indicator
							Log.i(logTag, "USBService Descriptor for Input ReportId=0x" + String.format("%02X", reportId) + ", Size=" + reportSizeValue);
							if (reportSizes.containsKey((int) reportId))
							{
								int defaultReportSize = reportSizes.get((int) reportId);
								if (defaultReportSize != reportSizeValue)
								{
									Log.i(logTag, "  Updating Report Size from " + defaultReportSize + " to " + reportSizeValue);
									reportSizes.put((int) reportId, (int) reportSizeValue);
								}
							}
						}
					}
				}
			}
        }

        // Requests permission if it is missing and takes interface 0 and endpoint 0, even when the
        // counts or type differ from what is logged; it then opens the device and claims the
        // interface. Returns true only when usbConnection is set, and any exception returns false.
        private boolean setDevice(UsbDevice device)
        {
            boolean res = false;

            try
            {
                if (device != null)
                    if (!usbManager.hasPermission(device))
                        usbManager.requestPermission(device, permissionIntent);
                
                // Check Interface Count
                if (device.getInterfaceCount() != 1)
                	Log.i(logTag, "InterfaceCount() != 1");
                
                // Get Interface
                usbInterface = device.getInterface(0);	
                
                // Check Endpoint Count
                if (usbInterface.getEndpointCount() != 1)
                	Log.i(logTag, "EndpointCount() != 1");
                
                // Get Endpoint
                UsbEndpoint ep = usbInterface.getEndpoint(0);
                
                // Check Endpoint Type
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
                	Log.i(logTag, "Endpoint Type != XFER_INT");
            	
            	// Set Endpoint
            	usbEndpoint = ep;

                // An existing connection is kept, so a second call only refreshes usbInterface and
                // usbEndpoint.
                if (device != null && usbConnection == null)
                {
               		UsbDeviceConnection uc = usbManager.openDevice(device);
               		
                    // Passing true to claimInterface detaches any kernel driver bound to the
                    // interface, so this app can make transfers on it.
                    if (uc != null && uc.claimInterface(usbInterface, true))
                    {
                    	usbConnection = uc;

                        connected = true;
                        stopRequested = false;
                        
                        // The I/O thread is started only here, after stopRequested has been
                        // cleared, so run() enters its loop.
                        ioThread = new Thread(USBService.this);
                        ioThread.start();
                    }
                	else
                	{
                		// A connection whose claim failed is closed rather than left open.
                		if (uc != null) uc.close();
                		usbConnection = null;
                	}
                }

                res = usbConnection != null;
            }
            catch (Exception ex)
            {
            	Log.i(logTag, "Exception caught in setDevice()");
            }

            return res;
        }
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands out the in-process LocalBinder; clients call getService() on it to reach this
		// instance directly.
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
    {
    	// close() runs on unbind but does not call disconnect(), so the device stays connected
    	// until disconnect() is called or the device is detached.
    	close();
        
        return super.onUnbind(intent);
    }
	
    public class LocalBinder extends Binder
    {
    	USBService getService()
        {
            return USBService.this;
        }
    }
    
    private final IBinder binder = new LocalBinder();

	public boolean initialize()
    {
    	// Only resets connected; the USB manager and receiver are set up later, in connect().
    	connected = false; 

    	return true;
    }
	
	public void setAddress(String address)
	{
	}
	
    /**
     * Looks for a supported USB device and requests permission to use it.
     *
     * @return Return true if a supported device was found. The connection result
     *         is reported asynchronously through broadcasts.
     */
    public boolean connect()
    {
		Log.i(logTag, "connect");
		
		// Cleared so that a previous device's serial number is not reported if descriptor reading
		// fails for this one.
		serialNumber = null;
		
		boolean result = false;

		broadcastUpdate(ACTION_DEVICE_CONNECTING);
    	
		//Get the USB manager
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		usbDevice = findDevice();

		if (usbDevice == null)
		{
			Log.w(logTag, "USB Device was not found");
            
			broadcastUpdate(ACTION_DEVICE_DISCONNECTED);

			result = false;
		}
		else
		{
			//let's add permission for this device
			Log.i(logTag, "preparing mPermissionIntent ");
			// The permission result comes back to usbReceiver as a broadcast with this action.
			permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
            
			//let's add a few actions we want to capture
			IntentFilter filter = new IntentFilter();
            
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(ACTION_USB_PERMISSION);
			
			Log.i(logTag, "registering usbReceiver");
            //register the broadcast receiver
            registerReceiver(usbReceiver, filter);
            receiverRegistered = true;
            
			//request permission to use this device
			if (usbDevice != null)
			{
				Log.i(logTag, "requestPermission");
				// The outcome arrives later in usbReceiver; a true result here only means that a
				// device was found.
				usbManager.requestPermission(usbDevice, permissionIntent);
			}
			
			result = true;
		}
		
		return result;
    }

	@Override
	public boolean disconnect()
	{
		boolean result = false;
		
		// A call made while another disconnect is running returns false and does nothing.
		if (!disconnecting)
		{
			disconnecting = true; 
			
			broadcastUpdate(ACTION_DEVICE_DISCONNECTING);

			if (usbDevice != null)
			{
				// The loop exits once stopRequested is set, and the interrupt wakes the thread
				// from its sleep so it notices sooner.
				if (ioThread != null)
				{
					stopRequested = true;
		            Thread tempTd = ioThread;
		            ioThread = null;
					Log.i(logTag, "Interrupt Thread");
		            tempTd.interrupt();
				}
	
				// DISCONNECTED is broadcast only when a connection was open; without one,
				// listeners get DISCONNECTING alone.
				if (usbConnection != null)
				{
					if (usbInterface != null)
					{
						Log.i(logTag, "Releasig Connection Interface ");
						usbConnection.releaseInterface(usbInterface);
						usbInterface = null;
					}
					
					Log.i(logTag, "Closing Connection");
					usbConnection.close();
					usbDevice = null;
					usbConnection = null;
	
					connected = false; 
					
					broadcastUpdate(ACTION_DEVICE_DISCONNECTED);
				}
			}
		
			// The receiver is unregistered even when no device was set, which undoes the
			// registration made in connect().
			if (usbReceiver != null && receiverRegistered)
			{
				Log.i(logTag, "unregistering usbReceiver");
				unregisterReceiver(usbReceiver);
				receiverRegistered = false;
			}
			
			disconnecting = false; 

			result = true;
		}
	
		return result;
	}
	
	public void close()
    {
    }

    /**
     * Logs every accessory and device, returns the first supported device in the map's iteration
     * order and logs its interfaces and endpoints; returns null when no device matches.
     */
    private UsbDevice findDevice()
    {
    	Log.i(logTag, "getDevice");
    	
		UsbDevice result = null;
		
		// Inspect and log USB Accessories
		UsbAccessory[] accessories = usbManager.getAccessoryList();
		
		if (accessories != null)
		{
			Log.i(logTag, "USB Accessory Count=" + accessories.length);
			for (int ix = 0; ix < accessories.length; ix++)
			{
				Log.i(logTag, "USB Accessory " + ix + ":");
				Log.i(logTag, "\tManafacturer=" + accessories[ix].getManufacturer());
				Log.i(logTag, "\tModel=" + accessories[ix].getModel());
			}
		}
		else
		{			
			Log.i(logTag, "No USB Accessory found");
		}

		// Inspect and log USB Devices
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		for (UsbDevice device : devices.values())
		{
			Log.i(logTag, "USB Device : VendorID=" + device.getVendorId() + ", ProductID=" + device.getProductId());

			if (isSupportedDevice(device)) 
			{
				Log.i(logTag, "getDevice found: " + device.getDeviceName());
				result = device;
				
				Log.i(logTag, "Model: " + device.getDeviceName());
				Log.i(logTag, "ID: " + device.getDeviceId());
				Log.i(logTag, "Class: " + device.getDeviceClass());
				Log.i(logTag, "Protocol: " + device.getDeviceProtocol());
				Log.i(logTag, "Vendor ID " + device.getVendorId());
				Log.i(logTag, "Product ID: " + device.getProductId());
				Log.i(logTag, "Interface count: " + device.getInterfaceCount());
				Log.i(logTag, "---------------------------------------");
				
				// Get interfaces
				for (int ii = 0; ii < device.getInterfaceCount(); ii++)
				{
					UsbInterface usbIf = device.getInterface(ii);
					Log.i(logTag, "  *****     *****");
					Log.i(logTag, "  Interface index: " + ii);
					Log.i(logTag, "  Interface ID: " + usbIf.getId());
					Log.i(logTag, "  Inteface class: " + usbIf.getInterfaceClass());
					Log.i(logTag, "  Interface protocol: " + usbIf.getInterfaceProtocol());
					Log.i(logTag, "  Endpoint count: " + usbIf.getEndpointCount());
					
					// Get endpoints
					for (int ei = 0; ei < usbIf.getEndpointCount(); ei++)
					{
						UsbEndpoint usbEp = usbIf.getEndpoint(ei);
						Log.i(logTag, "    ++++   ++++   ++++");
						Log.i(logTag, "    Endpoint index: " + ei);
						Log.i(logTag, "    Attributes: " + usbEp.getAttributes());
						Log.i(logTag, "    Direction: " + usbEp.getDirection());
						Log.i(logTag, "    Number: " + usbEp.getEndpointNumber());
						Log.i(logTag, "    Interval: " + usbEp.getInterval());
						Log.i(logTag, "    Packet size: " + usbEp.getMaxPacketSize());
						Log.i(logTag, "    Type: " + usbEp.getType());
					}
				}
				
				// Stops at the first match, so when several supported devices are attached only
				// one is used.
				break;
			}
		}

		return result;
	}

	/**
	 * Byte 0 picks the path, where 0x01 sends a command and 0x00 sends data; byte 1 is the report
	 * id and also stays as the first byte of the payload. Any other first byte, or fewer than 2
	 * bytes, returns false without a transfer.
	 */
	public boolean writeData(byte[] sampleData) 
    {
    	boolean result = false;
    	
    	Log.i(logTag, "USBService writeData data.length=" + sampleData.length);
    	Log.i(logTag, "USBService writeData data=" + PPSCRACommon.getHexString(sampleData));

    	if (sampleData != null && sampleData.length > 1)
    	{
    		int reportType = sampleData[0];
    		int reportId = sampleData[1];
    		// For example, {0x01, 0x05, 0xAA} sends SET_REPORT with wValue 0x0305 and the payload
    		// {0x05, 0xAA}.
    		byte[] subBuffer = Arrays.copyOfRange(sampleData, 1, sampleData.length); 
			
			if (reportType == 0x01)
			{
				// Command
	    		result = setFeatureReport((byte) reportId, subBuffer);
				if (result)
				{
		   			// A command is acknowledged by reading feature report 0x01 into 3 bytes, and
		   			// the whole 3-byte buffer is broadcast even if fewer bytes arrived.
		   			byte[] subResponse = new byte[3];
	    			int responseSize = getFeatureReport((byte) 0x01, subResponse, commandTimeout);
	    			if (responseSize > 0)
	    			{
	    				Log.i(logTag, "USBService Command ACKed=" + PPSCRACommon.getHexString(subResponse));
	    				processReceivedData(subResponse);
	    			}
				}
			}
			else if (reportType == 0x00)
			{
				// Data
	    		result = setFeatureReport((byte) reportId, subBuffer);
				if (result)
				{
		   			// A data reply is read from the same report id, up to 64 bytes, and trimmed to
		   			// the returned length before it is broadcast.
		   			byte[] subResponse = new byte[64];
					int responseSize = getFeatureReport((byte) reportId, subResponse, commandTimeout);
					if (responseSize > 0)
					{
						subBuffer = Arrays.copyOfRange(subResponse, 0, responseSize); 
	    				processReceivedData(subBuffer);
					}
				}
			}
    	}
    	
    	// The result reflects only the SET_REPORT, so a failed or empty reply still returns true.
    	return result;
    }
	
	public boolean setFeatureReport(byte reportId, byte[] report)
	{
		Log.i(logTag, "USBService setFeatureReport ReportId=0x" + String.format("%02X", reportId));
		Log.i(logTag, "USBService setFeatureReport Report=" + PPSCRACommon.getHexString(report));

		boolean result = false;
		
		if (usbConnection != null)
		{
			// wValue puts the report type in the high byte (3 is a feature report in the HID spec)
			// and the id in the low byte; id 0x05 gives 0x0305.
			int reportTypeAndId = 0;
			reportTypeAndId = reportTypeAndId | ((int) reportId & 0xFF);
			reportTypeAndId = reportTypeAndId | 0x300;
			Log.i(logTag, "USBService setFeatureReport ReportTypeAndId=0x" + String.format("%04X", reportTypeAndId));
			
			// Class request 0x09 is the HID SET_REPORT, sent to interface 0.
			int reportWLen = usbConnection.controlTransfer
			(
				UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE,
				0x09,
				reportTypeAndId,
				0,
				report,
				report.length,
				commandTimeout
			);
	    	Log.i(logTag, "USBService setFeatureReport Written=" + reportWLen);
	    	
	    	broadcastDebug("Command Sent: " + PPSCRACommon.getHexString(report));
	    	
	    	// Returns true only when a connection exists and the transfer did not fail.
	    	result = reportWLen >= 0;
		}
		
		return result;
	}
	
	public int getFeatureReport(byte reportId, byte[] response, int timeout)
	{
		Log.i(logTag, "USBService getFeatureReport ReportId=0x" + String.format("%02X", reportId));

    	int result = 0;

		if (usbConnection != null)
		{
			int reportTypeAndId = 0;
			reportTypeAndId = reportTypeAndId | ((int) reportId & 0xFF);
			reportTypeAndId = reportTypeAndId | 0x300;
			Log.i(logTag, "USBService getFeatureReport ReportTypeAndId=0x" + String.format("%04X", reportTypeAndId));
			
			// Class request 0x01 is the HID GET_REPORT; the result is the number of bytes read, a
			// negative value on failure, or 0 when there is no connection.
			result = usbConnection.controlTransfer
			(
				UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE,
				0x01,
				reportTypeAndId,
				0,
				response,
				response.length,
				timeout
			);
			
			Log.i(logTag, "USBService getFeatureReport Length=" + result);
			if (result > 0)
			{
				byte[] subResponse = new byte[result];
				subResponse = Arrays.copyOfRange(response, 0, result); 
				Log.i(logTag, "USBService response=" + PPSCRACommon.getHexString(subResponse));
			}
		}
		
		return result;
	}

	/**
	 * The high byte 0x01 selects the device descriptor type, and the low byte is the index.
	 */
	public int getDeviceDescriptor(byte descriptorId, byte[] descriptor, int timeout)
	{
		int descriptorTypeAndId = 0;
		descriptorTypeAndId = descriptorTypeAndId | ((int) descriptorId & 0xFF);
		descriptorTypeAndId = descriptorTypeAndId | 0x100;
		
		return getDescriptor(descriptorTypeAndId, descriptor, timeout);
	}

	/**
	 * The high byte 0x03 selects a string descriptor, and the low byte is the string index.
	 */
	public int getStringDescriptor(byte descriptorId, byte[] descriptor, int timeout)
	{
		int descriptorTypeAndId = 0;
		descriptorTypeAndId = descriptorTypeAndId | ((int) descriptorId & 0xFF);
		descriptorTypeAndId = descriptorTypeAndId | 0x300;
		
		return getDescriptor(descriptorTypeAndId, descriptor, timeout);
	}

	/**
	 * The high byte 0x21 selects the HID class descriptor.
	 */
	public int getHIDDescriptor(byte descriptorId, byte[] descriptor, int timeout)
	{
		int descriptorTypeAndId = 0;
		descriptorTypeAndId = descriptorTypeAndId | ((int) descriptorId & 0xFF);
		descriptorTypeAndId = descriptorTypeAndId | 0x2100;
		
		return getDescriptor(descriptorTypeAndId, descriptor, timeout);
	}

	/**
	 * The high byte 0x22 selects the HID report descriptor.
	 */
	public int getReportDescriptor(byte descriptorId, byte[] descriptor, int timeout)
	{
		int descriptorTypeAndId = 0;
		descriptorTypeAndId = descriptorTypeAndId | ((int) descriptorId & 0xFF);
		descriptorTypeAndId = descriptorTypeAndId | 0x2200;
		
		return getDescriptor(descriptorTypeAndId, descriptor, timeout);
	}

	/**
	 * Sends the standard GET_DESCRIPTOR request (0x06) with an interface recipient and wIndex 0,
	 * which the HID and report descriptor types need. Returns the number of bytes read, a negative
	 * value on failure, or 0 when not connected.
	 */
	public int getDescriptor(int descriptorTypeAndId, byte[] descriptor, int timeout)
	{
		Log.i(logTag, "USBService getDescriptor DescriptorTypeAndId=0x" + String.format("%04X", descriptorTypeAndId));

    	int result = 0;

		if (usbConnection != null)
		{
			result = usbConnection.controlTransfer
			(
				UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD | USB_RECIP_INTERFACE,
				0x06,
				descriptorTypeAndId,
				0,
				descriptor,
				descriptor.length,
				timeout
			);
			
			Log.i(logTag, "USBService getDescriptor Length=" + result);
			if (result > 0)
			{
				byte[] subDescriptor = new byte[result];
				subDescriptor = Arrays.copyOfRange(descriptor, 0, result); 
				Log.i(logTag, "USBService descriptor=" + PPSCRACommon.getHexString(subDescriptor));
			}
		}
		
		return result;
	}

	/**
	 * The getters below return values set by readDescriptors(); each stays null if its descriptor
	 * was not read.
	 */
	@Override
	public String getProductID() 
	{
		return productId;
	}

	@Override
	public byte[] getDeviceSerialNumber() 
	{
		return serialNumber;
	}

	@Override
	public String getProductName() 
	{
		return productName;
	}

	public String getFirmwareVersion() 
	{
		return firmwareVersion;
	}

	/**
	 * Reads the endpoint in packetSize chunks, appends them to reportBytes and cuts out one
	 * complete report at a time, sized by its id in reportSizes. For example, id 0x25 expects 1 +
	 * 3 = 4 bytes; if 6 bytes are buffered, 4 are broadcast and the other 2 move to the front for
	 * the next report.
	 */
	public void run()
	{
    	int reportLength = 0;
    	int readLength = 0;
    	byte[] buffer = new byte[129];
    	byte[] reportBytes = new byte[129];
    	
		while (!stopRequested)
		{
            // While not connected, the thread idles in one-second sleeps rather than exiting,
            // until stopRequested is set.
            if (usbConnection != null && connected) 
            {
            	// Returns the number of bytes read, or a negative value on timeout or error.
            	readLength = usbConnection.bulkTransfer(usbEndpoint, buffer, packetSize, readTimeout);
            	if (readLength >= 0)
            	{
					try
                    {
						System.arraycopy(buffer, 0, reportBytes, reportLength, readLength);
						reportLength += readLength;
						
						// An id missing from the table takes everything buffered as its report.
						int expectedLength = reportLength;
						byte reportId = reportBytes[0];
						if (reportSizes.containsKey((int) reportId))
						{
							expectedLength = 1 + reportSizes.get((int) reportId);
						}
						
						// Only one report is cut per read, and leftover bytes wait for the next
						// pass even if they already form a whole report.
						if (reportLength >= expectedLength)
						{
	    					Log.i(logTag, "USBService Read ReportId" + reportId + ", Length=" + expectedLength);
	    					
							byte[] subBuffer = Arrays.copyOfRange(reportBytes, 0, expectedLength); 
	    					processReceivedData(subBuffer);
							if (reportLength > expectedLength)
							{
								byte[] tempBytes = 	Arrays.copyOfRange(reportBytes, expectedLength, reportLength);
								reportLength -= expectedLength;
								System.arraycopy(tempBytes, 0, reportBytes, 0, reportLength);
							}
							else
							{
								reportLength = 0;
							}
						}
                    }
                    catch (Exception ex)
                    {
    					// Copy errors are logged, and the loop goes on with the buffer as it
    					// stands.
    					Log.e(logTag, "USBService InputReport Thread Run Exception Caught");
                    }
            	}
            	else
            	{
					// A timeout or error flushes any partial report as it is, so a report shorter
					// than its table size still reaches listeners.
					if (reportLength > 0)
					{
    					byte[] shortBuffer = Arrays.copyOfRange(reportBytes, 0, reportLength); 
        				processReceivedData(shortBuffer);
						reportLength = 0;
					}
            	}
            	
				try
				{
					// Delay between reads; an interrupt from disconnect() ends it early.
					Thread.sleep(pollInterval);
				}
				catch (InterruptedException interruptedException){}
            }
            else
            {
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException interruptedException){}
            }
		}
    }

}
