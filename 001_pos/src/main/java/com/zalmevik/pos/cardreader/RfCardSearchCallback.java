package com.zalmevik.pos.cardreader;

/** Told by CardReader's search thread how its search ended. */
public interface RfCardSearchCallback {
    void onSearchResult(int result, int cardType);
}
