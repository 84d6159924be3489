/*
 * Maps a DSPCLBLOCK element of a Tally reply, reading its closing quantity and amount children as
 * text holders; strict = false skips any other content.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "DSPCLBLOCK", strict = false)
class DspClBlock {

    @Element(name = "DSPVCHCLQTY")
    private EmptyStringNotNull DspVchClQty;

    public EmptyStringNotNull getDspVchClQty() {
        return DspVchClQty;
    }

    public void setDspVchClQty(EmptyStringNotNull DspVchClQty) {
        this.DspVchClQty = DspVchClQty;
    }

    @Element(name = "DSPVCHCLAMT")
    private EmptyStringNotNull DspVchClAmt;

    public EmptyStringNotNull getDspVchClAmt() {
        return DspVchClAmt;
    }

    public void setDspVchClAmt(EmptyStringNotNull DspVchClAmt) {
        this.DspVchClAmt = DspVchClAmt;
    }

}
