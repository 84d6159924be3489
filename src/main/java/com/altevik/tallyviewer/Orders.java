/*
 * Maps an ORDER XML element to plain string fields through Simple XML annotations, with a getter
 * and setter for each field. Every attribute and child element is optional, so any that is absent
 * stays null, and strict = false lets the parser skip content the class does not map. No value is
 * converted to a number or date, so callers receive the raw text as it appeared in the XML.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ORDER", strict = false)
class Orders {

    /**
     * NAME is mapped twice: this field takes the NAME attribute of the ORDER tag, while nameEle
     * takes a NAME child element, and the two are filled independently, so either may be null.
     */
    @Attribute(name = "NAME", required = false)
    private String Name;

    @Attribute(name = "RESERVEDNAME", required = false)
    private String ReservedName;

    @Element(name = "DATE", required = false)
    private String Date;

    @Element(name = "NAME", required = false)
    private String nameEle;

    @Element(name = "STOCKITEMNAME", required = false)
    private String stockItemName;

    @Element(name = "PARTYLEDGERNAME", required = false)
    private String partyLedgerName;

    /**
     * Kept as the element's raw text with no numeric parsing, so sign, separators and formatting
     * are whatever the XML carried.
     */
    @Element(name = "CLOSINGBALANCE", required = false)
    private String closingBalance;

    @Element(name = "PARENT", required = false)
    private String parent;

    /**
     * @return The Name
     */
    public String getName() {
        return Name;
    }

    /**
     * @param Name The Name
     */
    public void setName(String Name) {
        this.Name = Name;
    }

    /**
     * @return The ReservedName
     */
    public String getReservedName() {
        return ReservedName;
    }

    /**
     * @param ReservedName The ReservedName
     */
    public void setReservedName(String ReservedName) {
        this.ReservedName = ReservedName;
    }

    /**
     * @return The Date
     */
    public String getDate() {
        return Date;
    }

    /**
     * @param Date The DATE
     */
    public void setDate(String Date) {
        this.Date = Date;
    }

    /**
     * Returns the NAME child element's text, which is distinct from getName, the NAME attribute.
     */
    public String getNameEle() {
        return nameEle;
    }

    public void setNameEle(String nameEle) {
        this.nameEle = nameEle;
    }

    public String getStockItemName() {
        return stockItemName;
    }

    public void setStockItemName(String stockItemName) {
        this.stockItemName = stockItemName;
    }

    public String getPartyLedgerName() {
        return partyLedgerName;
    }

    public void setPartyLedgerName(String partyLedgerName) {
        this.partyLedgerName = partyLedgerName;
    }

    public String getClosingBalance() {
        return closingBalance;
    }

    public void setClosingBalance(String closingBalance) {
        this.closingBalance = closingBalance;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

}
