/*
 * Holds one payment application's terminal parameter set as raw bytes: single-byte settings, byte
 * arrays and separate length bytes. Each field has a getter and setter that read or replace it
 * directly. Array setters store the caller's array, and getters hand back that same array, so a
 * change made through either reference is seen by this object. No accessor checks lengths, ranges
 * or consistency between fields. toString renders the whole set as one pipe-separated line, mostly
 * in hex, for logging.
 */
package com.zalmevik.pos.emv;

import com.zalmevik.pos.util.BytesUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Serializable, so every field below, the arrays included, is written out with the object when it
 * is serialized.
 */
public class AidInfo implements Serializable{

    /**
     * Stored apart from aid. setAID does not update it, and nothing here compares it to
     * aid.length, so keeping the two in step is the caller's job.
     */
    private byte	aidLength;
    /**
     * Each array field starts as an empty array rather than null, so the getters and toString work
     * on a fresh object. A setter given null replaces that default; for merchId, termId and
     * merchName, toString then reaches new String(null), which throws NullPointerException.
     */
    private byte	aid[] = new byte[0];
    private byte	appSelIndicator;
    private byte	terminalPriority;
    private byte	termAppVer[] = new byte[0];
    /**
     * Like aidLength, tdolLength and ddolLength are separate bytes and are not derived from the
     * lengths of tdol and ddol.
     */
    private byte	tdolLength;
    private byte	tdol[] = new byte[0];
    private byte	ddolLength;
    private byte	ddol[] = new byte[0];
    private byte	maxTargetPer;
    private byte	targetPer;
    private byte	floorLimit[] = new byte[0];
    private byte	threshold[] = new byte[0];
    private byte	tacDefault[] = new byte[0];
    private byte	tacDenial[] = new byte[0];
    private byte	tacOnline[] = new byte[0];
    private byte	termType;
    private byte	termCap[] = new byte[0];
    private byte	addTermCap[] = new byte[0];
    private byte	termCountryCode[] = new byte[0];
    private byte	trnCurrencyCode[] = new byte[0];
    private byte	trnCurrencyExp;
    private byte	merCateCode[] = new byte[0];
    private byte	transCateCode;
    private byte	ecTfl[] = new byte[0];
    private byte	rfcvmLimit[] = new byte[0];
    private byte	rfOfflineLimit[] = new byte[0];
    private byte	rfTransLimit[] = new byte[0];
    private byte	transProp[] = new byte[0];
    private byte	statusCheck;
    private byte	acquirerId[] = new byte[0];
    private byte	merchId[] = new byte[0];
    private byte	merchName[] = new byte[0];
    private byte	termId[] = new byte[0];
    private byte	trnReferCurrencyCode[] = new byte[0];
    private byte	trnReferCurrencyExp;
    private byte	riskManData[] = new byte[0];
    /**
     * Same pattern as the other length bytes: it is set separately from riskManData, and toString
     * prints it before that array.
     */
    private byte	riskManDataLength;

    public byte getAID_length() {
        return aidLength;
    }
    public void setAID_length(byte aidLength) {
        this.aidLength = aidLength;
    }
    /**
     * Returns the stored array itself, not a copy, so writing into it changes this object's data.
     */
    public byte[] getAID() {
        return aid;
    }
    /**
     * Keeps the given reference, so a later change to the caller's array shows up in the getter
     * and in toString.
     */
    public void setAID(byte[] aid) {
        this.aid = aid;
    }
    public byte getAppSelIndicator() {
        return appSelIndicator;
    }
    public void setAppSelIndicator(byte appSelIndicator) {
        this.appSelIndicator = appSelIndicator;
    }
    public byte getTerminalPriority() {
        return terminalPriority;
    }
    public void setTerminalPriority(byte terminalPriority) {
        this.terminalPriority = terminalPriority;
    }
    public byte[] getTermAppVer() {
        return termAppVer;
    }
    public void setTermAppVer(byte[] termAppVer) {
        this.termAppVer = termAppVer;
    }
    public byte getTDOL_Length() {
        return tdolLength;
    }
    public void setTDOL_Length(byte tdolLength) {
        this.tdolLength = tdolLength;
    }
    public byte[] getTDOL() {
        return tdol;
    }
    public void setTDOL(byte[] tdol) {
        this.tdol = tdol;
    }
    public byte getDDOL_Length() {
        return ddolLength;
    }
    public void setDDOL_Length(byte ddolLength) {
        this.ddolLength = ddolLength;
    }
    public byte[] getDDOL() {
        return ddol;
    }
    public void setDDOL(byte[] ddol) {
        this.ddol = ddol;
    }
    public byte getMaxTargetPer() {
        return maxTargetPer;
    }
    public void setMaxTargetPer(byte maxTargetPer) {
        this.maxTargetPer = maxTargetPer;
    }
    public byte getTargetPer() {
        return targetPer;
    }
    public void setTargetPer(byte targetPer) {
        this.targetPer = targetPer;
    }
    public byte[] getFloorLimit() {
        return floorLimit;
    }
    public void setFloorLimit(byte[] floorLimit) {
        this.floorLimit = floorLimit;
    }
    public byte[] getThreshold() {
        return threshold;
    }
    public void setThreshold(byte[] threshold) {
        this.threshold = threshold;
    }
    public byte[] getTAC_Default() {
        return tacDefault;
    }
    public void setTAC_Default(byte[] tacDefault) {
        this.tacDefault = tacDefault;
    }
    public byte[] getTAC_Denial() {
        return tacDenial;
    }
    public void setTAC_Denial(byte[] tacDenial) {
        this.tacDenial = tacDenial;
    }
    public byte[] getTAC_Online() {
        return tacOnline;
    }
    public void setTAC_Online(byte[] tacOnline) {
        this.tacOnline = tacOnline;
    }

    public byte[] getTermCap() {
        return termCap;
    }
    public void setTermCap(byte[] termCap) {
        this.termCap = termCap;
    }
    public byte[] getAddTermCap() {
        return addTermCap;
    }
    public void setAddTermCap(byte[] addTermCap) {
        this.addTermCap = addTermCap;
    }
    public byte[] getTermCountryCode() {
        return termCountryCode;
    }
    public void setTermCountryCode(byte[] termCountryCode) {
        this.termCountryCode = termCountryCode;
    }
    public byte[] getTrnCurrencyCode() {
        return trnCurrencyCode;
    }
    public void setTrnCurrencyCode(byte[] trnCurrencyCode) {
        this.trnCurrencyCode = trnCurrencyCode;
    }

    public byte getTrnCurrencyExp() {
        return trnCurrencyExp;
    }
    public void setTrnCurrencyExp(byte trnCurrencyExp) {
        this.trnCurrencyExp = trnCurrencyExp;
    }
    public byte getTermType() {
        return termType;
    }
    public void setTermType(byte termType) {
        this.termType = termType;
    }
    public byte[] getMerCateCode() {
        return merCateCode;
    }
    public void setMerCateCode(byte[] merCateCode) {
        this.merCateCode = merCateCode;
    }
    public byte getTransCateCode() {
        return transCateCode;
    }
    public void setTransCateCode(byte transCateCode) {
        this.transCateCode = transCateCode;
    }
    public byte[] getEC_TFL() {
        return ecTfl;
    }
    public void setEC_TFL(byte[] ecTfl) {
        this.ecTfl = ecTfl;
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
    public byte[] getAcquirerID() {
        return acquirerId;
    }
    public void setAcquirerID(byte[] acquirerId) {
        this.acquirerId = acquirerId;
    }
    public byte[] getMerchId() {
        return merchId;
    }
    public void setMerchId(byte[] merchId) {
        this.merchId = merchId;
    }

    public byte[] getMerchName() {
        return merchName;
    }
    public void setMerchName(byte[] merchName) {
        this.merchName = merchName;
    }
    public byte[] getTermId() {
        return termId;
    }
    public void setTermId(byte[] termId) {
        this.termId = termId;
    }

    public byte[] getTrnReferCurrencyCode() {
        return trnReferCurrencyCode;
    }
    public void setTrnReferCurrencyCode(byte[] trnReferCurrencyCode) {
        this.trnReferCurrencyCode = trnReferCurrencyCode;
    }
    public byte getTrnReferCurrencyExp() {
        return trnReferCurrencyExp;
    }
    public void setTrnReferCurrencyExp(byte trnReferCurrencyExp) {
        this.trnReferCurrencyExp = trnReferCurrencyExp;
    }
    public byte[] getRiskManData() {
        return riskManData;
    }
    public void setRiskManData(byte[] riskManData) {
        this.riskManData = riskManData;
    }
    public byte getRiskManData_Length() {
        return riskManDataLength;
    }
    public void setRiskManData_Length(byte riskManDataLength) {
        this.riskManDataLength = riskManDataLength;
    }

    /**
     * Builds the text by repeated concatenation in a fixed order. Arrays and length bytes use
     * labels ending in '=', while the single-byte settings and TermAppVer use ':'. Each entry ends
     * with '|' except the final MerchName entry.
     */
    public String toString(){
        String str="";
        // Length bytes are concatenated as Java bytes, so they print as signed decimal: a stored
        // length of 0x90 (144) prints as -112, and only values up to 127 print as their unsigned
        // size.
        str += "AID_length="+ aidLength+ "|";
        str += "AID="+ BytesUtil.bytes2HexString(aid)+ "|";
        // Single-byte settings are wrapped in a one-element array so they go through the same hex
        // formatting as the arrays instead of printing as signed decimal.
        str += "AppSelIndicator:"+ BytesUtil.bytes2HexString(new byte[]{appSelIndicator})+ "|";
        str += "TerminalPriority:"+ BytesUtil.bytes2HexString(new byte[]{terminalPriority})+ "|";
        str += "TermAppVer:"+ BytesUtil.bytes2HexString(termAppVer) + "|";
        str += "TDOL_Length="+ tdolLength + "|";
        str += "TDOL="+ BytesUtil.bytes2HexString(tdol) + "|";
        str += "DDOL_Length="+ ddolLength+ "|";
        str += "DDOL="+ BytesUtil.bytes2HexString(ddol) + "|";
        str += "MaxTargetPer:"+ BytesUtil.bytes2HexString(new byte[]{maxTargetPer}) + "|";
        str += "TargetPer:"+ BytesUtil.bytes2HexString(new byte[]{targetPer}) + "|";
        str += "FloorLimit="+ BytesUtil.bytes2HexString(floorLimit) + "|";
        str += "Threshold="+ BytesUtil.bytes2HexString(threshold) + "|";
        str += "TAC_Default="+ BytesUtil.bytes2HexString(tacDefault) + "|";
        str += "TAC_Denial="+ BytesUtil.bytes2HexString(tacDenial) + "|";
        str += "TAC_Online="+ BytesUtil.bytes2HexString(tacOnline) + "|";
        str += "TermType:"+ BytesUtil.bytes2HexString(new byte[]{termType}) + "|";
        str += "TermCap="+ BytesUtil.bytes2HexString(termCap) + "|";
        str += "AddTermCap="+ BytesUtil.bytes2HexString(addTermCap) + "|";
        str += "TermCountryCode="+ BytesUtil.bytes2HexString(termCountryCode) + "|";
        str += "TrnCurrencyCode="+ BytesUtil.bytes2HexString(trnCurrencyCode) + "|";
        str += "TrnCurrencyExp:"+ BytesUtil.bytes2HexString(new byte[]{trnCurrencyExp}) + "|";
        str += "MerCateCode="+ BytesUtil.bytes2HexString(merCateCode) + "|";
        str += "TransCateCode:"+ BytesUtil.bytes2HexString(new byte[]{transCateCode}) + "|";
        str += "EC_TFL="+ BytesUtil.bytes2HexString(ecTfl) + "|";
        str += "RFCVMLimit="+ BytesUtil.bytes2HexString(rfcvmLimit) + "|";
        str += "RFOfflineLimit="+ BytesUtil.bytes2HexString(rfOfflineLimit) + "|";
        str += "RFTransLimit="+ BytesUtil.bytes2HexString(rfTransLimit) + "|";
        str += "TransProp="+ BytesUtil.bytes2HexString(transProp) + "|";
        str += "StatusCheck:"+ BytesUtil.bytes2HexString(new byte[]{statusCheck}) + "|";
        str += "TrnReferCurrencyCode="+ BytesUtil.bytes2HexString(trnReferCurrencyCode) + "|";
        str += "TrnReferCurrencyExp:"+ BytesUtil.bytes2HexString(new byte[]{trnReferCurrencyExp}) + "|";
        str += "RiskManData_Length="+ riskManDataLength + "|";
        str += "RiskManData="+ BytesUtil.bytes2HexString(riskManData) + "|";
        str += "AcquirerID="+ BytesUtil.bytes2HexString(acquirerId) + "|";
        // merchId and termId are decoded with the platform default charset rather than shown in
        // hex, so they print as whatever text that charset makes of their bytes.
        str += "MerchId="+ new String(merchId) + "|";
        str += "TermId="+ new String(termId)+ "|";
        // Starts null and is assigned in both the try and the catch path before it is appended.
        String str1 = null;
        try {
            // merchName is decoded as GBK, independent of the platform default used for merchId
            // and termId.
            str1 = new String(merchName, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If the runtime lacks GBK, the stack trace is printed and the name falls back to hex,
            // so the line is still produced.
            str1 = BytesUtil.bytes2HexString(merchName);
        }
        str += "MerchName="+ str1;

        return str;
    }
}
