/*
 * Polls the contactless reader for CardReader.searchCard and reports the outcome with a card type
 * code through rfCallback. The reader is closed and reopened first. If opening fails,
 * CARD_READER_RF_FAILED (-4) is reported with type 0 and no polling happens. Each pass detects
 * once, retries in the second mode on -10706, then checks the timeout.
 */
package com.zalmevik.pos.cardreader;

import com.zalmevik.pos.picc.PiccCard;

final class RfSearchThread extends Thread {
    private int lastCode = -1;
    private int result = -100;
    private byte[] uidBuffer = new byte[128];
    private byte[] infoBuffer = new byte[128];
    private byte[] dataBuffer = new byte[128];
    private byte[] cardTypeBuffer = new byte[8];
    private long startTime = System.currentTimeMillis();
    private long currentTime = 0;
    private CardReader owner;

    RfSearchThread(CardReader cardReader) {
       super();
        owner = cardReader;
    }

    public final void run() {
        PiccCard piccCard = new PiccCard();
        piccCard.piccClose();
        lastCode = piccCard.piccOpen();
        if (lastCode != 0) {
            result = CardReader.CARD_READER_RF_FAILED;
            if (owner.rfCallback != null)
                owner.rfCallback.onSearchResult(result, 0);
            return;
        }
        while (!owner.stopped) {
            lastCode = piccCard.piccDetect((byte) 0x00,
                    cardTypeBuffer,
                    uidBuffer, infoBuffer,
                    dataBuffer);
            // retry detection in the alternate mode
            if(lastCode != 0&&lastCode == -10706){
                lastCode = piccCard.piccDetect((byte)(0x6d&0xff),
                        cardTypeBuffer,
                        uidBuffer, infoBuffer,
                        dataBuffer);
            }
            // On success the reader stays open for whoever handles the callback.
            if (lastCode == 0) {
                result = CardReader.CARD_READER_SUCESS;
                break;
            }
            currentTime = System.currentTimeMillis();
            if (currentTime - startTime > owner.timeout) {
                piccCard.piccClose();
                result = CardReader.CARD_READER_TIMEOUT;
                break;
            }

        }
        // A stop leaves the result at -100 and closes the reader here; a timeout already closed it
        // in the loop.
        if (owner.stopped)
            piccCard.piccClose();
        if (owner.rfCallback != null) {
            // Same mapping as in AllSearchThread: type byte 1 gives 0, 2 gives 1, 32 or 64 gives
            // 2, and any other value gives 0.
            int cardType = 0;
            if (cardTypeBuffer[0] == 1)
                cardType = 0;
            else if (cardTypeBuffer[0] == 2)
                cardType = 1;
            else if (cardTypeBuffer[0] == 32 || cardTypeBuffer[0] == 64)
                cardType = 2;
            owner.rfCallback.onSearchResult(result, cardType);
        }
    }
}
