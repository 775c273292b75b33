/*
 * Holds the terminal's fixed configuration for the EMV kernel. It covers merchant name and IDs,
 * terminal type and capability bytes, transaction-type settings, and single-byte switches such as
 * forced online, PSE selection and electronic cash checks. Its getters and setters only read and
 * write fields, so callers fill each value they need before handing the object on.
 */
package com.zalmevik.pos.emv;

import java.io.Serializable;

public class TerminalFixData implements Serializable {

    /**
     * Array fields have no initializer and stay null until set, unlike EmvCapk, whose arrays start
     * empty; reading merchName before setting it gives null.
     */
    private byte[] merchName; //商户名
    private byte[] merchId; //商户号
    private byte[] termId; //终端号
    private byte supportSm; //国密支持标志
    private byte terminalType; //终端类型
    private byte[] capability; //终端能力
    private byte[] exCapability; //附加终端能力
    private byte capTransType; //终端支持的交易类型
    /**
     * Single-byte flags also have no initializer, so any flag never set reads as 0.
     */
    private byte forceOnline; //强制联机
    private byte getDataPin; //获取密码支持
    private byte surportPseSel; //支持PSE选择方式
    private byte ectsi; //电子现金发卡行授权和终端支持指示
    private byte ecTermLimitCheck; //电子现金检查终端交易限额
    private byte[] ifdSerialNum; //IFD序列号
    private byte transTypeValue; //交易请求的交易类型
    /**
     * The stated default of 0 for supportAdvices and batchCapture comes only from Java's zero
     * default for byte fields; no code here assigns it.
     */
    private byte supportAdvices; //default:0
    private byte batchCapture; //default:0

    public byte[] getMerchName() {
        return merchName;
    }

    public void setMerchName(byte[] merchName) {
        this.merchName = merchName;
    }

    public byte[] getMerchId() {
        return merchId;
    }

    public void setMerchId(byte[] merchId) {
        this.merchId = merchId;
    }

    public byte[] getTermId() {
        return termId;
    }

    public void setTermId(byte[] termId) {
        this.termId = termId;
    }

    /**
     * Accessor names differ from field names in case and spelling: for example, getSupportSM reads
     * supportSm and getGetDataPIN reads getDataPin.
     */
    public byte getSupportSM() {
        return supportSm;
    }

    public void setSupportSM(byte supportSm) {
        this.supportSm = supportSm;
    }

    public byte getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(byte terminalType) {
        this.terminalType = terminalType;
    }

    public byte[] getCapability() {
        return capability;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getCapability.
     */
    public void setCapability(byte[] capability) {
        this.capability = capability;
    }

    public byte[] getExCapability() {
        return exCapability;
    }

    public void setExCapability(byte[] exCapability) {
        this.exCapability = exCapability;
    }

    public byte getCapTransType() {
        return capTransType;
    }

    public void setCapTransType(byte capTransType) {
        this.capTransType = capTransType;
    }

    public byte getForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(byte forceOnline) {
        this.forceOnline = forceOnline;
    }

    public byte getGetDataPIN() {
        return getDataPin;
    }

    public void setGetDataPIN(byte getDataPin) {
        this.getDataPin = getDataPin;
    }

    public byte getSurportPSESel() {
        return surportPseSel;
    }

    public void setSurportPSESel(byte surportPseSel) {
        this.surportPseSel = surportPseSel;
    }

    public byte getECTSI() {
        return ectsi;
    }

    public void setECTSI(byte ectsi) {
        this.ectsi = ectsi;
    }

    public byte getEC_TermLimitCheck() {
        return ecTermLimitCheck;
    }

    public void setEC_TermLimitCheck(byte ecTermLimitCheck) {
        this.ecTermLimitCheck = ecTermLimitCheck;
    }

    public byte[] getIFDSerialNum() {
        return ifdSerialNum;
    }

    public void setIFDSerialNum(byte[] ifdSerialNum) {
        this.ifdSerialNum = ifdSerialNum;
    }

    public byte getTransTypeValue() {
        return transTypeValue;
    }

    public void setTransTypeValue(byte transTypeValue) {
        this.transTypeValue = transTypeValue;
    }

    public byte getSupportAdvices() {
        return supportAdvices;
    }

    public void setSupportAdvices(byte supportAdvices) {
        this.supportAdvices = supportAdvices;
    }

    public byte getBatchCapture() {
        return batchCapture;
    }

    public void setBatchCapture(byte batchCapture) {
        this.batchCapture = batchCapture;
    }
}
