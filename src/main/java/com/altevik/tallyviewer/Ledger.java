/*
 * Maps a LEDGER XML element: NAME and RESERVEDNAME come from attributes, and balances, parent,
 * contact details, address and mailing-name lists come from child elements. Every mapping is
 * optional. Getters return null for absent data, except gettBalClosing, which falls back to "0".
 */
package com.altevik.tallyviewer;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "LEDGER", strict = false)
class Ledger {

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    /**
     * Unlike gettBalClosing, this returns null when CLOSINGBALANCE is absent, so callers must
     * guard before parsing.
     */
    public String getClosingBalance() {
        return closingBalance;
    }

    public void setClosingBalance(String closingBalance) {
        this.closingBalance = closingBalance;
    }

    /**
     * Null when OPENINGBALANCE is absent; no default is applied.
     */
    public String getOpeningBalance() {
        return openingBalance;
    }

    public void setOpeningBalance(String openingBalance) {
        this.openingBalance = openingBalance;
    }


    @Element(name = "PARENT", required = false)
    private String parent;

    @Element(name = "CLOSINGBALANCE", required = false)
    private String closingBalance;

    @Element(name = "OPENINGBALANCE", required = false)
    private String openingBalance;

    /**
     * NAME and RESERVEDNAME are read as attributes of LEDGER, not as child elements.
     */
    @Attribute(name = "NAME", required = false)
    private String Name;

    @Attribute(name = "RESERVEDNAME", required = false)
    private String ReservedName;

    /**
     * Optional here, but once LANGUAGENAME.LIST is present it must contain NAME.LIST, or parsing
     * fails.
     */
    @Element(name = "LANGUAGENAME.LIST", required = false)
    private LanguageNameList languageNameList;

    /**
     * Not inline, so the strings are read from inside a single ADDRESS.LIST wrapper element; the
     * field stays null when the wrapper is missing.
     */
    @ElementList(name = "ADDRESS.LIST", required = false, type = String.class)
    private List<String> addressList;

    /**
     * Same wrapper-based list mapping as addressList, applied to MAILINGNAME.LIST.
     */
    @ElementList(name = "MAILINGNAME.LIST", required = false, type = String.class)
    private List<String> mailingNameList;

    @Element(name = "EMAIL", required = false)
    private String email;

    @Element(name = "STATENAME",required = false)
    private String stateName;

    @Element(name = "PINCODE" ,required = false)
    private String pinCode;

    @Element(name = "LEDGERPHONE", required = false)
    private String ledgerPhone;

    @Element(name = "LEDGERCONTACT", required = false)
    private String ledgerContact;

    @Element(name = "LEDGERMOBILE", required = false)
    private String ledgerMobile;

    /**
     * Only the getter defaults this to "0"; the field itself stays null when TBALCLOSING is
     * absent.
     */
    @Element(name = "TBALCLOSING", required = false)
    private String tBalClosing;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getReservedName() {
        return ReservedName;
    }

    public void setReservedName(String reservedName) {
        ReservedName = reservedName;
    }

    public LanguageNameList getLanguageNameList() {
        return languageNameList;
    }

    public void setLanguageNameList(LanguageNameList languageNameList) {
        this.languageNameList = languageNameList;
    }

    public List<String> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<String> addressList) {
        this.addressList = addressList;
    }

    public List<String> getMailingNameList() {
        return mailingNameList;
    }

    public void setMailingNameList(List<String> mailingNameList) {
        this.mailingNameList = mailingNameList;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getLedgerPhone() {
        return ledgerPhone;
    }

    public void setLedgerPhone(String ledgerPhone) {
        this.ledgerPhone = ledgerPhone;
    }

    public String getLedgerContact() {
        return ledgerContact;
    }

    public void setLedgerContact(String ledgerContact) {
        this.ledgerContact = ledgerContact;
    }

    public String getLedgerMobile() {
        return ledgerMobile;
    }

    public void setLedgerMobile(String ledgerMobile) {
        this.ledgerMobile = ledgerMobile;
    }

    /**
     * Returns "0" for a missing TBALCLOSING, so a ledger without one reads as a zero trial-balance
     * closing.
     */
    public String gettBalClosing() {
        return tBalClosing != null ? tBalClosing : "0";
    }

    public void settBalClosing(String tBalClosing) {
        this.tBalClosing = tBalClosing;
    }
}
