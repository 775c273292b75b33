/*
 * Polls Icc_Detect on the PSAM slot in a tight loop and reports one code through the owner's
 * icCallback, on this thread, when the loop ends. The loop reads three things the owner CardReader
 * shares with it: the stopped flag, the timeout and the callback. The outcome is success, failure,
 * timeout or a stop, and every end but success closes the slot before the callback.
 */
package com.zalmevik.pos.cardreader;

import com.zalmevik.pos.ic.IcCard;

/**
 * Waits for a card in the PSAM slot until one is found, an error occurs or the search stops. It
 * loops with no sleep.
 */
final class PsamSearchThread extends Thread {
    private int lastPsamCode = -1;
    private int result = -100;
    /**
     * Set when the thread object is made, not when it starts, so time before start() counts
     * against owner.timeout, which is compared with a difference of currentTimeMillis values and
     * so is in milliseconds.
     */
    private long startTime = System.currentTimeMillis();
    private long currentTime = 0;
    private IcCard icCard = new IcCard();
    private CardReader owner;

    PsamSearchThread(CardReader cardReader) {
       super();
        owner = cardReader;
    }

    public final void run() {
        while (!owner.stopped) {
            lastPsamCode = icCard.Icc_Detect((byte) 0x01, (byte) CardReader.PSAMSLOT);
            if (lastPsamCode == 0) {
                result = CardReader.CARD_READER_SUCESS;
                break;
            }
            // any code other than "no card yet" ends the search as a failure
            if (lastPsamCode != -10602) {
                icCard.Icc_Close((byte) CardReader.PSAMSLOT);
                result = CardReader.CARD_READER_IC_FAILED;
                break;
            }
            currentTime = System.currentTimeMillis();
            if (currentTime - startTime > owner.timeout) {
                icCard.Icc_Close((byte) CardReader.PSAMSLOT);
                result = CardReader.CARD_READER_TIMEOUT;
                break;
            }
        }
        // On a stop the result stays -100 and the slot is closed before the callback.
        if (owner.stopped)
            icCard.Icc_Close((byte) CardReader.PSAMSLOT);
        if (owner.icCallback != null)
            owner.icCallback.onSearchResult(result);
    }
}
