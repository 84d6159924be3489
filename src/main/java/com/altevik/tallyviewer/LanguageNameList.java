/*
 * Wraps the NAME.LIST child of a LANGUAGENAME.LIST element so that a ledger can reach its list of
 * names.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LANGUAGENAME.LIST", strict = false)
class LanguageNameList {

    /**
     * With no required flag, Simple XML treats NAME.LIST as mandatory, so a LANGUAGENAME.LIST
     * without it fails deserialization.
     */
    @Element(name = "NAME.LIST")
    private NameList nameList;

    public NameList getNameList() {
        return nameList;
    }

    public void setNameList(NameList nameList) {
        this.nameList = nameList;
    }
}
