/*
 * Maps a DSPINBLOCK element, reading DSPVCHINQTY and DSPVCHINAMT as EmptyStringNotNull text
 * holders, while strict = false lets other children pass unread.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "DSPINBLOCK", strict = false)
class DspInBlock {

    /**
     * Required by default: if this child is absent, the Simple XML read of the block fails.
     */
    @Element(name = "DSPVCHINQTY")
    private EmptyStringNotNull DspVchInQty;

    public EmptyStringNotNull getDspVchInQty() {
        return DspVchInQty;
    }

    public void setDspVchInQty(EmptyStringNotNull DspVchInQty) {
        this.DspVchInQty = DspVchInQty;
    }

    @Element(name = "DSPVCHINAMT")
    private EmptyStringNotNull DspVchInAmt;

    public EmptyStringNotNull getDspVchInAmt() {
        return DspVchInAmt;
    }

    public void setDspVchInAmt(EmptyStringNotNull DspVchInAmt) {
        this.DspVchInAmt = DspVchInAmt;
    }
}
