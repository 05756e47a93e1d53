/*
 * Carries the settings used to open a reader: connection type, address, a configuration string and
 * which card interfaces to read. The eight-argument constructor delegates to the three-argument
 * one, then fills in config, swipe and contactless. The shorter constructors leave those three at
 * their initial values, which keeps swipe on and contactless off. Only connection type, address
 * and chip have setters.
 */
package com.syvivia.mobile.android.common;

import com.syvivia.mobile.android.mtlib.MTConnectionType;

public class SCRADeviceSettings {
    private MTConnectionType mConnectionType;
    private String mAddress;
    private boolean mEnableChip;
    /**
     * These initial values are set before any constructor body runs, so the default and
     * three-argument constructors keep them. Only the eight-argument constructor replaces them.
     */
    private String mConfig = "";
    private boolean mEnableMSR = true;
    private boolean mEnableContactless;

    public SCRADeviceSettings()
    {
        // With no arguments, the reader is reached over Audio with no address and with chip
        // reading off.
        this.mConnectionType = MTConnectionType.Audio;
        this.mAddress = "";
        this.mEnableChip = false;
    }

    public SCRADeviceSettings (MTConnectionType connectionType,
                               String address,
                               boolean enableChip)
    {
        this.mConnectionType = connectionType;
        this.mAddress = address;
        this.mEnableChip = enableChip;
    }

    /**
     * The reader is opened with config (the audio reader's configuration) and reads the card
     * interfaces enabled here: swipe, chip, contactless. EMVT (the tDynamo command set) and
     * PIN entry are given by the callers but read by no reader this app drives.
     */
    public SCRADeviceSettings (MTConnectionType connectionType,
                               String address,
                               String config,
                               boolean enableMSR,
                               boolean enableChip,
                               boolean enableContactless,
                               boolean enableEMVT,
                               boolean enablePINEntry)
    {
        // Calling the three-argument constructor first means its assignments cannot overwrite the
        // values set below. The enableEMVT and enablePINEntry arguments are not stored anywhere.
        this(connectionType, address, enableChip);
        this.mConfig = config;
        this.mEnableMSR = enableMSR;
        this.mEnableContactless = enableContactless;
    }

    public String getConfig()
    {
        return this.mConfig;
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
