/*
 * Simple XML mapping for one VOUCHERTYPE element: its NAME attribute plus the NUMBERINGMETHOD and
 * LASTNUMBER children, all optional, with any other children ignored because strict is off.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "VOUCHERTYPE", strict = false)
class VoucherType {

    /**
     * Comes from the NAME attribute on the tag, while the other two fields are child elements.
     */
    @Attribute(name = "NAME", required = false)
    private String voucherType;

    @Element(name = "NUMBERINGMETHOD", required = false)
    private String NumberingMethod;

    @Element(name = "LASTNUMBER", required = false)
    private String lastNumber;

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getNumberingMethod() {
        return NumberingMethod;
    }

    public void setNumberingMethod(String numberingMethod) {
        NumberingMethod = numberingMethod;
    }

    public String getLastNumber() {
        return lastNumber;
    }

    public void setLastNumber(String lastNumber) {
        this.lastNumber = lastNumber;
    }
}
