/*
 * Maps each MagCard reader error code, written as its decimal string, to a fixed message text. The
 * constructor fills every entry, and the LinkedHashMap base keeps them in the order listed, so
 * lookups must use Integer.toString of the code.
 */
package com.zalmevik.pos.magic;

import java.util.LinkedHashMap;

final class MagErrorMessages extends LinkedHashMap {

	
	MagErrorMessages(){
		put(Integer.toString(MagCard.MAG_FAIL_SP),"\u521b\u5efa\u901a\u4fe1\u4ee3\u7406\u5931\u8d25");
		put(Integer.toString(MagCard.MAG_FAIL_COMM),"\u901a\u4fe1\u9519\u8bef");
		put(Integer.toString(MagCard.MAG_NOT_OPEN),"\u6ca1\u6709\u6253\u5f00\u78c1\u5361\u9605\u8bfb\u5668");
		put(Integer.toString(MagCard.MAG_FAIL_OPEN),"\u78c1\u6761\u9605\u8bfb\u5668\u6253\u5f00\u5931\u8d25");
		put(Integer.toString(MagCard.MAG_FAIL_CLOSE),"\u78c1\u6761\u9605\u8bfb\u5668\u5173\u95ed\u5931\u8d25");
		put(Integer.toString(MagCard.MAG_FAIL_RESET),"\u78c1\u6761\u9605\u8bfb\u5668\u590d\u4f4d\u5931\u8d25");
		put(Integer.toString(MagCard.CARD_ERR_NO_CARD),"\u6ca1\u6709\u5237\u78c1\u5361");
	}
}
