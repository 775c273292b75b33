/*
 * Builds a lookup table from each serial-communication error code defined on MagCard, written as
 * its decimal string, to a fixed message text. The whole table is filled once in the constructor,
 * so a new instance is ready to query with get on a code string. Because the base is a
 * LinkedHashMap, iteration returns the entries in the order they are put below.
 */
package com.zalmevik.pos.magic;

import java.util.LinkedHashMap;

final class CommErrorMessages extends LinkedHashMap {
	/**
	 * Keys are strings, not Integer objects, so a lookup must pass Integer.toString of the code;
	 * passing a boxed Integer finds nothing. If two constants share a value, the later put
	 * replaces the earlier text but keeps the first entry's position.
	 */
	CommErrorMessages() {
		put(Integer.toString(MagCard.ERROR_SPCOMM_SERV), "\u83b7\u53d6\u8bbe\u5907\u670d\u52a1\u9519\u8bef");
		put(Integer.toString(MagCard.ERROR_SPCOMM_OPEN), "\u6253\u5f00\u901a\u8baf\u7aef\u53e3\u9519\u8bef");
		put(Integer.toString(MagCard.ERROR_SPCOMM_SETPARA), "\u901a\u8baf\u7aef\u53e3\u53c2\u6570\u8bbe\u7f6e\u9519\u8bef");
		put(Integer.toString(MagCard.ERROR_SPCOMM_WRITE), "\u53d1\u9001\u6570\u636e\u5931\u8d25");
		put(Integer.toString(MagCard.ERROR_SPCOMM_READ), "\u63a5\u6536\u6570\u636e\u5931\u8d25");
		put(Integer.toString(MagCard.ERROR_SPCOMM_WRTIMEO), "\u53d1\u9001\u6570\u636e\u8d85\u65f6");
		put(Integer.toString(MagCard.ERROR_SPCOMM_RDTIMEO), "\u63a5\u6536\u6570\u636e\u8d85\u65f6");
		put(Integer.toString(MagCard.ERROR_SPCOMM_STX), "\u6570\u636e\u5305STX\u5931\u8d25");
		put(Integer.toString(MagCard.ERROR_SPCOMM_ETX), "\u6570\u636e\u5305ETX\u5931\u8d25");
		put(Integer.toString(MagCard.ERROR_SPCOMM_LEN), "\u63a5\u6536\u6570\u636e\u957f\u5ea6\u9519\u8bef1");
		put(Integer.toString(MagCard.ERROR_SPCOMM_CMD), "\u6570\u636e\u5305\u547d\u4ee4\u9519");
		put(Integer.toString(MagCard.ERROR_SPCOMM_IND), "\u6570\u636e\u5305\u6307\u793a\u7b26\u9519\u8bef");
		put(Integer.toString(MagCard.ERROR_SPCOMM_CRC), "\u6570\u636e\u5305\u6821\u9a8c\u9519\u8bef");
		put(Integer.toString(MagCard.ERROR_SPCOMM_RESPCODE_LEN), "\u6570\u636e\u5305\u54cd\u5e94\u957f\u5ea6\u592a\u5c0f");
		put(Integer.toString(MagCard.ERROR_SPCOMM_SUBCMD), "\u6570\u636e\u5305\u5b50\u547d\u4ee4\u9519\u8bef");
		put(Integer.toString(MagCard.ERROR_SPCOMM_SEQ), "\u6570\u636e\u5305\u5e8f\u53f7\u9519\u8bef");
		put(Integer.toString(MagCard.ERROR_SPCOMM_LEN2), "\u63a5\u6536\u6570\u636e\u957f\u5ea6\u9519\u8bef2");
		put(Integer.toString(MagCard.ERROR_SPCOMM_LEN3), "\u63a5\u6536\u6570\u636e\u957f\u5ea6\u9519\u8bef3");
	}
}
