/*
 * Single shared entry point that starts one search thread per searchCard call. The threads read
 * the timeout, the volatile stopped flag and the three callbacks directly from this object.
 * Callbacks are read when a search finishes, so setting one after searchCard still affects that
 * search's report.
 */
package com.zalmevik.pos.cardreader;

public class CardReader {

    public static final int ACARD = 0x00;
    public static final int BCARD = 0x01;
    public static final int MCARD = 0x02;
    public static final int PICCARD = 0x03;
    public static final int PSAMCARD = 0x04;
    public static final int ICCARD = 0x05;
    public static final int MAGCARD = 0x06;
    /**
     * searchCard takes these slot numbers as its cardType: 0 IC, 1 PSAM, 2 RF, 3 magnetic, 4 all.
     */
    public static final int ICCSLOT = 0x00;
    public static final int PSAMSLOT = 0x01;
    public static final int PICCSLOT = 0x02;
    public static final int MAGSLOT = 0x03;
    public static final int ALLSLOT = 0x04;
    public static int CARD_READER_SUCESS = 0;
    public static int CARD_READER_TIMEOUT = -1;
    public static int CARD_READER_PARAM = -2;
    public static int CARD_READER_IC_FAILED = -3;
    public static int CARD_READER_RF_FAILED = -4;

    byte[] slotMap = new byte[]{0, 3, 1, 2, 4, 5, 6};
    int timeout = 5000;
    /**
     * Volatile so that a stopSearch from another thread is seen by the polling loop on its next
     * check.
     */
    volatile boolean stopped = false;
    private static CardReader instance = null;

    private CardReader(){

    }

    public static synchronized CardReader getInstance() {
        if (instance == null) {
            instance = new CardReader();
        }
        return instance;
    }

    IcCardSearchCallback icCallback = null;
    RfCardSearchCallback rfCallback = null;
    MagCardSearchCallback magCallback = null;

    public int setIcCardSearchCallback(IcCardSearchCallback icCallback) {
        this.icCallback = icCallback;
        return 0;
    }

    public int setRfCardSearchCallback(RfCardSearchCallback rfCallback) {
        this.rfCallback = rfCallback;
        return 0;
    }

    public int setMagCardSearchCallback(MagCardSearchCallback magCallback) {
        this.magCallback = magCallback;
        return 0;
    }

    /**
     * Only sets the flag; the running thread closes its readers and calls back on its own.
     */
    public int stopSearch() {
        this.stopped = true;
        return 0;
    }

    public int searchCard(int cardType, int timeout) {
        // The timeout is in milliseconds; a negative value becomes 5000, while zero is kept as
        // given.
        if (timeout < 0)
            this.timeout = 5000;
        else
            this.timeout = timeout;
        Thread worker = null;
        if (cardType == 0)
            worker = new IcSearchThread(this);
        else if (cardType == 2)
            worker = new RfSearchThread(this);
        else if (cardType == 1)
            worker = new PsamSearchThread(this);
        else if (cardType == 3)
            worker = new MagSearchThread(this);
        else if (cardType == 4)
            worker = new AllSearchThread(this);
        else
            return CARD_READER_PARAM;
        // Cleared before start so a stop from an earlier search does not end this one at once. An
        // unknown cardType has already returned CARD_READER_PARAM (-2) without starting a thread.
        stopped = false;
        worker.start();
        return 0;
    }
}
