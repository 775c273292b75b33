/*
 * Searches the IC, contactless and magnetic readers together for CardReader.searchCard and reports
 * the first card found through the callback for that kind. Each pass probes IC, then RF (with one
 * retry in a second mode), then a swipe, with no pause between passes. The loop ends on a card, on
 * the owner's stopped flag, or when the time since this thread was built exceeds owner.timeout.
 * Afterwards the readers for the other kinds are closed and only the matching callback is called;
 * after a timeout or stop, every registered callback gets the result.
 */
package com.zalmevik.pos.cardreader;

import com.zalmevik.pos.ic.IcCard;
import com.zalmevik.pos.magic.MagCard;
import com.zalmevik.pos.magic.TrackResult;
import com.zalmevik.pos.picc.PiccCard;

final class AllSearchThread extends Thread {
    private int lastCode = -1;
    private int result = -100;
    private int type = -1;
    /**
     * Set at construction, so time spent before start counts toward the timeout.
     */
    private long startTime = System.currentTimeMillis();
    private long currentTime = 0;
    private byte[] track1Data = null;
    private byte[] track2Data = null;
    private byte[] track3Data = null;
    private byte[]  uidBuffer = new byte[128];
    private byte[]  infoBuffer = new byte[128];
    private byte[]  dataBuffer = new byte[128];
    private byte[]  cardTypeBuffer = new byte[8];
    private IcCard icCard = new IcCard();
    private PiccCard piccCard = new PiccCard();
    private MagCard magCard = new MagCard();
    private CardReader owner;

    AllSearchThread(CardReader cardReader) {
        super();
        owner = cardReader;
    }

    public final void run() {
        magCard.Mag_Open();
        piccCard.piccClose();
        lastCode = piccCard.piccOpen();
        while (!owner.stopped) {
            lastCode = icCard.Icc_Detect((byte) 0x01, (byte) 0x00);
            if (lastCode == 0) {
                type = CardReader.ICCARD;
                result = CardReader.CARD_READER_SUCESS;
                break;
            }
            // Only code -10706 triggers the retry; any other nonzero code goes on to the swipe
            // check.
            lastCode = piccCard.piccDetect((byte) 0x00,
                    cardTypeBuffer,
                    uidBuffer, infoBuffer,
                    dataBuffer);
            // retry detection in the alternate mode
            if(lastCode == -10706){
                lastCode = piccCard.piccDetect((byte)(0x6d&0xff),
                        cardTypeBuffer,
                        uidBuffer, infoBuffer,
                        dataBuffer);
            }
            if (lastCode == 0) {
                type = CardReader.PICCARD;
                result = CardReader.CARD_READER_SUCESS;
                break;
            }
            // A swipe whose read fails does not end the search; the next pass probes all three
            // readers again.
            if (magCard.Mag_Swiped() == 0) {
                TrackResult trackResult = new TrackResult();
                lastCode = magCard.Mag_Read(trackResult);
                if (lastCode == 0) {
                    if (trackResult.isTrackValid(1))
                        track1Data = trackResult.getTrackData(1);
                    if (trackResult.isTrackValid(2))
                        track2Data = trackResult.getTrackData(2);
                    if (trackResult.isTrackValid(3))
                        track3Data = trackResult.getTrackData(3);
                    // An invalid track leaves its field null, which the MagCardResult getters then
                    // return as null.
                    type = CardReader.MAGCARD;
                    result = CardReader.CARD_READER_SUCESS;
                    magCard.Mag_Close();
                    break;
                }
            }
            currentTime = System.currentTimeMillis();
            // A timeout closes all three readers here; a stop is handled after the loop.
            if (currentTime - startTime > owner.timeout) {
                magCard.Mag_Close();
                piccCard.piccClose();
                icCard.Icc_Close((byte) 0x00);
                result = CardReader.CARD_READER_TIMEOUT;
                break;
            }
        }
        // On a stop the result stays -100 and every reader is closed before the callback.
        if (owner.stopped) {
            magCard.Mag_Close();
            piccCard.piccClose();
            icCard.Icc_Close((byte) 0x00);
        }

        // On IC success the IC reader is not closed, only the other two. If the matching callback
        // is unset, nothing is reported.
        if (type == CardReader.ICCARD) {
            piccCard.piccClose();
            magCard.Mag_Close();
            if (owner.icCallback != null) {
                owner.icCallback.onSearchResult(result);
                return;
            }
        } else if (type == CardReader.PICCARD) {
            icCard.Icc_Close((byte) 0x00);
            magCard.Mag_Close();
            if (owner.rfCallback != null) {
                int cardType = 0;
                // Maps the first type byte to 0, 1 or 2 for the callback; any value other than 1,
                // 2, 32 and 64 also gives 0.
                if (cardTypeBuffer[0] == 1)
                    cardType = 0;
                else if (cardTypeBuffer[0] == 2)
                    cardType = 1;
                else if (cardTypeBuffer[0] == 32 || cardTypeBuffer[0] == 64)
                    cardType = 2;
                owner.rfCallback.onSearchResult(result, cardType);
                return;
            }
        } else if (type == CardReader.MAGCARD) {
            piccCard.piccClose();
            icCard.Icc_Close((byte) 0x00);
            if (owner.magCallback != null) {
                MagCardResult magResult = new MagCardResult();
                magResult.setTrack1(track1Data);
                magResult.setTrack2(track2Data);
                magResult.setTrack3(track3Data);
                owner.magCallback.onSearchResult(result, magResult);
                return;
            }
        } else {
            // Reached with no card after a timeout or stop. Each registered callback gets the same
            // result, RF with card type 0 and magnetic with all three tracks null.
            if (owner.icCallback != null)
                owner.icCallback.onSearchResult(result);
            if (owner.rfCallback != null)
                owner.rfCallback.onSearchResult(result, 0);
            if (owner.magCallback != null) {
                MagCardResult magResult = new MagCardResult();
                magResult.setTrack1(track1Data);
                magResult.setTrack2(track2Data);
                magResult.setTrack3(track3Data);
                owner.magCallback.onSearchResult(result, magResult);
            }
        }
    }
}
