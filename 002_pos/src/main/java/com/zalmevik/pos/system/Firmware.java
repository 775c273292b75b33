/*
 * Sends one query through the shared SPComm and maps the reply. A negative packetComm result is
 * returned as is, and a nonzero four-byte response code gives 0. Otherwise byte 6 gives 1 or 2,
 * and any other byte gives -10002.
 */
package com.zalmevik.pos.system;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesUtil;

public class Firmware {
    public static int getMagCardFeature() {
        SPComm spComm = SPComm.getInstance();
        byte[] cmdOut = new byte[100];
        int ret = spComm.packetComm((byte) 0x00, (byte)0x0d, (byte)0x2f, null, 0, cmdOut, 3000);
        if (ret < 0) {
            return ret;
        }

        int respCode = BytesUtil.bytes2Int(BytesUtil.subBytes(cmdOut, 0, 4));
        if (respCode == 0) {
            int len = (cmdOut[4] << 8) + (cmdOut[5]);
            if (6 > (len + 6)) {
                return -100001;
            }

            if (cmdOut[6] == 1) {
                return 1;
            } else if (cmdOut[6] == 2) {
                return 2;
            } else {
                return -10002;
            }
        }
        return 0;
    }
}
