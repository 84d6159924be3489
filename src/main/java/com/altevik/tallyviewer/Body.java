/*
 * Maps the BODY element of a reply for Simple XML; getData returns its DATA child, or null.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "BODY", strict = false)
class Body {

    @Element(name = "DATA", required = false)
    private Data data;

    public Data getData() {
        return data;
    }
}
