/*
 * Maps the DATA element of a parsed XML envelope. Because strict is false, unknown child elements
 * are ignored, and each of the three optional children stays null when it is absent. The dashboard
 * reads only the collection.
 */
package com.altevik.tallyviewer;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "DATA", strict=false)
class Data {
    @Element(name = "COLLECTION", required = false)
    private Collection collection;
    /**
     * Inline means the TALLYMESSAGE elements sit directly under DATA with no wrapper element.
     */
    @ElementList(inline = true, name = "TALLYMESSAGE", required = false)
    private List<TallyMessage> tallyMessage;
    @Element(name = "COMPANY.LIST", required = false)
    private CompanyList companyList;

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public List<TallyMessage> getTallyMessage() {
        return tallyMessage;
    }

    public void setTallyMessage(List<TallyMessage> tallyMessage) {
        this.tallyMessage = tallyMessage;
    }

    public CompanyList getCompanyList() {
        return companyList;
    }

    public void setCompanyList(CompanyList companyList) {
        this.companyList = companyList;
    }
}
