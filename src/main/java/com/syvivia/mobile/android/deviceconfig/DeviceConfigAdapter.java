/*
 * Callbacks from DeviceConfigManager for connection status, command progress and result, the
 * update token, device info and command list readiness, remote-service errors and raw device
 * traffic.
 */
package com.syvivia.mobile.android.deviceconfig;

public interface DeviceConfigAdapter 
{
	public void onDeviceStatus(DeviceConfigStatus status);
	
	public void onCommandExecuting(CommandInfo commandInfo);
	public void onCommandExecuted(CommandInfo commandInfo, boolean success);

	public void onDeviceUpdateToken(String updateToken);
	public void onDeviceInfo();
	public void onCommandList();
	public void onRemoteServiceError(String error);

	public void onDeviceDataSent(String deviceData);
	public void onDeviceDataReceived(String deviceData);
}
