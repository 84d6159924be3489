/*
 * Maps an ENVELOP XML response onto Java objects through Simple XML annotations. There is an
 * optional HEADER and BODY, plus repeated display elements that sit directly under the root and
 * are gathered into one list per tag name. Callers read the lists through the getters. Every
 * mapping is optional, so any getter returns null when its element is absent from the response,
 * and never an empty list.
 */
package com.altevik.tallyviewer;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the parser skip child elements and attributes that no field maps, so extra
 * tags in a response don't fail the read.
 */
@Root(name = "ENVELOP", strict = false)
class Envelop {

    /**
     * required = false means a missing HEADER or BODY leaves the field null instead of raising a
     * parse error.
     */
    @Element(name = "HEADER", required = false)
    private Header header;

    @Element(name = "BODY", required = false)
    private Body body;

    /**
     * inline = true means there is no wrapper element: each DSPCLBLOCK sibling under ENVELOP is
     * appended in document order, so three such tags give a list of size three.
     */
    @ElementList(entry = "DSPCLBLOCK", inline = true, required = false)
    private List<DspClBlock> dspClBlock;

    @ElementList(entry = "SVTVDBNAME", inline = true, required = false)
    private List<EmptyStringNotNull> SvTvDbName;

    @ElementList(entry = "SVTVDBAMOUNT", inline = true, required = false)
    private List<EmptyStringNotNull> SvTvDbAmount;

    /**
     * DSPVCHLEDACCOUNT and DSPVCHDATE are read straight into String, unlike their neighbours,
     * which are wrapped in EmptyStringNotNull.
     */
    @ElementList(entry = "DSPVCHLEDACCOUNT", inline = true, required = false)
    private List<String> dspVchLedAccount;

    @ElementList(entry = "DSPVCHDATE", inline = true, required = false)
    private List<String> dspVchDate;

    /**
     * The explicit type repeats the generic element type, so the parser builds an
     * EmptyStringNotNull for each DSPVCHITEMACCOUNT entry.
     */
    @ElementList(entry = "DSPVCHITEMACCOUNT", inline = true, required = false, type = EmptyStringNotNull.class)
    private List<EmptyStringNotNull> dspVchItemAccount;

    @ElementList(entry = "DSPVCHTYPE", inline = true, required = false)
    private List<EmptyStringNotNull> dspVchType;

    @ElementList(entry = "DSPVCHDRAMT", inline = true, required = false, type = EmptyStringNotNull.class)
    private List<EmptyStringNotNull> dspVchDrAmt;

    @ElementList(entry = "DSPVCHCRAMT", inline = true, required = false, type = EmptyStringNotNull.class)
    private List<EmptyStringNotNull> dspVchCrAmt;

    @ElementList(entry = "DSPEXPLVCHNUMBER", inline = true, required = false, type = EmptyStringNotNull.class)
    private List<EmptyStringNotNull> dspExplVchNumber;

    @ElementList(entry = "DSPOUTBLOCK", inline = true, required = false)
    private List<DspOutBlock> dspOutBlock;

    /**
     * Returns the parsed list as is, which is null when no DSPINBLOCK element occurred.
     */
    public List<DspInBlock> getDspInBlock() {
        return dspInBlock;
    }

    @ElementList(entry = "DSPINBLOCK", inline = true, required = false)
    private List<DspInBlock> dspInBlock;

    public List<DspOutBlock> getDspOutBlock() {
        return dspOutBlock;
    }

    public List<DspClBlock> getDspClBlock() {
        return dspClBlock;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public List<String> getDspVchDate() {
        return dspVchDate;
    }

    public void setDspVchDate(List<String> dspVchDate) {
        this.dspVchDate = dspVchDate;
    }

    public List<String> getDspVchLedAccount() {
        return dspVchLedAccount;
    }

    public void setDspVchLedAccount(List<String> dspVchLedAccount) {
        this.dspVchLedAccount = dspVchLedAccount;
    }

    public List<EmptyStringNotNull> getDspVchType() {
        return dspVchType;
    }

    public void setDspVchType(List<EmptyStringNotNull> dspVchType) {
        this.dspVchType = dspVchType;
    }

    public List<EmptyStringNotNull> getDspVchDrAmt() {
        return dspVchDrAmt;
    }

    public void setDspVchDrAmt(List<EmptyStringNotNull> dspVchDrAmt) {
        this.dspVchDrAmt = dspVchDrAmt;
    }

    public List<EmptyStringNotNull> getDspVchCrAmt() {
        return dspVchCrAmt;
    }

    public void setDspVchCrAmt(List<EmptyStringNotNull> dspVchCrAmt) {
        this.dspVchCrAmt = dspVchCrAmt;
    }

    public List<EmptyStringNotNull> getDspExplVchNumber() {
        return dspExplVchNumber;
    }

    public void setDspExplVchNumber(List<EmptyStringNotNull> dspExplVchNumber) {
        this.dspExplVchNumber = dspExplVchNumber;
    }

    public List<EmptyStringNotNull> getSvTvDbName() {
        return SvTvDbName;
    }

    public List<EmptyStringNotNull> getSvTvDbAmount() {
        return SvTvDbAmount;
    }

    public List<EmptyStringNotNull> getDspVchItemAccount() {
        return dspVchItemAccount;
    }
}
