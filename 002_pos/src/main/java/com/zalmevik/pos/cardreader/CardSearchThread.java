/*
 * Runs on its own thread to wait for a card on any of three readers and report the first one found
 * to the owning CardReader. run() opens the magnetic and contactless devices, then polls the
 * readers until one succeeds, the caller sets stopped, or the caller's timeout elapses. It then
 * closes the readers it did not use and hands the outcome to whichever of the IC, RF or magnetic
 * callbacks is set. The stopped flag, timeout and callbacks are all read directly from the
 * CardReader passed to the constructor.
 */
package com.zalmevik.pos.cardreader;

import com.zalmevik.pos.ic.IcCard;
import com.zalmevik.pos.magic.MagCard;
import com.zalmevik.pos.magic.TrackResult;
import com.zalmevik.pos.picc.PiccCard;

/**
 * 查卡线程
 */
final class CardSearchThread extends Thread {
    // 最后的操作结果
    private int lastResult = -1;
    /**
     * Stays -100 if the loop ends because stopped was set, so a cancel reaches the callbacks as
     * -100 rather than as success or timeout.
     */
    private int result = -100;
    /**
     * Set to 5, 3 or 6 by the IC, contactless or magnetic branch of run(); any other value after
     * the loop means timeout or cancel.
     */
    private int type = -1; // 检测到的卡类型
    /**
     * Taken when the thread object is built, not when run() starts, so time spent before start()
     * counts against the timeout.
     */
    private long startTime = System.currentTimeMillis();  //开始时间
    private long currentTime = 0; //当前时间

    private byte[] track1Data = null;
    private byte[] track2Data = null;
    private byte[] track3Data = null;

    /**
     * Filled by piccDetect along with piccInfo; afterwards only piccInfo[0] is read, to classify
     * the contactless card.
     */
    private byte[] cardBuf1 = new byte[128];
    private byte[] cardBuf2 = new byte[128];
    private byte[] cardBuf3 = new byte[128];

    private byte[] piccInfo = new byte[8];

    // CardReader
    private CardReader cardReader;

    // Ic card
    private IcCard icCard = new IcCard();

    // Picc card
    private PiccCard piccCard = new PiccCard();

    // Mag card
    private MagCard magCard = new MagCard();

    CardSearchThread(CardReader caller) {
        super();
        cardReader = caller;
    }

    /**
     * 查卡主循环。
     */
    @Override
    public final void run() {
        // Because MagCard keeps its open flag in a static field, this returns at once if an
        // earlier search left the device open.
        magCard.Mag_Open(); //可多次打开
        // The contactless device is closed before it is opened; the open result is stored but not
        // checked, so polling goes ahead even if the open failed.
        piccCard.piccClose();
        lastResult = piccCard.piccOpen();
        // Each pass polls the IC slot, then contactless, then magnetic stripe, so when more than
        // one card is present the IC card wins; stopped is checked between the steps so a
        // cancel is seen before the next device call.
        while (!cardReader.stopped) {
            lastResult = icCard.Icc_Detect((byte) 1, (byte) 0);
            if (lastResult == 0) {
                type = 5;
                result = CardReader.CARD_READER_SUCESS;
                break;
            }
            if (cardReader.stopped) {
                break;
            }
            lastResult =
                    piccCard.piccDetect((byte) 0, piccInfo, cardBuf1, cardBuf2, cardBuf3);
            // A first detect that returns -10706 leads to one more detect, with 0x6D as the first
            // argument, in the same pass; any other non-zero result moves straight on to the
            // magnetic reader.
            if (lastResult == -10706) {
                if (cardReader.stopped) {
                    break;
                }
                lastResult =
                        piccCard.piccDetect((byte) 0x6D, piccInfo, cardBuf1, cardBuf2, cardBuf3);
            }
            if (lastResult == 0) {
                type = 3;
                result = CardReader.CARD_READER_SUCESS;
                break;
            }
            if (cardReader.stopped) {
                break;
            }
            if (magCard.Mag_Swiped() == com.zalmevik.pos.magic.MagCard.MAG_OK) {
                TrackResult trackResult = new TrackResult();
                lastResult = magCard.Mag_Read(trackResult);
                if (lastResult == com.zalmevik.pos.magic.MagCard.MAG_OK) {
                    if (trackResult.isTrackValid(1)) {
                        track1Data = trackResult.getTrackData(1);
                    }
                    if (trackResult.isTrackValid(2)) {
                        track2Data = trackResult.getTrackData(2);
                    }
                    if (trackResult.isTrackValid(3)) {
                        track3Data = trackResult.getTrackData(3);
                    }
                    type = 6;
                    result = CardReader.CARD_READER_SUCESS;
                    // The magnetic device is closed here, inside the loop, so the type 6 branch
                    // below only has to close the other two readers.
                    magCard.Mag_Close();
                    break;
                }
            }
            // The timeout is checked only after a full pass, so a search can overrun
            // cardReader.timeout by up to one pass of device calls; with timeout 30000 and a pass
            // that ends at 30001 ms, the loop exits with CARD_READER_TIMEOUT.
            currentTime = System.currentTimeMillis();
            if (currentTime - startTime > cardReader.timeout) {
                result = CardReader.CARD_READER_TIMEOUT;
                break;
            }
        }

        if (type == 5) {
            piccCard.piccClose();
            magCard.Mag_Close();
            if (cardReader.icCallback != null) {
                cardReader.icCallback.onSearchResult(result);
            }
        } else if (type == 3) {
            icCard.Icc_Close((byte) 0x00);
            magCard.Mag_Close();
            if (cardReader.rfCallback != null) {
                int cardType = 0;
                // Maps the first byte of piccInfo to the value passed to rfCallback: 0x01 gives 0,
                // 0x02 gives 1, 0x20 or 0x40 gives 2, and any other byte keeps 0.
                if (piccInfo[0] == 0x01) {
                    cardType = 0;
                } else if (piccInfo[0] == 0x02) {
                    cardType = 1;
                } else if (piccInfo[0] == 0x20 || piccInfo[0] == 0x40) {
                    cardType = 2;
                }
                cardReader.rfCallback.onSearchResult(result, cardType);
            }
        } else if (type == 6) {
            piccCard.piccClose();
            icCard.Icc_Close((byte) 0x00);
            if (cardReader.magCallback != null) {
                MagCardResult cardResult = new MagCardResult();
                cardResult.setTrack1(track1Data);
                cardResult.setTrack2(track2Data);
                cardResult.setTrack3(track3Data);
                cardReader.magCallback.onSearchResult(result, cardResult);
            }
        } else { // 超时或被取消
            // With no card found, every callback that is set receives the timeout or cancel code.
            // rfCallback gets card type 0, and magCallback gets a MagCardResult whose tracks are
            // still null, because they are only assigned after a successful magnetic read.
            magCard.Mag_Close();
            piccCard.piccClose();
            icCard.Icc_Close((byte) 0x00);
            if (cardReader.icCallback != null) {
                cardReader.icCallback.onSearchResult(result);
            }
            if (cardReader.rfCallback != null) {
                cardReader.rfCallback.onSearchResult(result, 0);
            }
            if (cardReader.magCallback != null) {
                MagCardResult cardResult = new MagCardResult();
                cardResult.setTrack1(track1Data);
                cardResult.setTrack2(track2Data);
                cardResult.setTrack3(track3Data);
                cardReader.magCallback.onSearchResult(result, cardResult);
            }
        }
    }

}
