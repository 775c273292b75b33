package com.zalmevik.pos.magic;

/**
 * 磁卡读取结果。
 */
public class TrackResult {
    /**
     * Sized 6 but only slots 1 to 3 are used; index 0 and anything above 3 are ignored by the
     * setters and read as invalid.
     */
    private int[] trackValid = new int[6];
    private int[] trackStatus = new int[6];
    /**
     * Every array starts empty, never null, so callers can read any field without a null check
     * even before a read.
     */
    private byte[] track1Data = new byte[0];
    private byte[] track2Data = new byte[0];
    private byte[] track3Data = new byte[0];
    private byte[] pan = new byte[0];
    private byte[] expiredDate = new byte[0];
    private byte[] svr = new byte[0];
    private byte[] cardSN = new byte[0];

    private int type = 0;

    /**
     * setMagType
     * 设置磁卡类型。
     *
     * @param type1 磁卡类型。
     */
    final void setMagType(int type1) {
        // Set only when a read succeeds: 0 for the two-argument read, the device's kind plus one
        // for the four-argument read.
        type = type1;
    }

    /**
     * getMagType
     * 获取磁卡类型。
     *
     * @return 磁卡类型。
     */
    public int getMagType() {
        return type;
    }

    /**
     * setTrackStatus
     * 设置磁道错误信息
     *
     * @param index   磁道号。
     * @param trackerr 错误信息。
     */
    public void setTrackStatus(int index, int trackerr) {
        // Index out of 1 to 3 is ignored without error.
        if (index > 0 && index <= 3) {
            trackStatus[index] = trackerr;
        }
    }

    /**
     * getTrackStatus
     * 获取磁道错误信息
     *
     * @param index 磁道号。
     * @return 错误信息。
     */
    public int getTrackStatus(int index) {
        if (index > 0 && index <= 3) {
            return trackStatus[index];
        }
        // -1 marks an index out of 1 to 3, not a status sent by the device.
        return -1;
    }

    /**
     * setPAN
     * 设置磁卡PAN信息。
     *
     * @param PAN PAN。
     */
    final void setPAN(byte[] PAN) {
        // The array is stored as given, not copied, so changing it later changes what this object
        // returns.
        pan = PAN;
    }

    /**
     * getPAN
     * 获取磁卡部分信息。
     *
     * @return PAN。
     */
    public byte[] getPAN() {
        return pan;
    }

    /**
     * setExpiredDate
     * 设置磁卡ExpiredDate信息。
     *
     * @param expiredDate1 expiredDate。
     */
    final void setExpiredDate(byte[] expiredDate1) {
        expiredDate = expiredDate1;
    }

    /**
     * getExpiredDate
     * 获取磁卡部分信息。
     *
     * @return ExpiredDate。
     */
    public byte[] getExpiredDate() {
        return expiredDate;
    }

    /**
     * setSvr
     * 设置磁卡Svr信息。
     *
     * @param svr1 Svr。
     */
    final void setSvr(byte[] svr1) {
        svr = svr1;
    }

    /**
     * getSvr
     * 获取磁卡部分信息。
     *
     * @return Svr。
     */
    public byte[] getSvr() {
        return svr;
    }

    /**
     * setCardSN
     * 设置磁卡CardSN信息。
     *
     * @param cardSN1 CardSN。
     */
    final void setCardSN(byte[] cardSN1) {
        cardSN = cardSN1;
    }

    /**
     * getCardSN
     * 获取磁卡部分信息。
     *
     * @return CardSN。
     */
    public byte[] getCardSN() {
        return cardSN;
    }

    /**
     * setTrackValid
     * 设置磁道数据是否可用。
     *
     * @param track the number of the track.
     * @param validity 0 means that the track has no data, 1 means
     * that the track has data.
     */
    final void setTrackValid(int track, int validity){
        // Track numbers outside 1 to 3 are ignored without any error.
        if (track > 0 && track <= 3) {
            trackValid[track] = validity;
        }
    }

    /**
     * isTrackValid
     * 获取磁道数据是否可用。
     *
     * @param track the number of the track.
     * @return 是否可用。
     */
    public boolean isTrackValid(int track){
        if (track > 0 && track <= 3) {
            // Only the value 1 counts as valid; any other stored value reads as invalid.
            if (trackValid[track] == 1)
                return true;
            else
                return false;
        }
        else
            return false;
    }

    /**
     * setTrackData
     * 设置磁道数据。
     *
     * @param index 磁道号。
     * @param data  磁道数据。
     */
    final void setTrackData(int index, byte[] data) {
        // Other indexes are ignored, matching the 1 to 3 range of the validity and status arrays.
        switch (index) {
            case 1:
                track1Data = data;
                break;
            case 2:
                track2Data = data;
                break;
            case 3:
                track3Data = data;
                break;
            default:
                break;
        }
    }

    /**
     * getTrackData
     * 获取磁道数据。
     *
     * @param index 磁道号。
     * @return 磁道数据。
     */
    public byte[] getTrackData(int index) {
        switch (index) {
            case 1:
                return track1Data;
            case 2:
                return track2Data;
            case 3:
                return track3Data;
            default:
                // An unknown index gives a new empty array, never null.
                return new byte[0];
        }
    }

}
