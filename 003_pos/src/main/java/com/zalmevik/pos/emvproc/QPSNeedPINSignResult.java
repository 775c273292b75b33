/*
 * Carries the outcome of qpsCheck_IfNeedPINSign: a result code that is 0 when both flags were
 * computed and -1 when no parameters were saved, plus PIN and sign flags stored as ASCII '1' or
 * '0'.
 */
package com.zalmevik.pos.emvproc;

public class QPSNeedPINSignResult{

	private int pinSignResult;
	/**
	 * Defaults to byte 0, not '0', until a setter runs.
	 */
	private byte isQPSNeedPin;
	private byte isQPSNeedSign;
	
	/**
	 * @param pinSignResult the pinSignResult to set
	 */
	public void setQPSNeedPINSignResult(int pinSignResult) {
		this.pinSignResult = pinSignResult;
	}
	/**
	 * @return the pinSignResult
	 */
	public int getQPSNeedPINSignResult() {
		return pinSignResult;
	}
	/**
	 * @param isQPSNeedPin the isQPSNeedPin to set
	 */
	public void setIsQPSNeedPIn(byte isQPSNeedPin) {
		this.isQPSNeedPin = isQPSNeedPin;
	}
	/**
	 * @return the isQPSNeedPin
	 */
	public byte getIsQPSNeedPIn() {
		return isQPSNeedPin;
	}
	/**
	 * @param isQPSNeedSign the isQPSNeedSign to set
	 */
	public void setIsQPSNeedSign(byte isQPSNeedSign) {
		this.isQPSNeedSign = isQPSNeedSign;
	}
	/**
	 * @return the isQPSNeedSign
	 */
	public byte getIsQPSNeedSign() {
		return isQPSNeedSign;
	}
	
}
