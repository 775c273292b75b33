package com.zalmevik.pos.magic;

/**
 * Holds the track data read by the MagCard class.
 * It is filled by <b>MagCard.Mag_Read</b>.
 */
public class TrackResult {
	/**
	 * Indexed directly by track number 1 to 3, so slots 0, 4 and 5 are never used.
	 */
	private int[] 	trackValid = new int[6];
	private byte[]	track1Data = new byte[0];
	private byte[]	track2Data = new byte[0];
	private byte[]	track3Data = new byte[0];
	
	/**
	 * Set the validation of the track. If the track has data, 
	 * then it is valid.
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
	 * Judge if the track is valid.
	 * @param track the number of the track.
	 * @return true means that the track is valid, otherwise the track is invalid. 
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
	 * Set the data in the track.
	 * @param track the number of the track.
	 * @param data the data array.
	 */
	final void setTrackData(int track, byte[] data){
		switch (track) {
			// The array is stored as given, not copied, so Mag_Read fills it after handing it
			// over.
			case 1 : track1Data = data;break;
			case 2 : track2Data = data;break;
			case 3 : track3Data = data;break;
		}
	}

	/**
	 * Get the data in the track. 
	 * @param track the number of the track.
	 * @return the byte data in track, if a track is invalid, it has no data inside;
	 * otherwise it has data inside.
	 */
	public byte[] getTrackData(int track){
		switch (track) {
			case 1:return track1Data;
			case 2:return track2Data;
			case 3:return track3Data;
			// An unknown track number returns a fresh empty array, never null.
			default: return new byte[0];
		}
	}

	
}
