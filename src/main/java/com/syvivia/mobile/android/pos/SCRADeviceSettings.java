package com.syvivia.mobile.android.pos;

import com.syvivia.mobile.android.mtlib.MTConnectionType;

/**
 * This has the same fields as PPSCRADeviceSettings but is a separate type, so a change to one is
 * not reflected in the other.
 */
public class SCRADeviceSettings {
    private MTConnectionType mConnectionType;
    private String mAddress;
    private boolean mEnableChip;

    public SCRADeviceSettings()
    {
        // Defaults to Audio with no address and chip reading off.
        this.mConnectionType = MTConnectionType.Audio;
        this.mAddress = "";
        this.mEnableChip = false;
    }

    public SCRADeviceSettings (MTConnectionType connectionType,
                               String address,
                               boolean enableChip)
    {
        // Arguments are stored unchecked, so a null passes straight through to the getters.
        this.mConnectionType = connectionType;
        this.mAddress = address;
        this.mEnableChip = enableChip;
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
