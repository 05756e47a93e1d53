package com.syvivia.mobile.android.pos;

/**
 * This is the PrinterSettings class
 */
public class PrinterSettings
{
    /**
     * The no-argument constructor yields these defaults: type DEFAULT, with an empty port name and
     * address.
     */
    private PrinterType     mPrinterType = PrinterType.DEFAULT;
    private String          mPortName = "";
    private String          mAddress = "";

    /**
     * Class constructor.
     */
    public PrinterSettings()
    {

    }
    /**
     * Class constructor.
     * @param pPrinterType PrinterType
     * @param pPortName String
     * @param pAddress String
     */
    public PrinterSettings(PrinterType pPrinterType, String pPortName, String pAddress)
    {
        mPrinterType = pPrinterType;
        mPortName = pPortName;
        mAddress = pAddress;
    }

    /**
     * set mPrinterType Value
     * @param pPrinterType PrinterType
     */
    public void setPrinterType(PrinterType pPrinterType) {
        mPrinterType = pPrinterType;
    }
    /**
     * get mPrinterType
     * @return mPrinterType PrinterType
     */
    public PrinterType getPrinterType() {
        return mPrinterType;
    }

    /**
     * set mPortName
     * @param pPortName String
     */
    public void setmPortName(String pPortName) {
        mPortName = pPortName;
    }
    /**
     * get mPortName
     * @return mPortName String
     */
    public String getmPortName() {
        return mPortName;
    }
    /**
     * set mAddress
     * @param pAddress String
     */
    public void setAddress(String pAddress) {
        mAddress = pAddress;
    }
    /**
     * get mAddress
     * @return mAddress String
     */
    public String getAddress() {
        return mAddress;
    }


}
