/*
 * Maps a TALLYMESSAGE element; it can carry a VOUCHER and a LEDGER child, and either one stays
 * null when absent.
 */
package com.altevik.tallyviewer;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "TALLYMESSAGE", strict = false)
class TallyMessage {

    @Element(name = "VOUCHER", required = false)
    private Voucher voucher;

    @Element(name = "LEDGER", required = false)
    private Ledger ledger;

    public Voucher getVoucher() {
        return voucher;
    }

    public Ledger getLedger() {
        return ledger;
    }
}
