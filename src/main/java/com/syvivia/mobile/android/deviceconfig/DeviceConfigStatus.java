/*
 * Connection states DeviceConfigManager reports through onDeviceStatus, one per reader state.
 */
package com.syvivia.mobile.android.deviceconfig;

public enum DeviceConfigStatus 
{
	DISCONNECTED,
	CONNECTED,
	ERROR,
	CONNECTING,
	DISCONNECTING
}
