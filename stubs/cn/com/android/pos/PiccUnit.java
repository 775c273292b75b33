/*
 * Stand-in (terminal, not the device's code): the contactless reader and its card (cmd 0x02 but sub 0x06).
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

import java.util.Arrays;

public class PiccUnit implements PosService.Unit {
	/** Card types as the reader reports them. */
	public static final byte TYPE_A = 0x01, TYPE_B = 0x02, TYPE_M1 = 0x20;

	private static final int STATUS_NO_CARD = 1, STATUS_FAILED = 3;

	/**
	 * A card in the field: its type and UID; a type A or B card answers APDUs, an M1 card holds 64
	 * blocks of 16 bytes, each sector's last block holding its key A (bytes 0-5) and key B (10-15).
	 */
	public static class Card extends IcUnit.Card {
		private final byte type;
		private final byte[] uid;
		private final byte[][] blocks = new byte[64][16];

		public Card(byte type, byte[] uid) {
			super(new byte[0]);
			this.type = type;
			this.uid = uid.clone();
			System.arraycopy(uid, 0, blocks[0], 0, uid.length);
			for (int sector = 0; sector < 16; sector++)
				sector(sector, new byte[] { -1, -1, -1, -1, -1, -1 }, new byte[] { -1, -1, -1, -1, -1, -1 });
		}

		/** Sets a sector's keys (its access bits stay as the factory left them). */
		public Card sector(int sector, byte[] keyA, byte[] keyB) {
			byte[] trailer = blocks[sector * 4 + 3];
			System.arraycopy(keyA, 0, trailer, 0, 6);
			System.arraycopy(new byte[] { (byte) 0xFF, 0x07, (byte) 0x80, 0x69 }, 0, trailer, 6, 4);
			System.arraycopy(keyB, 0, trailer, 10, 6);
			return this;
		}

		public Card block(int block, byte[] data) {
			blocks[block] = Arrays.copyOf(data, 16);
			return this;
		}

		@Override
		public Card answer(String command, String response) {
			super.answer(command, response);
			return this;
		}
	}

	private Card card;
	private boolean open;
	/** The sector that the last good Mifare authentication opened, or -1. */
	private int authSector = -1;

	/** A card brought into the field. */
	public Card put(Card card) {
		this.card = card;
		authSector = -1;
		return card;
	}

	/** The card taken out of the field. */
	public void remove() {
		card = null;
		authSector = -1;
	}

	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		switch (subCmd) {
		case 0x01: // open the field
			open = true;
			return PosService.reply(0);
		case 0x02: // close the field
			open = false;
			authSector = -1;
			return PosService.reply(0);
		case 0x03: // detect: type, UID length and UID, length of further data (none)
			if (!open)
				return PosService.reply(STATUS_FAILED);
			if (card == null)
				return PosService.reply(STATUS_NO_CARD);
			authSector = -1;
			return PosService.reply(0, new byte[] { card.type, (byte) card.uid.length }, card.uid, new byte[1]);
		case 0x04: // removed? 0 once the card has left the field
			return PosService.reply(card == null ? 0 : STATUS_NO_CARD);
		case 0x05: // APDU: CLA INS P1 P2, Lc, data, Le
			if (!open || card == null || card.type == TYPE_M1)
				return PosService.reply(STATUS_FAILED);
			return PosService.reply(0, card.respond(in, 0));
		case 0x07: // Mifare authentication: 0x60 key A or 0x61 key B, block, key
			if (!open || card == null || card.type != TYPE_M1)
				return PosService.reply(STATUS_FAILED);
			int block = in[1] & 0xFF;
			int at = in[0] == 0x60 ? 0 : 10;
			authSector = -1;
			if (block >= 64 || !Arrays.equals(in, 2, 8, card.blocks[block / 4 * 4 + 3], at, at + 6))
				return PosService.reply(STATUS_FAILED);
			authSector = block / 4;
			return PosService.reply(0);
		case 0x08: // read a block
		case 0x09: // write a block: block, 16 bytes
		case 0x0A: // add to a value block: block, amount (big-endian)
		case 0x0B: // take from a value block: block, amount (big-endian)
			block = in[0] & 0xFF;
			if (!open || card == null || authSector < 0 || block / 4 != authSector)
				return PosService.reply(STATUS_FAILED);
			byte[] data = card.blocks[block];
			if (subCmd == 0x08)
				return PosService.reply(0, data.clone());
			if (subCmd == 0x09) {
				// Block 0 takes writes here like any other block, unlike a real Mifare Classic
				// card, whose manufacturer block 0 is read-only.
				System.arraycopy(in, 1, data, 0, 16);
				return PosService.reply(0);
			}
			if (!isValue(data))
				return PosService.reply(STATUS_FAILED);
			int amount = (in[1] & 0xFF) << 24 | (in[2] & 0xFF) << 16 | (in[3] & 0xFF) << 8 | in[4] & 0xFF;
			int value = (data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[0] & 0xFF;
			value += subCmd == 0x0A ? amount : -amount;
			for (int i = 0; i < 4; i++) {
				data[i] = data[i + 8] = (byte) (value >> (8 * i));
				data[i + 4] = (byte) ~data[i];
			}
			return PosService.reply(0);
		default:
			return null;
		}
	}

	/** A value block: value (lowest byte first), ~value, value, then address, ~address, address, ~address. */
	private static boolean isValue(byte[] b) {
		for (int i = 0; i < 4; i++)
			if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4])
				return false;
		return b[12] == b[14] && b[13] == b[15] && b[12] == (byte) ~b[13];
	}
}
