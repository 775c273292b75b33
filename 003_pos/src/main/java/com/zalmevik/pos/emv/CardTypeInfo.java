/*
 * Holds only constants; nothing here creates values or checks them against these codes.
 */
package com.zalmevik.pos.emv;

public class CardTypeInfo {

    public static final int IC_CARD =	0;	//接触式IC卡
    public static final int CL_CARD =	1;	//非接触式IC卡
    public static final int MAG_CARD =	2;	//磁条卡
}
