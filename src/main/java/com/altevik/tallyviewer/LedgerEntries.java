/*
 * Maps one LEDGERENTRIES.LIST element of a server XML reply onto plain fields through Simple XML
 * annotations. Because strict is false, child elements not declared here are skipped instead of
 * failing the read. Every mapping is optional, so an absent element leaves its field null and
 * callers must expect that.
 */
package com.altevik.tallyviewer;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "LEDGERENTRIES.LIST", strict = false)
class LedgerEntries {

    @Element(name = "ISPARTYLEDGER", required = false)
    private String isPartyLedger;
    /**
     * Kept as the raw text from the reply; nothing here parses it as a number or checks its sign.
     */
    @Element(name = "AMOUNT", required = false)
    private String amount;
    @Element(name = "LEDGERNAME", required = false)
    private String ledgerName;
    /**
     * Inline means the items appear as repeated children directly under this element with no
     * wrapping element; when none are present the list stays null rather than empty.
     */
    @ElementList(name = "BASICRATEOFINVOICETAX.LIST  TYPE=\"Number\"",inline = true,required = false)
    private List<BasicRateOfInvoiceTax> rateOfInvoiceTaxes;

    /**
     *
     * @return
     * The ledgerName
     */
    public String getLedgerName() {
        return ledgerName;
    }

    /**
     *
     * @param ledgerName
     * The ledgerName
     */
    public void setLedgerName(String ledgerName) {
        this.ledgerName = ledgerName;
    }

    /**
     *
     * @return
     * The amount
     */
    public String getAmount() {
        return amount;
    }

    /**
     *
     * @param amount
     * The AMOUNT
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     *
     * @return
     * The isPartyLedger
     */
    public String getIsPartyLedger() {
        return isPartyLedger;
    }

    /**
     *
     * @param isPartyLedger
     * The ISPARTYLEDGER
     */
    public void setIsPartyLedger(String isPartyLedger) {
        this.isPartyLedger = isPartyLedger;
    }

    /**
     *
     * @return
     * The rateOfInvoiceTax
     */
    public List<BasicRateOfInvoiceTax> getRateOfInvoiceTax() {
        return rateOfInvoiceTaxes;
    }

    /**
     *
     * @param rateOfInvoiceTaxes
     * The rateOfInvoiceTaxes
     */
    public void setRateOfInvoiceTax(List<BasicRateOfInvoiceTax> rateOfInvoiceTaxes) {
        this.rateOfInvoiceTaxes = rateOfInvoiceTaxes;
    }

}
