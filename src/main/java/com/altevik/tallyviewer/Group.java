/*
 * Maps a GROUP XML element with a NAME attribute and two balance elements. Both balance getters
 * return "0" when their element was absent from the XML.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "GROUP", strict = false)
class Group {

    @Attribute(name = "NAME", required = false)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Element(name = "CLOSINGBALANCE", required = false)
    private String closingBalance;

    /**
     * A missing CLOSINGBALANCE yields "0" instead of null; an element present but empty is
     * returned unchanged.
     */
    public String getClosingBalance() {
        return closingBalance != null ? closingBalance : "0";
    }

    public void setClosingBalance(String closingBalance) {
        this.closingBalance = closingBalance;
    }

    /**
     * Parsed independently of CLOSINGBALANCE, so a group may have either balance, both or neither.
     */
    @Element(name = "TBALCLOSING",required = false)
    private String tBalClosing;


    public String gettBalClosing() {
        return tBalClosing != null ? tBalClosing : "0";
    }

    public void settBalClosing(String tBalClosing) {
        this.tBalClosing = tBalClosing;
    }
}
