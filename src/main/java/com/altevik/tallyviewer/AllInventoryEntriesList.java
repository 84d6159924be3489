/*
 * Maps one ALLINVENTORYENTRIES.LIST element to fields for rate, stock item name, amount, actual
 * and billed quantity and discount, plus two inline lists of nested batch and accounting
 * allocations. Every value stays the text the XML carries, with no parsing into numbers, and
 * strict = false lets unknown child elements pass. Every field is optional, so an absent element
 * leaves its field or list null.
 */
package com.altevik.tallyviewer;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ALLINVENTORYENTRIES.LIST", strict = false)
class AllInventoryEntriesList {
    @Element( name = "RATE", required = false)
    public String rate;

    @Element( name = "STOCKITEMNAME", required = false)
    public String stockItemName;

    /**
     * The AMOUNT element of this entry lands in stockItemAmount, while AccountingAllocationList
     * maps the AMOUNT of each nested allocation on its own.
     */
    @Element( name = "AMOUNT", required = false)
    public String stockItemAmount;

    @Element( name = "ACTUALQTY", required = false)
    public String actualQuantity;

    @Element( name = "BILLEDQTY", required = false)
    public String billQuantity;

    /**
     * inline = true reads repeated BATCHALLOCATIONS.LIST siblings directly inside this element,
     * with no wrapping list element, and when none appear the list stays null rather than empty.
     */
    @ElementList(inline = true, name = "BATCHALLOCATIONS.LIST", required = false)
    private List<BatchAllocationList> batchAllocation;

    @ElementList(inline = true, name = "ACCOUNTINGALLOCATIONS.LIST ", required = false)
    private List<AccountingAllocationList> accountingAllocationLists;

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getStockItemName() {
        return stockItemName;
    }

    public void setStockItemName(String stockItemName) {
        this.stockItemName = stockItemName;
    }

    public String getStockItemAmount() {
        return stockItemAmount;
    }

    public void setStockItemAmount(String stockItemAmount) {
        this.stockItemAmount = stockItemAmount;
    }

    public String getActualQuantity() {
        return actualQuantity;
    }

    public void setActualQuantity(String actualQuantity) {
        this.actualQuantity = actualQuantity;
    }

    public String getBillQuantity() {
        return billQuantity;
    }

    public void setBillQuantity(String billQuantity) {
        this.billQuantity = billQuantity;
    }

    public List<BatchAllocationList> getBatchAllocation() {
        return batchAllocation;
    }

    public void setBatchAllocation(List<BatchAllocationList> batchAllocation) {
        this.batchAllocation = batchAllocation;
    }

    public List<AccountingAllocationList> getAccountingAllocationLists() {
        return accountingAllocationLists;
    }

    public void setAccountingAllocationLists(List<AccountingAllocationList> accountingAllocationLists) {
        this.accountingAllocationLists = accountingAllocationLists;
    }

    /**
     * This field is declared after the accessors, but the parser matches by annotation, not by
     * position, so DISCOUNT is read like the other fields.
     */
    @Element( name = "DISCOUNT", required = false)
    public String discount;

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }
}
