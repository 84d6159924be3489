/*
 * Maps a COLLECTION element for Simple XML with strict=false, so tags not declared here are
 * skipped. Each inline list gathers the repeated children with one tag straight under COLLECTION,
 * without a wrapper element, so tags of different kinds can sit side by side in one reply.
 * PROFITOBJECT and GROSSPROFITBF are read as single children. The getters return the parsed fields
 * as they are, so callers must check for null.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The COLLECTION of an export reply: each list holds the entries of one type, and stays null when
 * the reply has none.
 */
@Root(name = "COLLECTION", strict = false)
class Collection {

    @ElementList(entry = "GROUP", inline = true, required = false)
    private List<Group> group;

    @ElementList(entry = "LEDGER", inline = true, required = false)
    private List<Ledger> ledger;

    @ElementList(entry = "VOUCHERTYPE", inline = true, required = false)
    private List<VoucherType> voucherType;

    @ElementList(entry = "BILL", inline = true, required = false)
    private List<Bill> bill;

    @ElementList(entry = "STOCKITEM", inline = true, required = false)
    private List<StockItem> stockItems;

    @ElementList(entry = "GODOWN", inline = true, required = false)
    private List<Godown> godown;

    /**
     * Each OBJECT child becomes a CollectionObject; this list and its getter keep the plural name,
     * unlike the tag.
     */
    @ElementList(entry = "OBJECT", inline = true, required = false)
    private List<CollectionObject> objects;

    @ElementList(entry = "STATE", inline = true, required = false)
    private List<State> state;

    @ElementList(entry = "STOCKGROUP", inline = true, required = false)
    private List<StockGroup> stockgroup;

    @ElementList(entry = "STOCKCATEGORY", inline = true, required = false)
    private List<StockCategory> stockCategory;

    /**
     * UNIT children are read as StockUnit entries.
     */
    @ElementList(entry = "UNIT", inline = true, required = false)
    private List<StockUnit> stockUnit;

    /**
     * ORDER children are read as Orders entries.
     */
    @ElementList(entry = "ORDER", inline = true, required = false)
    private List<Orders> order;

    /**
     * Single children: a second PROFITOBJECT or GROSSPROFITBF is not collected into a list.
     */
    @Element(name = "PROFITOBJECT", required = false)
    private ProfitObject profitObject;

    @Element(name = "GROSSPROFITBF", required = false)
    private GrossProfitBf grossProfitBf;

    public List<Group> getGroup() {
        return group;
    }

    public List<Ledger> getLedger() {
        return ledger;
    }

    public List<VoucherType> getVoucherType() {
        return voucherType;
    }

    public List<Bill> getBill() {
        return bill;
    }

    public List<StockItem> getStockItems() {
        return stockItems;
    }

    public List<Godown> getGodown() {
        return godown;
    }

    public List<CollectionObject> getObjects() {
        return objects;
    }

    public List<State> getState() {
        return state;
    }

    public List<StockGroup> getStockgroup() {
        return stockgroup;
    }

    public List<StockCategory> getStockCategory() {
        return stockCategory;
    }

    public List<StockUnit> getStockUnit() {
        return stockUnit;
    }

    public List<Orders> getOrder() {
        return order;
    }

    public ProfitObject getProfitObject() {
        return profitObject;
    }

    public GrossProfitBf getGrossProfitBf() {
        return grossProfitBf;
    }
}
