package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "BILL", strict = false)
class Bill {
    @Attribute(name = "NAME", required = false)
    private String name;

    @Element(name = "NAME", required = false)
    private String name1;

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

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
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

    public String getClosingBalance() {
        String closneBalanceStr = "";
        if (closingBalance == null) {
            return closneBalanceStr;
        }
        if (closingBalance.startsWith("-")) {
            closneBalanceStr = closingBalance.substring(1) + " dr";
        } else {
            closneBalanceStr = closingBalance + " cr";
        }
        return closneBalanceStr;
    }

    public void setClosingBalance(String closingBalance) {
        this.closingBalance = closingBalance;
    }
}
