package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Both balance getters return "0" rather than null when their element is absent.
 */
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
    private String closingBalanace;

    /**
     * An absent CLOSINGBALANCE element reads as "0".
     */
    public String getClosingBalanace() {
        return closingBalanace != null ? closingBalanace : "0";
    }

    public void setClosingBalanace(String closingBalanace) {
        this.closingBalanace = closingBalanace;
    }

    @Element(name = "TBALCLOSING",required = false)
    private String tBalClosing;


    /**
     * An absent TBALCLOSING element reads as "0".
     */
    public String gettBalClosing() {
        return tBalClosing != null ? tBalClosing : "0";
    }

    public void settBalClosing(String tBalClosing) {
        this.tBalClosing = tBalClosing;
    }
}
