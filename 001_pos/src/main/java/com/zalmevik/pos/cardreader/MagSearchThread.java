/*
 * Waits for a swipe for CardReader.searchCard and reports the tracks read through magCallback. The
 * reader is opened once and polled with no pause until a successful read, a timeout or a stop. It
 * is always closed before the callback.
 */
package com.zalmevik.pos.cardreader;

import com.zalmevik.pos.magic.MagCard;
import com.zalmevik.pos.magic.TrackResult;

final class MagSearchThread extends Thread {
    private byte[] track1Data = null;
    private byte[] track2Data = null;
    private byte[] track3Data = null;

    private int result = -100;
    private int lastCode = -1;
    private long startTime = System.currentTimeMillis();
    private long currentTime = 0;
    private MagCard magCard = new MagCard();
    private CardReader owner;

    MagSearchThread(CardReader cardReader) {
        super();
        owner = cardReader;
    }

    public final void run() {
        magCard.Mag_Open();
        while (!owner.stopped) {

            // A swipe whose read fails is ignored, and polling continues until the timeout or a
            // stop.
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
                    result = CardReader.CARD_READER_SUCESS;
                    break;
                }
            }
            currentTime = System.currentTimeMillis();
            if (currentTime - startTime > owner.timeout) {
                result = CardReader.CARD_READER_TIMEOUT;
                break;
            }
        }

        magCard.Mag_Close();
        // On timeout the result is CARD_READER_TIMEOUT, and on a stop it stays -100. Tracks that
        // were not read or not valid are passed as null.
        if (owner.magCallback != null) {
            MagCardResult magResult = new MagCardResult();
            magResult.setTrack1(track1Data);
            magResult.setTrack2(track2Data);
            magResult.setTrack3(track3Data);
            owner.magCallback.onSearchResult(result, magResult);
        }

    }
}
