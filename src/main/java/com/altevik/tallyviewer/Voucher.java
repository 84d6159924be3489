/*
 * Maps one VOUCHER XML element to fields through Simple XML annotations, so a Persister can read
 * vouchers from a server reply. Non-strict mode skips child elements that have no matching field,
 * and every mapping is optional, so absent parts stay null. Repeated entry blocks are inline
 * lists, meaning their elements sit directly inside VOUCHER with no wrapping element. The
 * accessors are plain except getAmount, which turns the stored signed figure into a dr or cr
 * label.
 */
package com.altevik.tallyviewer;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "VOUCHER", strict = false)
class Voucher {


    /**
     * Read from the VCHTYPE attribute on the VOUCHER tag itself, not from a child element.
     */
    @Attribute(name = "VCHTYPE", required = false)
    private String voucherType;

    @Element(name = "VOUCHERNUMBER", required = false)
    private String voucherNumber;

    @Element(name = "DATE", required = false)
    private String date;

    @Element(name = "VOUCHERTYPENAME", required = false)
    private String voucherTypeName;

    @Element(name = "VOUCHERTYPEORIGNAME", required = false)
    private String voucherTypeOrigName;

    @Element(name = "PARTYLEDGERNAME", required = false)
    private String partyLedgerName;

    @Element(name = "MASTERID", required = false)
    private String masterId;

    @Element(name = "NARRATION", required = false)
    private String narration;

    @Element(name = "BASICBASEPARTYNAME", required = false)
    private String basicBasePartyName;

    @Element(name = "PARTYNAME", required = false)
    private String partyName;

    @Element(name = "GODOWNNAME", required = false)
    private String godownName;

    @Element(name = "LEDGERNAME", required = false)
    private String ledgerName;

    /**
     * Filled from the TAXUNITNAME element, whatever the field name suggests.
     */
    @Element(name = "TAXUNITNAME", required = false)
    private String godownNameTaxUnitName;

    @Element(name = "AMOUNT", required = false)
    private String amount;

    /**
     * Each ALLINVENTORYENTRIES.LIST element directly under VOUCHER becomes one item; when none are
     * present the field is left unset and stays null rather than empty.
     */
    @ElementList(inline = true, name = "ALLINVENTORYENTRIES.LIST", required = false)
    private List<AllInventoryEntriesList> allInventoryEntriesList;

    /**
     * Same inline handling for ALLLEDGERENTRIES.LIST and, below, LEDGERENTRIES.LIST; the two tag
     * names feed separate lists.
     */
    @ElementList(inline = true, name = "ALLLEDGERENTRIES.LIST", required = false)
    private List<AllLedgerEntries> allLedgerEntries;

    @ElementList(inline = true, name = "LEDGERENTRIES.LIST", required = false)
    private List<LedgerEntries> ledgerEntries;


    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getVoucherNumber() {
        return voucherNumber;
    }

    public void setVoucherNumber(String voucherNumber) {
        this.voucherNumber = voucherNumber;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getVoucherTypeName() {
        return voucherTypeName;
    }

    public void setVoucherTypeName(String voucherTypeName) {
        this.voucherTypeName = voucherTypeName;
    }

    public String getVoucherTypeOrigName() {
        return voucherTypeOrigName;
    }

    public void setVoucherTypeOrigName(String voucherTypeOrigName) {
        this.voucherTypeOrigName = voucherTypeOrigName;
    }

    public String getPartyLedgerName() {
        return partyLedgerName;
    }

    public void setPartyLedgerName(String partyLedgerName) {
        this.partyLedgerName = partyLedgerName;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getNarration() {
        return narration;
    }

    public void setNarration(String narration) {
        this.narration = narration;
    }

    public String getGodownName() {
        return godownName;
    }

    public void setGodownName(String godownName) {
        this.godownName = godownName;
    }

    public String getLedgerName() {
        return ledgerName;
    }

    public void setLedgerName(String ledgerName) {
        this.ledgerName = ledgerName;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getBasicBasePartyName() {
        return basicBasePartyName;
    }

    public void setBasicBasePartyName(String basicBasePartyName) {
        this.basicBasePartyName = basicBasePartyName;
    }

    public List<AllInventoryEntriesList> getAllInventoryEntriesList() {
        return allInventoryEntriesList;
    }

    public void setAllInventoryEntriesList(List<AllInventoryEntriesList> allInventoryEntriesList) {
        this.allInventoryEntriesList = allInventoryEntriesList;
    }

    public List<AllLedgerEntries> getAllLedgerEntries() {
        return allLedgerEntries;
    }

    public void setAllLedgerEntries(List<AllLedgerEntries> allLedgerEntries) {
        this.allLedgerEntries = allLedgerEntries;
    }

    public List<LedgerEntries> getLedgerEntries() {
        return ledgerEntries;
    }

    public void setLedgerEntries(List<LedgerEntries> ledgerEntries) {
        this.ledgerEntries = ledgerEntries;
    }

    public String getGodownNameTaxUnitName() {
        return godownNameTaxUnitName;
    }

    public void setGodownNameTaxUnitName(String godownNameTaxUnitName) {
        this.godownNameTaxUnitName = godownNameTaxUnitName;
    }

    /**
     * Returns a display string, not the raw value: a leading minus is dropped and " dr" appended,
     * otherwise " cr" is appended. For example, "-250.00" gives "250.00 dr" and "250.00" gives
     * "250.00 cr". The amount must have been set, since a null value throws here.
     */
    public String getAmount() {
        if (amount.startsWith("-")) {
            return amount.substring(1) + " dr";
        }
        return amount + " cr";

    }

    /**
     * Stores the raw signed text; reading it back through getAmount yields the labelled form, so
     * the setter and getter are not symmetric.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }
}
