/*
 * Holds a reduced per-application parameter set whose field and accessor names repeat those of
 * AidInfo for the identifier, floor limit, RF limits, transaction properties and status check.
 * Each field is set and read directly, with no validation.
 */
package com.zalmevik.pos.emv;

public class ClssAidInfo {

    /**
     * Set separately from aid; nothing here keeps it equal to aid.length.
     */
    private byte aidLength;
    /**
     * The arrays start empty rather than null. Setters store the caller's array, so a getter
     * returns that same array.
     */
    private byte aid[] = new byte[0];
    private byte floorLimit[] = new byte[0];
    private byte rfcvmLimit[] = new byte[0];
    private byte rfOfflineLimit[] = new byte[0];
    private byte rfTransLimit[]= new byte[0];
    private byte transProp[] = new byte[0];
    private byte statusCheck;

    public byte getAID_length() {
        return aidLength;
    }
    public void setAID_length(byte aidLength) {
        this.aidLength = aidLength;
    }
    public byte[] getAID() {
        return aid;
    }
    public void setAID(byte[] aid) {
        this.aid = aid;
    }
    public byte[] getFloorLimit() {
        return floorLimit;
    }
    public void setFloorLimit(byte[] floorLimit) {
        this.floorLimit = floorLimit;
    }
    public byte[] getRFCVMLimit() {
        return rfcvmLimit;
    }
    public void setRFCVMLimit(byte[] rfcvmLimit) {
        this.rfcvmLimit = rfcvmLimit;
    }
    public byte[] getRFOfflineLimit() {
        return rfOfflineLimit;
    }
    public void setRFOfflineLimit(byte[] rfOfflineLimit) {
        this.rfOfflineLimit = rfOfflineLimit;
    }
    public byte[] getRFTransLimit() {
        return rfTransLimit;
    }
    public void setRFTransLimit(byte[] rfTransLimit) {
        this.rfTransLimit = rfTransLimit;
    }
    public byte[] getTransProp() {
        return transProp;
    }
    public void setTransProp(byte[] transProp) {
        this.transProp = transProp;
    }

    public byte getStatusCheck() {
        return statusCheck;
    }
    public void setStatusCheck(byte statusCheck) {
        this.statusCheck = statusCheck;
    }
}
