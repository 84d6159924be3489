package com.altevik.tallyviewer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Represents a PROFITOBJECT from the xml
 */
@Root(name="PROFITOBJECT", strict = false)
class ProfitObject {

    @Attribute(name = "NAME", required = false)
    private String name;

    @Element(name = "TBALCLOSING", required = false)
    private String tBalClosing;

    @Element(name="NAME", required=false)
    private String names;

    /**
     * Returns the NAME attribute of the PROFITOBJECT
     * @return the NAME attribute of the PROFITOBJECT
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String gettBalClosing() {
        return tBalClosing != null?tBalClosing:"0";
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
