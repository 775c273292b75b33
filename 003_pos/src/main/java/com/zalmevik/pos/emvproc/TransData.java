/*
 * Mutable holder for one transaction's parameters, which the EMV code reads. For example,
 * EmvCallbackRelay compares getTransFlow with EmvProc.PROC_SIMPLE to decide whether card-number
 * confirmation goes to the outer listener. Each field is set and read on its own, with no
 * validation and no rule tying fields together.
 */
package com.zalmevik.pos.emvproc;

public class TransData {
	/**
	 * String fields start as empty strings, so their getters return non-null until a setter stores
	 * null. Numeric and boolean fields start at 0 and false.
	 */
	private String merchantId = "";

	public long getAmount() {
		return this.amount;
	}

	/**
	 * Stored exactly as given: nothing here checks sign or range.
	 */
	private long amount;

	public byte getTransType() {
		return this.transType;
	}

	private boolean supportEC;

	private boolean mandatoryOnline;

	private boolean supportSM;
	private int inputType;
	/**
	 * A single signed byte, so only values from -128 to 127 can be held.
	 */
	private byte transType;
	/**
	 * Chooses the processing path; EmvCallbackRelay checks it against EmvProc.PROC_SIMPLE on each
	 * card-number confirmation.
	 */
	private int transFlow;
	private String merchantName = "";
	private String terminalId = "";
	private String tradeDate = "";
	private String tradeTime = "";
	private int serialNumber;

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public void setSupportEC(boolean supportEC) {
		this.supportEC = supportEC;
	}

	public String getMerchantId() {
		return this.merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public boolean isMandatoryOnline() {
		return this.mandatoryOnline;
	}

	public int getTransFlow() {
		return this.transFlow;
	}

	public void setTransFlow(int transFlow) {
		this.transFlow = transFlow;
	}

	public void setMandatoryOnline(boolean mandatoryOnline) {
		this.mandatoryOnline = mandatoryOnline;
	}

	public String getMerchantName() {
		return this.merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getTerminalId() {
		return this.terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public int getInputType() {
		return this.inputType;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public String getTradeDate() {
		return this.tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setTransType(byte transType) {
		this.transType = transType;
	}

	public String getTradeTime() {
		return this.tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public boolean isSupportEC() {
		return this.supportEC;
	}

	public int getSerialNumber() {
		return this.serialNumber;
	}

	public boolean isSupportSM() {
		return this.supportSM;
	}

	public void setSupportSM(boolean supportSM) {
		this.supportSM = supportSM;
	}

	@Override
	public String toString() {
		// Builds name=value pairs joined by '|' in a fixed order. An empty string field prints
		// nothing after its '=', e.g. "amount=100|merchantId=|merchantName=|...|supportSM=false".
		return new StringBuilder().append("amount=").append(this.amount)
				.append("|merchantId=").append(this.merchantId).toString()
				+ "|merchantName=" + this.merchantName + "|terminalId="
				+ this.terminalId + "|supportEC=" + this.supportEC
				+ "|tradeDate=" + this.tradeDate + "|tradeTime="
				+ this.tradeTime + "|mandatoryOnline=" + this.mandatoryOnline
				+ "|serialNumber=" + this.serialNumber + "|inputType="
				+ this.inputType + "|transFlow=" + this.transFlow
				+ "|transType=" + this.transType + "|supportSM="
				+ this.supportSM;
	}
}
