/*
 * Declares what a PPSCRA reader service offers: address setup and initialization before
 * connecting, connecting and disconnecting, device identity queries, and raw byte writes.
 */
package com.syvivia.mobile.android.ppscra;

public interface PPSCRAServiceInterface {
    // pre-connect setup
    public void setAddress( String address);
    public boolean initialize();

    // connect and disconnect
    public boolean connect();
    public void close();
    boolean disconnect();

    public String getProductID();
    public String getProductName();
    public String getFirmwareVersion( );
    public byte[] getDeviceSerialNumber(  );

    public boolean writeData(byte[] data);
}
