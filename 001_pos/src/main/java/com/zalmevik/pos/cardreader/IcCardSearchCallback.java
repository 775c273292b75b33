/*
 * PsamSearchThread calls it once, from its own thread, with the final code.
 */
package com.zalmevik.pos.cardreader;

/** Told by CardReader's search thread how its search ended. */
public interface IcCardSearchCallback {
    void onSearchResult(int result);
}
