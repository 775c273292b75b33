/*
 * Holds the raw track bytes from one swipe and derives fields from them by splitting at '=': PAN,
 * expiry, service code and a one-character serial. The PAN and expiry fall back to track 3 when
 * track 2 is missing or has no '='. getTrack2 and getTrack3 with a mode return a copy whose
 * 16-character window is replaced by a DES result from Ped, and record the outcome for getError.
 */
package com.zalmevik.pos.cardreader;

import com.zalmevik.pos.ped.Ped;

import java.util.Arrays;

public class MagCardResult {

    /**
     * 成功
     */
    public static final int MAG_OK = 0;

    /**
     * 读磁卡 失败
     */
    public static final int MAG_CARD_FAIL = -1000;

    /**
     * 读不到磁卡
     */
    public static final int MAG_CARD_MISS = -1001;

    /**
     * 无磁卡轨道数据
     */
    public static final int MAG_CARD_NO_DATA = -1002;

    /**
     * Last outcome of a getTrack2 or getTrack3 call that takes a mode; stays MAG_OK until one
     * runs.
     */
    private int result = 0;
    private byte[] track1 = null;
    private byte[] track2 = null;
    private byte[] track3 = null;

    public int setTrack1(byte[] data) {
        track1 = data;
        return 0;
    }

    public int setTrack2(byte[] data) {
        track2 = data;
        return 0;
    }

    public int setTrack3(byte[] data) {
        track3 = data;
        return 0;
    }

    /**
     * With track 2 "1234567890123456=2512101" the PAN is "1234567890123456". The track 3 fallback
     * drops the first two characters before '='.
     */
    public String getPAN() {
        String _t2 = null;
        if (track2 != null) {
            _t2 = new String(track2);
            int dix = _t2.indexOf('=');
            if (dix != -1) {
                _t2 = _t2.substring(0, dix);
                return _t2;
            }
        }
        if (track3 != null) {
            _t2 = new String(track3);
            int dix = _t2.indexOf('=');
            if (dix != -1)
                return _t2.substring(2, dix);
        }
        return null;
    }

    /**
     * Takes the four characters after '=' on track 2, so "=2512" gives "2512"; track 3 uses
     * offsets 36 to 39 past '='. Each case assumes the track runs that far past '='.
     */
    public String getExpiredDate() {
        String _t2 = null;
        if (track2 != null) {
            _t2 = new String(track2);
            int dix = _t2.indexOf('=');
            if (dix != -1)
                return _t2.substring(dix + 1, dix + 5);
        }
        if (track3 != null) {
            _t2 = new String(track3);
            int dix = _t2.indexOf('=');
            if (dix != -1)
                return _t2.substring(dix + 36, dix + 40);
        }
        return null;
    }

    /**
     * Three characters starting five past '=', after the four-digit expiry, so "=2512101" gives
     * "101". Returns null when track 2 is absent or lacks '='.
     */
    public String getSvr() {
        if (track2 == null)
            return null;
        String ret = null;
        String _t2 = new String(track2);
        int dix = _t2.indexOf('=');
        if (dix != -1)
            ret = _t2.substring(dix + 5, dix + 8);
        return ret;
    }

    /**
     * The single character 40 past '=' on track 3, or null when track 3 is absent or lacks '='.
     */
    public String getCardSN() {
        if (track3 == null)
            return null;
        String ret = null;
        String _t2 = new String(track3);
        int dix = _t2.indexOf('=');
        if (dix != -1)
            ret = _t2.substring(dix + 40, dix + 41);
        return ret;
    }

    public byte[] getTrack1() {
        return track1;
    }

    public byte[] getTrack2() {
        return track2;
    }

    public byte[] getTrack3() {
        return track3;
    }

    public byte[] getTrack2(int encryptMode) {
        if (track2 == null) {
            result = MAG_CARD_NO_DATA;
            return null;
        }
        // Works on a copy so the stored track keeps its '=' and original digits; each '=' becomes
        // 'D' before encryption.
        byte[] tmp = new byte[track2.length];
        System.arraycopy(track2, 0, tmp, 0, track2.length);
        for (int i = 0; i < track2.length; i++)
            if (tmp[i] == '=')
                tmp[i] = 'D';
        result = encryptTrack(tmp, (byte) encryptMode);
        if (result == MAG_OK)
            return tmp;
        else {
            // A track under 17 bytes yields eight 0xFF bytes instead of null. Any other failure,
            // including a nonzero code from Ped, gives null, with the code available from
            // getError.
            if (result == MAG_CARD_MISS) {
                byte[] b = {-1, -1, -1, -1, -1, -1, -1, -1};
                return b;
            } else
                return null;
        }
    }

    public byte[] getTrack3(int encryptMode) {
        if (track3 == null) {
            result = MAG_CARD_NO_DATA;
            return null;
        }
        byte[] tmp = new byte[track3.length];
        System.arraycopy(track3, 0, tmp, 0, track3.length);
        for (int i = 0; i < track3.length; i++)
            if (tmp[i] == '=')
                tmp[i] = 'D';
        result = encryptTrack(tmp, (byte) encryptMode);
        if (result == MAG_OK)
            return tmp;
        else if (result == MAG_CARD_MISS) {
            byte[] b = {-1, -1, -1, -1, -1, -1, -1, -1};
            return b;
        } else
            return null;
    }

    public int getError() {
        return result;
    }

    /**
     * Returns the value of one hex character. ':' through '?' also map to 10 to 15, so '=' gives
     * 13 like 'D'; any other character gives 15.
     */
    private static byte hexToNibble(byte data) {
        byte re = 0x0F;
        if ((data >= '0') && (data <= '9'))
            re = (byte) (data - '0');
        else if ((data >= 'A') && (data <= 'F'))
            re = (byte) (data - 'A' + 10);
        else if ((data >= 'a') && (data <= 'f'))
            re = (byte) (data - 'a' + 10);
        else if (data > '9' && data <= '?')
            re = (byte) (data - '0');
        return re;
    }

    /**
     * Encrypts a 16-character window in place. The window ends two bytes before the end for even
     * lengths and one byte before for odd ones, so a 38-byte or a 37-byte track both use bytes 20
     * to 35. The window is packed into 8 bytes and passed to Ped_desEncByKey with encryptMode. The
     * 8-byte output is then expanded back into 16 uppercase hex characters over the same window.
     */
    private int encryptTrack(byte[] track, byte encryptMode) {
        byte[] tracktem = new byte[16];
        int len = track.length;
        if (len < 17)
            return MAG_CARD_MISS;
        if ((len % 2) == 0)
            System.arraycopy(track, len - 18, tracktem, 0, 16);
        else
            System.arraycopy(track, len - 17, tracktem, 0, 16);
        byte[] p_in = tracktem;
        byte[] p_out = new byte[(p_in.length + 1) / 2];
        if ((p_in.length & 1) == 1) {
            byte[] dest = Arrays.copyOf(p_in, p_in.length + 1);
            dest[p_in.length] = '0';
            p_in = dest;
        }

        // Packs two characters per byte, high nibble first, so "3F" becomes 0x3F.
        for (int i = 0; i < p_out.length; i++) {
            int start1 = i << 1;
            p_out[i] |= (byte) (hexToNibble(p_in[(start1 + 1)]) | hexToNibble(p_in[start1]) << 4);
        }

        tracktem = p_out;
        p_out = new byte[8];
        Ped ped = new Ped();
        int rt = ped.Ped_desEncByKey((byte) 2, (byte) encryptMode, (byte) 0, (byte) 2, tracktem, p_out);
        // A nonzero Ped code leaves the track copy unchanged and is returned as the error.
        if (rt != 0)
            return rt;
        tracktem = p_out;
        p_out = new byte[p_out.length << 1];
        int i;
        for (i = 0; i < tracktem.length; i++) {
            int start1 = i << 1;
            // Unpacks each output byte into uppercase hex, high nibble first, so 0xA7 becomes
            // "A7".
            int nibble = (tracktem[i] & (byte) 0xF0) >> 4 & (byte) 0x0F;
            if (nibble <= 9)
                p_out[start1] = (byte) (nibble + '0');
            else
                p_out[start1] = (byte) (nibble + 'A' - 10);
            nibble = tracktem[i] & (byte) 0x0F;
            if (nibble <= 9)
                p_out[(start1 + 1)] = (byte) (nibble + '0');
            else
                p_out[(start1 + 1)] = (byte) (nibble + 'A' - 10);
        }
        tracktem = p_out;
        for (i = 0; i < tracktem.length; i++) {
            if ((len % 2) == 0)
                System.arraycopy(tracktem, 0, track, len - 18, 16);
            else
                System.arraycopy(tracktem, 0, track, len - 17, 16);
        }
        return MAG_OK;
    }
}
