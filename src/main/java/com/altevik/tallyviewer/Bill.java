/*
 * Holds one BILL record from the bill collection export: a name taken from both the NAME attribute
 * and a NAME child element, plus bill date, parent, credit period and closing balance as raw text.
 * BillwiseDetails reads these fields to fill one list row per bill. The only accessor that changes
 * a value is getClosingBalance, which turns the signed amount into a dr/cr label.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "BILL", strict = false)
class Bill {
    @Attribute(name = "NAME", required = false)
    private String name;

    /**
     * This child element shares its tag with the attribute above, but Simple keeps attributes and
     * elements apart, so one BILL can fill both fields.
     */
    @Element(name = "NAME", required = false)
    private String nameEle;

    @Element(name = "BILLDATE", required = false)
    private String billDate;

    @Element(name = "PARENT", required = false)
    private String parent;

    @Element(name = "BILLCREDITPERIOD", required = false)
    private String billCreditPeriod;

    @Element(name = "CLOSINGBALANCE", required = false)
    private String closingBalance;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEle() {
        return nameEle;
    }

    public void setNameEle(String nameEle) {
        this.nameEle = nameEle;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getBillCreditPeriod() {
        return billCreditPeriod;
    }

    public void setBillCreditPeriod(String billCreditPeriod) {
        this.billCreditPeriod = billCreditPeriod;
    }

    /**
     * A leading minus marks a debit, so "-1500.00" becomes "1500.00 dr" and "200" becomes "200
     * cr". A missing balance gives an empty string, not null.
     */
    public String getClosingBalance() {
        String closingBalanceStr = "";
        if (closingBalance == null) {
            return closingBalanceStr;
        }
        if (closingBalance.startsWith("-")) {
            closingBalanceStr = closingBalance.substring(1) + " dr";
        } else {
            closingBalanceStr = closingBalance + " cr";
        }
        return closingBalanceStr;
    }

    public void setClosingBalance(String closingBalance) {
        this.closingBalance = closingBalance;
    }
}
