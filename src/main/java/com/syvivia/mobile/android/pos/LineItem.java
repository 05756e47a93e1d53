/*
 * Holds one cart line. At construction it takes a snapshot of a product's id, image id, name,
 * taxability and price, plus a quantity; price and quantity can be changed afterwards.
 */
package com.syvivia.mobile.android.pos;

import java.math.BigDecimal;

public class LineItem
{
    private long mId;
    private long mImageId;
    private String mName;
    private boolean mTaxable;
    private BigDecimal mUnitPrice;
    private long mQuantity;

    public LineItem(Product product, long quantity)
    {
        this.mId = product.getId();
        this.mImageId = product.getImageId();
        this.mName = product.getName();
        this.mTaxable = product.isTaxable();
        this.mUnitPrice = product.getPrice();
        this.mQuantity = quantity;
    }

    public void setUnitPrice(BigDecimal unitPrice)
    {
        mUnitPrice = unitPrice;
    }

    public void setQuantity(long quantity)
    {
        this.mQuantity = quantity;
    }

    public long getId()
    {
        return mId;
    }
    public long getImageId() {return mImageId;}
    public boolean isTaxable(){return mTaxable;}
    public String getName()
    {
        return mName;
    }
    public BigDecimal getUnitPrice()
    {
        return mUnitPrice;
    }
    public long getQuantity()
    {
        return mQuantity;
    }

    /**
     * Multiplies quantity by unit price, keeping the unit price's scale because new
     * BigDecimal(long) has scale 0: 3 items at 2.50 give 7.50. A null unit price throws
     * NullPointerException.
     */
    public BigDecimal getTotal()
    {
        return new BigDecimal(mQuantity).multiply(mUnitPrice);
    }
}
