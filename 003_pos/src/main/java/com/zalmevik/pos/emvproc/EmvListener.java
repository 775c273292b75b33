/*
 * Callbacks a transaction flow implements to handle application selection, card number
 * confirmation, PIN entry, certificate checks, risk management, online processing, TLV setting,
 * errors and the final result with a Bundle of transaction details.
 */
package com.zalmevik.pos.emvproc;

import android.os.Bundle;

import java.util.ArrayList;

public interface EmvListener {
	
	public abstract void onSelApp(ArrayList<String> appList, boolean firstSelect);
	
	public abstract void onConfirmCardNo(String cardNo);
	
	public abstract void onInputPin(boolean onlinePin, int remainCnt);
	
	public abstract void onCertVerify(String certType, String certNo);
	
	public abstract void onRiskManage(String pan, String track2);

	public abstract void onTransFinish(int ret, Bundle emvTransInfo);

	public abstract void onErrorCode(int errorCode);

	public abstract void onlineProc();

	public abstract void onSetTLV();
}
