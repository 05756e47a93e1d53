/*
 * Holds the line items, tax rate and tip for one sale and computes its totals in BigDecimal. Tax
 * and tip are rounded to two places with SALE_ROUND_MODE, while the line-item sum is returned
 * unrounded; getTotal adds all three.
 */
package com.syvivia.mobile.android.pos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ListIterator;

public class Sale {
    /**
     * Public and mutable; changing it alters rounding for every Sale.
     */
    public static int SALE_ROUND_MODE = BigDecimal.ROUND_HALF_UP;
    private ArrayList<LineItem> mLineItems;
    private BigDecimal mTaxRate;
    private BigDecimal mTipAmount;

    public Sale() {
        mLineItems = new ArrayList<>();
        mTaxRate = BigDecimal.ZERO;
        mTipAmount = BigDecimal.ZERO;
    }

    /**
     * The new sale shares the same list object, so adding or removing items on either sale shows
     * in both.
     */
    public Sale(Sale sale) {
        mLineItems = sale.getLineItems();
        mTaxRate = sale.mTaxRate;
        mTipAmount = sale.mTipAmount;
    }

    public void addLineItem(LineItem lineItem) {
        mLineItems.add(lineItem);
    }

    public void removeLineItem(LineItem lineItem){
        mLineItems.remove(lineItem);
    }

    public void removeLineItemAtPosition (int position){
        // An index outside the list makes ArrayList throw IndexOutOfBoundsException.
        mLineItems.remove(position);
    }

    public ArrayList<LineItem> getLineItems() {
        return mLineItems;
    }

    public void clearLineItems() {
        mLineItems.clear();
    }

    public BigDecimal getTaxRate() {
        return mTaxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        mTaxRate = taxRate;
    }

    public void setTipAmount(BigDecimal tipAmount) {
        mTipAmount = tipAmount;
    }

    /**
     * Quantities are summed into an int and only widened to long on return.
     */
    public long getItemCount() {
        int count = 0;
        if (mLineItems != null) {
            ListIterator<LineItem> iterator = mLineItems.listIterator();
            while (iterator.hasNext()) {
                LineItem lineItem = iterator.next();
                if (lineItem != null) {
                    count += lineItem.getQuantity();
                }
            }
        }
        return count;
    }

    public BigDecimal getLineItemsTotal() {
        BigDecimal total = BigDecimal.ZERO;
        if (mLineItems != null) {
            ListIterator<LineItem> iterator = mLineItems.listIterator();
            while ( iterator.hasNext() ) {
                LineItem lineItem = iterator.next();
                if (lineItem != null) {
                    total = total.add(lineItem.getTotal());
                }
            }
        }
        return total;
    }

    public static BigDecimal getRoundedAmount(BigDecimal amount) {
        int scale = 2;
        return amount.setScale(scale, SALE_ROUND_MODE);
    }

    /**
     * Unlike getRoundedAmount, the caller chooses the number of decimal places.
     */
    public static BigDecimal getTipRoundedAmount(BigDecimal amount, int scale) {
        return amount.setScale(scale, SALE_ROUND_MODE);
    }

    /**
     * Tax is summed per taxable item and rounded once, e.g. rate 0.08 on 2.49 and 1.99 gives
     * 0.1992 + 0.1592 = 0.3584, which rounds to 0.36.
     */
    public BigDecimal getTaxAmount() {
        BigDecimal total = BigDecimal.ZERO;
        if (mLineItems != null) {
            ListIterator<LineItem> iterator = mLineItems.listIterator();
            while ( iterator.hasNext() ) {
                LineItem lineItem = iterator.next();
                if(lineItem != null) {
                    if (lineItem.isTaxable()) {
                        total = total.add(lineItem.getTotal().multiply(mTaxRate));
                    }
                }
            }
        }
        return getRoundedAmount(total);
    }

    public BigDecimal getTipAmount() {
        return getRoundedAmount(mTipAmount);
    }

    /**
     * E.g. items 4.48, tax 0.36 and tip 1.00 give 5.84.
     */
    public BigDecimal getTotal() {
        BigDecimal total = BigDecimal.ZERO;
        total = getLineItemsTotal().add(getTaxAmount()).add(getTipAmount());
        return total;
    }

    /**
     * The percentage is a whole number, e.g. 15 on a 20.00 total gives 300.00, divided by ten
     * twice to 3.00.
     */
    public BigDecimal getTipOnAmount(BigDecimal tipPercentage) {
        BigDecimal total = BigDecimal.ZERO;
        total = getLineItemsTotal().multiply(tipPercentage).divide(BigDecimal.TEN).divide(BigDecimal.TEN);
        return getRoundedAmount(total);
    }
}
