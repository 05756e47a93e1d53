/*
 * Holds the choices for reaching a reader (connection type and address) and which card interfaces
 * it reads: swipe, chip and contactless. Connection type, address and chip can be changed after
 * construction through setters, but swipe and contactless are fixed once the object is built.
 */
package com.syvivia.mobile.android.common;

import com.syvivia.mobile.android.mtlib.MTConnectionType;

public class PPSCRADeviceSettings {
    private MTConnectionType mConnectionType;
    private String mAddress;
    private boolean mEnableChip;
    /**
     * This initializer runs before every constructor body, so objects built with the default or
     * three-argument constructor read swipes. Only the five-argument constructor can turn swipe
     * off.
     */
    private boolean mEnableMSR = true;
    private boolean mEnableContactless;

    public PPSCRADeviceSettings()
    {
        this.mConnectionType = MTConnectionType.BLE;
        this.mAddress = "";
        this.mEnableChip = false;
    }

    public PPSCRADeviceSettings (MTConnectionType connectionType,
                                      String address,
                                      boolean enableChip)
    {
        this.mConnectionType = connectionType;
        this.mAddress = address;
        this.mEnableChip = enableChip;
    }

    public PPSCRADeviceSettings (MTConnectionType connectionType,
                                 String address,
                                 boolean enableMSR,
                                 boolean enableChip,
                                 boolean enableContactless)
    {
        // Delegating first lets the two lines below override the swipe default of true and the
        // contactless default of false.
        this(connectionType, address, enableChip);
        this.mEnableMSR = enableMSR;
        this.mEnableContactless = enableContactless;
    }

    public boolean getEnableMSR()
    {
        return this.mEnableMSR;
    }

    public boolean getEnableContactless()
    {
        return this.mEnableContactless;
    }

    public void setConnectionType( MTConnectionType connectionType)
    {
        this.mConnectionType = connectionType;
    }
    public MTConnectionType getConnectionType()
    {
        return this.mConnectionType;
    }

    public void setAddress( String address){
        this.mAddress = address;
    }
    public String getAddress(){
        return  this.mAddress;
    }

    public void setEnableChip( boolean enableChip){
        this.mEnableChip = enableChip;
    }
    public boolean getEnableChip(){
        return  this.mEnableChip;
    }
}
