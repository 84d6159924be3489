/*
 * Maps one ACCOUNTINGALLOCATIONS.LIST element of the exported XML to a ledger name and an amount,
 * both kept as raw text, and strict = false lets the parser skip any other child elements.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ACCOUNTINGALLOCATIONS.LIST", strict = false)
class AccountingAllocationList {
    @Element(name = "LEDGERNAME", required = false)
    public  String accountLedgerName;

    @Element(name = "AMOUNT", required = false)
    public  String amount;

    public String getAccountLedgerName() {
        return accountLedgerName;
    }

    public void setAccountLedgerName(String accountLedgerName) {
        this.accountLedgerName = accountLedgerName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
