/*
 * Carries the per-transaction inputs for starting an EMV application: a POS serial, the
 * transaction and other amounts as ints, date and time bytes, and a transaction type byte. It is a
 * Serializable bean with no logic.
 */
package com.zalmevik.pos.emv;

import java.io.Serializable;

public class StartAppData implements Serializable {

    /**
     * Array fields stay null, and int and byte fields stay 0, until set; setters store the given
     * array itself.
     */
    private byte[] posSer;
    private int transAmt;
    private int otherAmt;
    private byte[] transDate;
    private byte[] transTime;
    private byte transType;

    public byte[] getPosSer() {
        return posSer;
    }

    public void setPosSer(byte[] posSer) {
        this.posSer = posSer;
    }

    public int getTransAmt() {
        return transAmt;
    }

    public void setTransAmt(int transAmt) {
        this.transAmt = transAmt;
    }

    public int getOtherAmt() {
        return otherAmt;
    }

    public void setOtherAmt(int otherAmt) {
        this.otherAmt = otherAmt;
    }

    public byte[] getTransDate() {
        return transDate;
    }

    public void setTransDate(byte[] transDate) {
        this.transDate = transDate;
    }

    public byte[] getTransTime() {
        return transTime;
    }

    public void setTransTime(byte[] transTime) {
        this.transTime = transTime;
    }

    public byte getTransType() {
        return transType;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }
}
