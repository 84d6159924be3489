/*
 * Maps one BATCHALLOCATIONS.LIST element, the batch entries nested inside AllInventoryEntriesList,
 * to its godown name and order number as raw text, and strict = false ignores any other children;
 * missing children leave nulls.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "BATCHALLOCATIONS.LIST", strict = false)
class BatchAllocationList {
    @Element(name = "GODOWNNAME", required = false)
    public  String godownName;

    @Element(name = "ORDERNO", required = false)
    public  String orderNumber;

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getGodownName() {
        return godownName;
    }

    public void setGodownName(String godownName) {
        this.godownName = godownName;
    }
}
