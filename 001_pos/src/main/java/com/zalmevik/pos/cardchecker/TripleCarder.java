/*
 * Keeps one shared instance that starts a CardCheckThread for each checkCard call. Settings reach
 * the thread through package fields: the reader flags, the timeout in milliseconds, the listener
 * and the stop flag. stopCheck both sets the flag and interrupts the thread, and the thread needs
 * both to leave its loop.
 */
package com.zalmevik.pos.cardchecker;

import android.os.Bundle;
import android.util.Log;

public class TripleCarder {

    public static String TAG = TripleCarder.class.getSimpleName();

    public static final byte ICCSLOT = 0x00;
    public static final byte PSAMSLOT = 0x01;
    public static final byte PICCSLOT = 0x02;
    public static final byte MAGSLOT = 0x03;
    /**
     * Codes for onError; of these, CardCheckThread sends only the IC and magnetic failures.
     */
    public static int CARD_READER_SUCESS = 0;
    public static int CARD_READER_TIMEOUT = -1;
    public static int CARD_READER_PARAM = -2;
    public static int CARD_READER_IC_FAILED = -3;
    public static int CARD_READER_RF_FAILED = -4;
    public static int CARD_READER_MAG_FAILED = -5;

    private CardCheckThread worker = null;
    boolean stopRequested = false;
    boolean supportIcCard = true;
    boolean supportRfCard = true;
    boolean supportMagCard = true;
    int timeout = 5000;
    TripleCarderListener listener = null;

    private TripleCarder(){

    }

    private static TripleCarder  instance = null;

    public static synchronized TripleCarder getInstance() {
        if (instance == null) {
            instance = new TripleCarder();
        }
        return instance;
    }

    /**
     * Timeout is given in seconds and stored in milliseconds; zero or negative becomes 5, so 10
     * gives 10000. Each call stops the check before it, replaces the listener and starts a new
     * thread.
     */
    public void checkCard(Bundle param, TripleCarderListener listener) {
        Log.d(TAG, "checkCard:"+param);
        // The join is skipped when the caller is the worker itself, such as a listener callback
        // calling checkCard again, because a thread joining itself would wait forever.
        if (worker != null && worker != Thread.currentThread()) {
            stopCheck();
            try {
                worker.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status, which the caught exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        // A missing key reads as false, which turns that reader off for this check.
        this.supportIcCard = param.getBoolean("supportICCard");
        this.supportRfCard = param.getBoolean("supportRFCard");
        this.supportMagCard = param.getBoolean("supportMagCard");
        int timeout = param.getInt("timeout", 5);
        this.listener = listener;
        if (timeout <= 0)
            timeout = 5;
        this.timeout = timeout * 1000;
        worker = new CardCheckThread(this);
        worker.start();
    }

    public void stopCheck() {
        stopRequested = true;
        if (worker != null)
            worker.interrupt();
    }

}
