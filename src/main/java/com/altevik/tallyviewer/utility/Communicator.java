package com.altevik.tallyviewer.utility;

/**
 * Callback for recalculating amounts.
 */
public interface Communicator {
    /**
     * Implementers recompute their own amounts; nothing is passed in or returned.
     */
    void calculateAmount();
}
