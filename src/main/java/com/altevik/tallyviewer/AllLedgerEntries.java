package com.altevik.tallyviewer;

import org.simpleframework.xml.Root;

/**
 * An ALLLEDGERENTRIES.LIST entry holds the same fields as a LEDGERENTRIES.LIST one.
 */
@Root(name = "ALLLEDGERENTRIES.LIST", strict = false)
class AllLedgerEntries extends LedgerEntries {
}
