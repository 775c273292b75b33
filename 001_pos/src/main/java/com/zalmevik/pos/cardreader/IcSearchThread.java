/*
 * Polls the IC slot in a tight loop for CardReader.searchCard and reports success, failure,
 * timeout or a stop (result -100) once through icCallback.
 */
package com.zalmevik.pos.cardreader;

import com.zalmevik.pos.ic.IcCard;

final class IcSearchThread extends Thread {
    private int lastIcCode = -1;
    private int result = -100;
    private long startTime = System.currentTimeMillis();
    private long currentTime = 0;
    private IcCard icCard = new IcCard();
    private CardReader owner;

    IcSearchThread(CardReader cardReader) {
       super();
        owner = cardReader;
    }

    public final void run() {
        while (!owner.stopped) {
            lastIcCode = icCard.Icc_Detect((byte) 0x01, (byte) 0x00);
            // A detected card ends the loop with the IC reader left open.
            if (lastIcCode == 0) {
                result = CardReader.CARD_READER_SUCESS;
                break;
            }
            // any code other than "no card yet" ends the search as a failure
            if (lastIcCode != -10602) {
                icCard.Icc_Close((byte) 0x00);
                result = CardReader.CARD_READER_IC_FAILED;
                break;
            }
            currentTime = System.currentTimeMillis();
            if (currentTime - startTime > owner.timeout) {
                icCard.Icc_Close((byte) 0x00);
                result = CardReader.CARD_READER_TIMEOUT;
                break;
            }
        }
        // Failure and timeout close the reader inside the loop, so this closes it only for a stop.
        if (owner.stopped)
            icCard.Icc_Close((byte) 0x00);
        if (owner.icCallback != null)
            owner.icCallback.onSearchResult(result);
    }
}
