/*
 * Decides, for a contactless transaction, whether PIN entry can be skipped and whether the
 * signature and slip rule applies. qpsCheck_ParamUpdate must run first: it stores the flags and
 * amount limits in a private SharedPreferences file and, when support is on, saves a BIN list
 * through CardBinData. qpsCheck_IfNeedPINSign reads those values back, takes currency, tag data
 * and the amount from the shared EmvProc, consults the B or C BIN list, and returns a
 * QPSNeedPINSignResult holding two '0'/'1' flags. Both this class and CardBinData stay bound to
 * the first Context supplied.
 */
package com.zalmevik.pos.emvproc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalmevik.pos.util.BytesArray;
import com.zalmevik.pos.util.BytesUtil;

import java.util.Map;

public class QPSCheckProc {

	private static QPSCheckProc instance = null;
	private Context context;
	private CardBinData cardBinData;
	private EmvProc emvProc = null;
	/**
	 * Transaction type codes matched against ucTransType: only pinTransType runs the PIN checks,
	 * and only signTransType uses the caller's amount for the slip check.
	 */
	private byte signTransType = 2;
	private byte pinTransType = 4;
	
	/**
	 * 初始化相关变量
	 * @param context
	 */
	private QPSCheckProc(Context context) {
		this.context = context;
		// The EmvProc instance supplies currency, tag values and the transaction amount during
		// each check.
		emvProc = EmvProc.getInstance();
		cardBinData = CardBinData.getInstance(this.context);
	}

	/**
	 * get QPSCheckProc instance
	 * @param context
	 * @return QPSCheckProc
	 */
	public static QPSCheckProc getInstance(Context context) {
		if(instance == null ){
			instance = new QPSCheckProc(context);
		}
		return instance;
	}

	private static boolean isQpsAid(String aid){
		// Prefix match on the hex AID; a match lets the B-list branch skip the BIN lookup and lets
		// other currencies skip PIN within the limit.
		if(aid.startsWith("A000000333010102") || aid.startsWith("A000000333010103")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * QPS参数更新 
	 * @param qps_bisCDCVM
	 * @param qps_bisSupport
	 * @param qps_lNoPinAmount
	 * @param qps_bisBINB
	 * @param qps_bisTradeNoPrint
	 * @param qps_lTradePrintAmount
	 * @param qps_aucHisenseCardBin
	 * @return 0 succeed
	 */
	public int qpsCheck_ParamUpdate(boolean qps_bisCDCVM, boolean qps_bisSupport, long qps_lNoPinAmount, boolean qps_bisBINB,
			boolean qps_bisTradeNoPrint, long qps_lTradePrintAmount, byte[][] qps_aucHisenseCardBin)
	{
		//保存binB或者binC
		if((qps_bisSupport) && (qps_aucHisenseCardBin != null && qps_aucHisenseCardBin.length > 0))
			if(cardBinData.SetCardBin(qps_aucHisenseCardBin, qps_bisBINB) == false)
				return -1;
		
		// Reached only when the BIN save succeeded or was skipped; a failed save returns -1 before
		// any parameter is stored.
		Log.w("qpsCheck_ParamUpdate----qps_bisCDCVM----", qps_bisCDCVM+"");
		Log.w("qpsCheck_ParamUpdate----qps_bisSupport----", qps_bisSupport+"");
		Log.w("qpsCheck_ParamUpdate----qps_bisBINB----", qps_bisBINB+"");
		Log.w("qpsCheck_ParamUpdate----qps_lNoPinAmount----", qps_lNoPinAmount+"");
		Log.w("qpsCheck_ParamUpdate----qps_lTradePrintAmount----", qps_lTradePrintAmount+"");
		//保存qps参数到配置文件
		SharedPreferences  pref = context.getSharedPreferences("QpsParam_Hisense", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("qps_bisCDCVM", qps_bisCDCVM);
		editor.putBoolean("qps_bisSupport", qps_bisSupport);
		editor.putBoolean("qps_bisBINB", qps_bisBINB);
		editor.putBoolean("qps_bisTradeNoPrint", qps_bisTradeNoPrint);
		editor.putLong("qps_lNoPinAmount", qps_lNoPinAmount);
		editor.putLong("qps_lTradePrintAmount", qps_lTradePrintAmount);
		// commit() writes synchronously so the next check sees the new values; its result is
		// ignored and 0 is always returned here.
		editor.commit();
		
		return 0;
	}
	
	/**
	 * QPS交易前是否免PIN签名检查
	 * @param ucTransType
	 * @param pszPAN
	 * @param lTransAmount
	 * @return
	 */
	public QPSNeedPINSignResult qpsCheck_IfNeedPINSign(byte ucTransType, String pszPAN, long lTransAmount)
	{
		QPSNeedPINSignResult mQPSNeedPINSignResult = new QPSNeedPINSignResult();;
		boolean qps_bisCDCVM = false;	//是否需要持卡人认证
		boolean qps_bisSupport = false;	//是否需要QPS
		long qps_lNoPinAmount = -1;	//免密金额上限
		boolean qps_bisBINB = false;	//是否binB
		boolean qps_bisTradeNoPrint = false;	//小额凭证免打印 true:开启小额免签功能
		long qps_lTradePrintAmount = -1;	//签名额度：小于此金额，不打印凭条
		
		SharedPreferences pref = context.getSharedPreferences("QpsParam_Hisense", Context.MODE_PRIVATE);
		qps_bisCDCVM = pref.getBoolean("qps_bisCDCVM", false);
		qps_bisSupport = pref.getBoolean("qps_bisSupport", false);
		qps_lNoPinAmount = pref.getLong("qps_lNoPinAmount", -1);
		qps_bisBINB = pref.getBoolean("qps_bisBINB", false);
		qps_bisTradeNoPrint = pref.getBoolean("qps_bisTradeNoPrint", false);
		qps_lTradePrintAmount = pref.getLong("qps_lTradePrintAmount", -1);
		// -1 is the read default for amounts never saved, so a check before any parameter update
		// reports both flags '0' and result -1.
		if((qps_lNoPinAmount == -1) || (qps_lTradePrintAmount == -1))
		{
			mQPSNeedPINSignResult.setIsQPSNeedPIn((byte)'0');
			mQPSNeedPINSignResult.setIsQPSNeedSign((byte)'0');
			mQPSNeedPINSignResult.setQPSNeedPINSignResult(-1);
			return mQPSNeedPINSignResult;
		}
		Log.w("qpsCheck_IfNeedPINSign----qps_bisCDCVM----", qps_bisCDCVM+"");
		Log.w("qpsCheck_IfNeedPINSign----qps_bisSupport----", qps_bisSupport+"");
		Log.w("qpsCheck_IfNeedPINSign----qps_bisBINB----", qps_bisBINB+"");
		Log.w("qpsCheck_IfNeedPINSign----qps_lNoPinAmount----", qps_lNoPinAmount+"");
		Log.w("qpsCheck_IfNeedPINSign----qps_lTradePrintAmount----", qps_lTradePrintAmount+"");
		
		// Only the PIN transaction type can skip PIN; every other type gets '0'.
		if(ucTransType==pinTransType)
		{
			boolean isNoNeedPin = false;
			
			//check currency
			Map<String, String> pxCurrency = null;
			pxCurrency = emvProc.clss_getCurrency();
			String Curr = pxCurrency.get("9F51");
			String Sec_Curr = pxCurrency.get("DF71");
			
			Log.w("DEBUG","===isQPSNoNeedPin currency:"+Curr+", sec_currency:"+Sec_Curr );

			byte [] bcdTag = {(byte)0x9F, (byte)0x6C};
			byte []  cdcvm=new byte[2];
			cdcvm[0]=0;
			BytesArray tlvArray = new BytesArray();
			// If tag 9F6C is unavailable, cdcvm keeps its two-byte default whose first byte has
			// bit 0x80 clear.
			int ret = emvProc.getTLVData(bcdTag, tlvArray);
			if (ret == 0)
				cdcvm = tlvArray.getData();	
	
			// With the CDCVM flag on, first-byte bit 0x80 clear and second-byte bit 0x80 set skips
			// PIN whatever the amount, currency or BIN.
			if(qps_bisCDCVM && cdcvm != null && ((cdcvm[0] & 0x80) != 0x80) && ((cdcvm[1] & 0x80) == 0x80)){
				Log.w("DEBUG","===isQPSNoNeedPin (cdcvm[0] & 0x80) != 0x80) && ((cdcvm[1] & 0x80) == 0x80))");
				isNoNeedPin = true;
			}else if(qps_bisSupport){

				// The amount comes from EmvProc, not from lTransAmount.
				long amount = emvProc.getTransData().getAmount();
				
				String aid ;
				byte[] bcdTag2 = {(byte)0x4F};
				BytesArray tlvArray2 = new BytesArray();
				int ret2 = emvProc.getTLVData(bcdTag2, tlvArray2);
				// Without tag 4F, read as the AID, PIN is required.
				if (ret2 == 0) {
					aid = tlvArray2.toHexString();		
				
					Log.w("DEBUG","===isQPSNoNeedPin aid:"+aid+"\n amount:"+amount+"\n limit:"+qps_lNoPinAmount+"\n CardBinA flag:false"+"\n CardBinB flag:"+qps_bisBINB+"\n cdcvm: "+BytesUtil.bytes2HexString(cdcvm));
					
					// Both currency tags empty, or either equal to "0156", selects the BIN-list
					// branch; any other value goes to the AID and cdcvm branch.
					if((TextUtils.isEmpty(Curr) && TextUtils.isEmpty(Sec_Curr)) || (Curr != null && "0156".equals(Curr)) || (Sec_Curr != null && "0156".equals(Sec_Curr))){
						// 人民币或未指定币种
						if(qps_bisBINB){
							Log.w("DEBUG","===isQPSNoNeedPin cardbinB flag = true");
							// Needs a QPS AID or a B-list PAN plus an amount at or below the
							// limit: with limit 30000, amount 30000 skips PIN and 30001 requires
							// it.
							if(isQpsAid(aid) || cardBinData.isInCardBinB(pszPAN)){
								Log.w("DEBUG","===isQPSNoNeedPin isInCardBinB = true");
								if(amount <= qps_lNoPinAmount){
									isNoNeedPin = true;
								}else{
									isNoNeedPin = false;
								}
							}else{
								isNoNeedPin = false;	
							}
						}else{
							Log.w("DEBUG","===isQPSNoNeedPin cardbinB flag = false");
							// The C list works as an exclusion here: a PAN found in it always
							// needs PIN, any other PAN skips it within the limit.
							if(!cardBinData.isInCardBinC(pszPAN) && amount <= qps_lNoPinAmount){
								isNoNeedPin = true;
							}else{
								isNoNeedPin = false;
							}
						}
					}else{
						// 外卡
						Log.w("DEBUG","===isQPSNoNeedPin 外卡：currency"+Curr+", sec_currency"+Sec_Curr);
						// A QPS AID within the limit skips PIN; otherwise bit 0x80 of the first
						// cdcvm byte decides, with no amount limit.
						if(isQpsAid(aid) && amount <= qps_lNoPinAmount){
							isNoNeedPin = true;
						}else{
							if((cdcvm[0] & 0x80) != 0x80){
								isNoNeedPin = true;
							}else{
								isNoNeedPin = false;
							}
						}
					}
				} else {
					isNoNeedPin = false;
				}
			}else{
				isNoNeedPin = false;
			}
			
			// '1' is stored when PIN can be skipped and '0' when it is required.
			if(isNoNeedPin)
				mQPSNeedPINSignResult.setIsQPSNeedPIn((byte)'1');
			else
				mQPSNeedPINSignResult.setIsQPSNeedPIn((byte)'0');
			
		}else{
			mQPSNeedPINSignResult.setIsQPSNeedPIn((byte)'0');
		}
		
		// The slip flag is computed apart from the PIN result and applies to every transaction
		// type while the no-print option is on.
		if(qps_bisTradeNoPrint)
		{
			boolean isNeekSign = false;
			// The sign type compares the caller's lTransAmount, other types the EmvProc amount; an
			// amount equal to the limit counts as within it.
			if (ucTransType == signTransType)
			{
				if (lTransAmount <= qps_lTradePrintAmount){
					isNeekSign = true;
				}else{
					isNeekSign = false;
				}
			}else{
				long amount = emvProc.getTransData().getAmount();
				if (amount <= qps_lTradePrintAmount){
					isNeekSign = true;
				}else{
					isNeekSign = false;
				}
			}

			if(isNeekSign)
				mQPSNeedPINSignResult.setIsQPSNeedSign((byte)'1');
			else
				mQPSNeedPINSignResult.setIsQPSNeedSign((byte)'0');
		}else{
			mQPSNeedPINSignResult.setIsQPSNeedSign((byte)'0');
		}
		
		// 0 marks that both flags came from saved parameters.
		mQPSNeedPINSignResult.setQPSNeedPINSignResult(0);
		return mQPSNeedPINSignResult;
	}
}
