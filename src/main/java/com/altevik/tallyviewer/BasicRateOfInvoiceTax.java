/*
 * Wraps a BASICRATEOFINVOICETAX.LIST element and keeps only the text of its inner
 * BASICRATEOFINVOICETAX child, which stays null when that child is absent; strict = false ignores
 * the other children.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "BASICRATEOFINVOICETAX.LIST", strict = false)
class BasicRateOfInvoiceTax {
    @Element(name = "BASICRATEOFINVOICETAX", required = false)
    public String basicRateOfInvoiceTax;

    public String getBasicRateOfInvoiceTax() {
        return basicRateOfInvoiceTax;
    }

    public void setBasicRateOfInvoiceTax(String basicRateOfInvoiceTax) {
        this.basicRateOfInvoiceTax = basicRateOfInvoiceTax;
    }
}
