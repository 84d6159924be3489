/*
 * Maps a MAILINGNAME.LIST element to one optional MAILINGNAME text value; unknown children are
 * ignored and a missing value stays null.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "MAILINGNAME.LIST", strict = false)
class MailingNameList {

    @Element(name = "MAILINGNAME", required = false)
    private String mailingName;

    public String getMailingName() {
        return mailingName;
    }

    public void setMailingName(String mailingName) {
        this.mailingName = mailingName;
    }
}
