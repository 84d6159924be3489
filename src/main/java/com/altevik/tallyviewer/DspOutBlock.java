/*
 * Maps a DSPOUTBLOCK element, reading its DSPVCHOUTQTY and DSPVCHOUTAMT children into
 * EmptyStringNotNull holders; other content is skipped because strict is false.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "DSPOUTBLOCK", strict = false)
class DspOutBlock {

    @Element(name = "DSPVCHOUTQTY")
    private EmptyStringNotNull DspVchOutQty;

    public EmptyStringNotNull getDspVchOutQty() {
        return DspVchOutQty;
    }

    public void setDspVchOutQty(EmptyStringNotNull DspVchOutQty) {
        this.DspVchOutQty = DspVchOutQty;
    }

    @Element(name = "DSPVCHOUTAMT")
    private EmptyStringNotNull DspVchOutAmt;

    public EmptyStringNotNull getDspVchOutAmt() {
        return DspVchOutAmt;
    }

    public void setDspVchOutAmt(EmptyStringNotNull DspVchOutAmt) {
        this.DspVchOutAmt = DspVchOutAmt;
    }

}
