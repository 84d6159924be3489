/*
 * Maps a GROSSPROFITBF XML element that can carry NAME both as an attribute and as a child
 * element. The two are kept in separate fields, name and names. The closing balance getter
 * substitutes "0" when the element is absent.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "GROSSPROFITBF", strict = false)
class GrossProfitBf {

    /**
     * Holds the NAME attribute, while the NAME child element goes to names, so both can be present
     * at once.
     */
    @Attribute(name = "NAME", required = false)
    private String name;

    @Element(name = "NAME", required = false)
    private String names;

    @Element(name = "TBALCLOSING", required = false)
    private String tBalClosing;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns "0" rather than null when TBALCLOSING was missing, so callers can parse it without a
     * null check.
     */
    public String gettBalClosing() {
        return tBalClosing != null ? tBalClosing : "0";
    }

    public void settBalClosing(String tBalClosing) {
        this.tBalClosing = tBalClosing;
    }

    public String getNames() {
        return names;
    }

    public void setNames(String names) {
        this.names = names;
    }
}
