/*
 * Keeps a list of sales and a default tax rate as a double; createSale copies that rate into each
 * new Sale. The static helpers append fixed products to a given sale as one-unit line items.
 */
package com.syvivia.mobile.android.pos;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SalesManager {
    private ArrayList<Sale> mSales;
    /**
     * Stored as a double and only converted to BigDecimal when a sale is created.
     */
    private double mTaxRate;

    public SalesManager() {
        mSales = new ArrayList<>();
        mTaxRate = 0.0;
    }

    public void addSale(Sale sale) {
        mSales.add(sale);
    }

    public void removeSale(Sale sale){
        mSales.remove(sale);
    }

    public ArrayList<Sale> getSales() {
        return mSales;
    }

    public void clearSales() {
        mSales.clear();
    }

    public double getTaxRate() {
        return mTaxRate;
    }

    public void setTaxRate(double taxRate) {
        mTaxRate = taxRate;
    }

    public Sale createSale() {
        Sale sale = new Sale();
        // new BigDecimal(double) keeps the exact binary value of the double, so a rate such as
        // 0.08 arrives with a long decimal expansion; getTaxAmount rounds only its final sum.
        sale.setTaxRate(new BigDecimal(mTaxRate));
        return sale;
    }

    public static void addMiscCashLineItem(Sale sale) {
        // Adds a zero-priced line item with quantity 1.
        Product product = new Product(0, 0, "Misc. Cash", true, BigDecimal.ZERO);
        sale.addLineItem(new LineItem(product, 1));
    }

    public static void addSampleProduct1(Sale sale){
        Product product = new Product(0, 0, "Soda", false,
                new BigDecimal(1.59));
        sale.addLineItem(new LineItem(product, 1));
    }

    public static void addSampleProduct2(Sale sale){
        Product product = new Product(0, 0,"Coffee", true,
                new BigDecimal(2.49));
        sale.addLineItem(new LineItem(product, 1));
    }

    public static void addSampleProduct3(Sale sale){
        Product product = new Product(0, 0, "Cookie", true,
                new BigDecimal(1.99));
        sale.addLineItem(new LineItem(product, 1));
    }
}
