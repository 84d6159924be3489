/*
 * Maps a STOCKITEM XML element through Simple XML annotations. It holds the NAME attribute and
 * optional text children for category, closing balance, last sale price, base units and parent. It
 * also holds a nested LANGUAGENAME.LIST and any number of VATDETAILS.LIST entries. Non-strict mode
 * skips unknown children, and every mapping is optional, so an absent part leaves its field null.
 */
package com.altevik.tallyviewer;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "STOCKITEM", strict = false)
class StockItem {

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Element(name = "CATEGORY", required = false)
    private String category;


    /**
     * Kept as raw text; no number parsing happens here.
     */
    @Element(name = "CLOSINGBALANCE", required = false)
    private String closingBalance;


    public String getClosingBalance() {
        return closingBalance;
    }

    public void setClosingBalance(String closingBalance) {
        this.closingBalance = closingBalance;
    }


    public List<VatDetails> getVatlist() {
        return vatlist;
    }

    public void setVatlist(List<VatDetails> vatlist) {
        this.vatlist = vatlist;
    }

    /**
     * With inline set, the VATDETAILS.LIST elements sit directly under STOCKITEM with no wrapping
     * element, and each becomes one VatDetails in document order. When none are present the field
     * stays null rather than becoming an empty list.
     */
    @ElementList(inline = true, name = "VATDETAILS.LIST", required = false)
    private List<VatDetails> vatlist;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Read from an attribute on STOCKITEM itself, not from a child element like the other fields.
     */
    @Attribute(name = "NAME", required = false)
    private String name;

    public String getLastsaleprice() {
        return lastsaleprice;
    }

    public void setLastsaleprice(String lastsaleprice) {
        this.lastsaleprice = lastsaleprice;
    }

    @Element(name = "LASTSALEPRICE", required = false)
    private String lastsaleprice;

    public String getBaseunits() {
        return baseunits;
    }

    public void setBaseunits(String baseunits) {
        this.baseunits = baseunits;
    }

    @Element(name = "BASEUNITS", required = false)
    private String baseunits;

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    @Element(name = "PARENT", required = false)
    private String parent;

    public LanguageNameList getLanguageNameList() {
        return languageNameList;
    }

    public void setLanguageNameList(LanguageNameList languageNameList) {
        this.languageNameList = languageNameList;
    }

    /**
     * A single nested element mapped to its own type, unlike the inline VAT list above.
     */
    @Element(name = "LANGUAGENAME.LIST", required = false)
    private LanguageNameList languageNameList;

}
