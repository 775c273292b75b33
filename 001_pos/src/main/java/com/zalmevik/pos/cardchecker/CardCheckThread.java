/*
 * Polls the magnetic, IC and contactless readers on a background thread for one TripleCarder check
 * and reports the first event to the owner's listener. The owner supplies, through package fields,
 * which readers to poll, the timeout in milliseconds and the listener. The owner ends the thread
 * by setting stopRequested and interrupting it. Each pass tries a swipe, then IC detection, then
 * RF detection, and sleeps 3 ms before the next pass. Card data, power-up, activation, an error or
 * a timeout ends the loop, and readers no longer needed are closed before the listener is called.
 */
package com.zalmevik.pos.cardchecker;

import android.os.Bundle;
import android.util.Log;

import com.zalmevik.pos.ic.IcCard;
import com.zalmevik.pos.magic.MagCard;
import com.zalmevik.pos.magic.TrackResult;
import com.zalmevik.pos.picc.PiccCard;

final class CardCheckThread extends Thread{

    private TripleCarder owner;
    private String TAG = getClass().getSimpleName();
    private int lastResult = 0;
    private byte[]  uidBuffer = new byte[128];
    private byte[]  infoBuffer = new byte[128];
    private byte[]  dataBuffer = new byte[128];
    /**
     * Filled by piccDetect on every RF pass and overwritten by the next one.
     */
    private byte[]  cardTypeBuffer = new byte[8];
    private IcCard icCard = new IcCard();
    private PiccCard piccCard = new PiccCard();
    private MagCard magCard = new MagCard();

    CardCheckThread(TripleCarder triplerCarder){
        this.owner = triplerCarder;
    }

    public final void run(){
        long t1, t2;

        // t1 marks the start of the check, and elapsed wall-clock milliseconds are compared with
        // owner.timeout. With 5000, the check ends on the first pass that runs more than five
        // seconds in.
        t1	= System.currentTimeMillis();
        t2	= 0;

        // Only the magnetic and contactless readers are opened up front; the IC slot is probed
        // with Icc_Detect on each pass instead. The contactless reader is closed first so that
        // piccOpen starts from a closed state.
        if (owner.supportMagCard)
            magCard.Mag_Open();
        if (owner.supportRfCard) {
            piccCard.piccClose();
            lastResult = piccCard.piccOpen();
        }
        while (true) {
            // A stop needs both the flag and the interrupt status, which stopCheck sets together;
            // the flag alone does not end the loop.
            if (owner.stopRequested == true) {
                if (isInterrupted()) {
                    magCard.Mag_Close();
                    piccCard.piccClose();
                    icCard.Icc_Close((byte) 0x00);
                    break;
                }
            }
            try {
                // A swipe always ends the loop, whether the read succeeds or fails, so IC and RF
                // are not probed on that pass.
                if (owner.supportMagCard&&magCard.Mag_Swiped() == 0) {
                    TrackResult trackResult = new TrackResult();
                    lastResult = magCard.Mag_Read(trackResult);
                    if(lastResult == 0){
                        byte[] track1Data = new byte[0];
                        byte[] track2Data = new byte[0];
                        byte[] track3Data = new byte[0];
                        if (trackResult.isTrackValid(1))
                            track1Data = trackResult.getTrackData(1);
                        if (trackResult.isTrackValid(2))
                            track2Data = trackResult.getTrackData(2);
                        if (trackResult.isTrackValid(3))
                            track3Data = trackResult.getTrackData(3);

                        Bundle data = new Bundle();
                        String pan = "";
                        String svr = "";
                        String expiredDate = "";
                        String track1 = new String(track1Data);
                        String track2 = new String(track2Data);
                        String track3 = new String(track3Data);

                        // Track 2 is split at '='. The PAN is everything before it, or the whole
                        // track if there is no '='. With track2 "1234567890123456=25121011234" the
                        // index is 16, so PAN is "1234567890123456", EXPIRED_DATE is characters 17
                        // to 20 ("2512") and SERVICE_CODE is characters 21 to 23 ("101").
                        int index = track2.indexOf('=');
                        if(index == -1){
                            pan = track2;
                        } else {
                            pan = track2.substring(0, index);
                        }
                        index = track2.indexOf('=');
                        // The length checks leave the service code and expiry empty when too few
                        // characters follow '=', instead of letting substring throw.
                        if(!track2.isEmpty() && index != -1 && (index+8)<=track2.length()){
                            svr= track2.substring(index+5, index+8);
                        }
                        index = track2.indexOf('=');
                        if(!track2.isEmpty() && index != -1 && (index+5)<=track2.length() ){
                            expiredDate = track2.substring(index+1, index+5);
                        }
                        Log.d(TAG,"MAG Read OK");
                        data.putString("TRACK1",track1);
                        data.putString("TRACK2",track2);
                        data.putString("TRACK3",track3);
                        data.putString("PAN",pan);
                        data.putString("SERVICE_CODE",svr);
                        data.putString("EXPIRED_DATE",expiredDate);
                        // All three readers are closed before the callback, so the listener gets
                        // the data with no reader open.
                        magCard.Mag_Close();
                        piccCard.piccClose();
                        icCard.Icc_Close((byte) 0x00);
                        owner.listener.onCardSwiped(data); //返回数据
                        break;
                    }else {
                        magCard.Mag_Close();
                        piccCard.piccClose();
                        icCard.Icc_Close((byte) 0x00);
                        owner.listener.onError(TripleCarder.CARD_READER_MAG_FAILED);
                        break;
                    }
                } else if (owner.supportIcCard) {
                    // A nonzero detect result falls through to the RF check and then the next
                    // pass.
                    lastResult = icCard.Icc_Detect((byte) 0x00,
                            (byte) 0x00);
                    if (lastResult == 0) {
                        // The answer-to-reset bytes land in this local buffer and are not passed
                        // to the listener.
                        byte[] atrData = new byte[256];
                        lastResult = icCard.Icc_Init((byte) 0x00,
                                (byte) 0x00, atrData);
                        // On a successful reset the IC slot is left open while the other two
                        // readers are closed.
                        if (lastResult == 0) {
                            magCard.Mag_Close();
                            piccCard.piccClose();
                            Log.d(TAG, "IC Reset OK");
                            owner.listener.onCardPowerUp();
                            break;
                        } else {
                            magCard.Mag_Close();
                            piccCard.piccClose();
                            icCard.Icc_Close((byte) 0x00);
                            owner.listener.onError(TripleCarder.CARD_READER_IC_FAILED);
                            break;
                        }
                    }
                }
                // RF is probed in the same pass as IC, because this check is outside the else
                // chain; a successful detect leaves the contactless reader open.
                if(owner.supportRfCard){
                    lastResult = piccCard.piccDetect((byte) 0,
                            cardTypeBuffer,
                            uidBuffer, infoBuffer,
                            dataBuffer);
                    if (lastResult == 0) {
                        magCard.Mag_Close();
                        icCard.Icc_Close((byte) 0x00);
                        Log.d(TAG, "RF Active OK");
                        owner.listener.onCardActivate();
                        break;
                    }
                }
                t2	= System.currentTimeMillis();
                if (t2-t1>owner.timeout){
                    magCard.Mag_Close();
                    piccCard.piccClose();
                    icCard.Icc_Close((byte) 0x00);
                    owner.listener.onTimeout();
                    break;
                }
                Thread.sleep(3L);
            } catch (InterruptedException e) {
                interrupt();
            }
        }
        return;
    }
}
