/*
 * Maps a UNIT XML element, reading NAME both as an attribute and as a child element; elements
 * without either, or with unknown parts, are still accepted.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "UNIT", strict = false)
class StockUnit {

    /**
     * getName reads the NAME attribute, while getUnitName reads the NAME child element.
     */
    @Attribute(name = "NAME",required = false)
    private String stockUnitName;

    @Element(name = "NAME", required = false)
    private String unitName;
    public String getName() {
        return stockUnitName;
    }

    public void setName(String stockUnitName) {
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
    }




}
