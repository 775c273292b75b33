/*
 * Sits between EmvProc and an outer EmvListener. Selection, TLV setup, certificate and risk
 * callbacks get fixed replies sent straight back to EmvProc. Card-number confirmation and PIN
 * entry are either answered here or passed on, depending on transaction state. Online, finish and
 * error events always go to the outer listener. The relay holds no state of its own beyond the
 * three references.
 */
package com.zalmevik.pos.emvproc;

import android.os.Bundle;

import java.util.ArrayList;

/*
 * Answers most EMV callbacks directly on the EmvProc and forwards the rest
 * to the wrapped listener.
 */
final class EmvCallbackRelay implements EmvListener {
	private final TransData transData;
	private final EmvListener listener;
	private EmvProc emvProc;

	EmvCallbackRelay(EmvProc paramEmvProc, TransData paramTransData, EmvListener paramEmvListener) {
		this.emvProc = paramEmvProc;
		this.transData = paramTransData;
		this.listener = paramEmvListener;
	}

	@Override
	public final void onSelApp(ArrayList paramArrayList,
			boolean paramBoolean) {
		// Always answers with index 0, whatever the list or flag holds.
		this.emvProc.onSelAppResp(0);
	}

	@Override
	public final void onSetTLV() {
		this.emvProc.onSetTLVResp();
	}

	@Override
	public final void onConfirmCardNo(String paramString) {
		// transFlow is read from the TransData on every call, so a flow set after construction
		// still decides the route here.
		if (this.transData.getTransFlow() == EmvProc.PROC_SIMPLE){
			this.listener.onConfirmCardNo(paramString);
		}else{
			this.emvProc.onConfirmCardNoResp(true);
		}

	}

	@Override
	public final void onInputPin(boolean paramBoolean, int paramInt) {
		// When the flag is true, the reply is code 1 with a six-byte array of zeros, and the
		// listener never sees the call. Only the false case reaches the listener.
		if (paramBoolean)
			this.emvProc.onInputPinResp(1, new byte[6]);
		else
			this.listener.onInputPin(false, paramInt);
	}

	@Override
	public final void onCertVerify(String paramString1, String paramString2) {
		this.emvProc.onCertVerifyResp(1);
	}

	@Override
	public final void onRiskManage(String paramString1, String paramString2) {
		this.emvProc.onRiskManageResp(false);
	}

	@Override
	public final void onlineProc() {
		this.listener.onlineProc();
	}

	@Override
	public final void onTransFinish(int paramInt, Bundle paramBundle) {
		this.listener.onTransFinish(paramInt, paramBundle);
	}

	@Override
	public final void onErrorCode(int paramInt) {
		this.listener.onErrorCode(paramInt);
	}
}
