/*
 * Mutable product record: id, image id, name, taxable flag and BigDecimal price, all set by the
 * constructor and replaceable one by one through unvalidated setters.
 */
package com.syvivia.mobile.android.pos;

import java.math.BigDecimal;

public class Product {
    private long mId;
    private long mImageId;
    private String mName;
    private boolean mTaxable;
    /**
     * BigDecimal keeps decimal prices exact; the stored reference is whatever the caller passed.
     */
    private BigDecimal mPrice;

    public Product(long pId, long pImageId, String pName, boolean pTaxable, BigDecimal pPrice) {
        mId = pId;
        mImageId = pImageId;
        mName = pName;
        mTaxable = pTaxable;
        mPrice = pPrice;
    }

    public long getId() {
        return mId;
    }

    public long getImageId() {
        return mImageId;
    }

    public boolean isTaxable() {
        return mTaxable;
    }

    public String getName() {
        return mName;
    }

    public BigDecimal getPrice() {
        return mPrice;
    }


    //setters
    public void setId(int pId) { mId = pId; }

    /**
     * An int argument selects the int overload, which widens into the same long field.
     */
    public void setId(long pId) { mId = pId; }

    public void setImageId(long pImageId) { mImageId = pImageId; }

    public void setName(String pName) { mName = pName; }

    public void setTaxable(boolean pTaxable) { mTaxable = pTaxable; }

    public void setPrice(BigDecimal pPrice) { mPrice = pPrice; }
}
