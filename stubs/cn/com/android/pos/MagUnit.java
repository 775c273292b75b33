/*
 * Stand-in (terminal, not the device's code): the magnetic stripe reader (cmd 0x03).
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MagUnit implements PosService.Unit {
	/** A track's status in the long read: read, or blank on the card. */
	public static final int TRACK_OK = 0, TRACK_BLANK = 1;

	private static final int STATUS_NO_CARD = 1, STATUS_READ_FAILED = 2;

	/** The tracks of the swipe not yet read (null for a blank track), or null when none is waiting. */
	private String[] tracks;
	private boolean readFails;

	/** A card swiped through the reader; a null track is blank on the card. */
	public void swipe(String track1, String track2, String track3) {
		tracks = new String[] { track1, track2, track3 };
		readFails = false;
	}

	/** A swipe that the reader cannot read. */
	public void swipeFailed() {
		tracks = new String[3];
		readFails = true;
	}

	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		switch (subCmd) {
		case 0x01: // open
			return PosService.reply(0);
		case 0x03: // reset
		case 0x05: // close
			tracks = null;
			return PosService.reply(0);
		case 0x04: // swiped?
			return PosService.reply(tracks == null ? STATUS_NO_CARD : 0);
		case 0x02: // read: lengths of tracks 1-3, then their data
		case 0x06: // read by kind: kind, track statuses, item count, items of tag, length, data
			if (tracks == null)
				return PosService.reply(STATUS_NO_CARD);
			String[] swiped = tracks;
			tracks = null;
			if (readFails)
				return PosService.reply(STATUS_READ_FAILED);
			return subCmd == 0x02 ? read(swiped) : readByKind(in[2], swiped);
		default:
			return null;
		}
	}

	private static byte[] read(String[] swiped) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] lengths = new byte[3];
		for (int i = 0; i < 3; i++) {
			byte[] track = bytes(swiped[i]);
			lengths[i] = (byte) track.length;
			data.writeBytes(track);
		}
		return PosService.reply(0, lengths, data.toByteArray());
	}

	/** Items: PAN, expiry and service code split from track 2 at its '=', then each track read. */
	private static byte[] readByKind(byte magKind, String[] swiped) {
		byte[] head = { magKind, 0, 0, 0, 0 };
		List<byte[]> parts = new ArrayList<>(List.of(head));
		String track2 = swiped[1] == null ? "" : swiped[1];
		int sep = track2.indexOf('=');
		if (sep >= 0) {
			parts.add(item(0x01, track2.substring(0, sep)));
			if (track2.length() >= sep + 5)
				parts.add(item(0x02, track2.substring(sep + 1, sep + 5)));
			if (track2.length() >= sep + 8)
				parts.add(item(0x03, track2.substring(sep + 5, sep + 8)));
		}
		for (int i = 0; i < 3; i++) {
			head[1 + i] = (byte) (swiped[i] == null ? TRACK_BLANK : TRACK_OK);
			if (swiped[i] != null)
				parts.add(item(0x81 + i, swiped[i]));
		}
		head[4] = (byte) (parts.size() - 1);
		return PosService.reply(0, parts.toArray(new byte[0][]));
	}

	private static byte[] item(int tag, String value) {
		byte[] data = bytes(value);
		byte[] item = new byte[2 + data.length];
		item[0] = (byte) tag;
		item[1] = (byte) data.length;
		System.arraycopy(data, 0, item, 2, data.length);
		return item;
	}

	private static byte[] bytes(String track) {
		return track == null ? new byte[0] : track.getBytes(StandardCharsets.US_ASCII);
	}
}
