package com.talrivel.reffer;

/**
 * Implemented by whatever must close when the referral flow ends.
 */
public interface ReferClose {
    /**
     * Tells the listener to close.
     */
    void close();
}
