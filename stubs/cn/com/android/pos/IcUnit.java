/*
 * Stand-in (terminal, not the device's code): the IC and PSAM slots and SLE4442 cards (cmd 0x01).
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class IcUnit implements PosService.Unit {
	public static final int IC_SLOT = 0, PSAM_SLOT = 1;

	private static final int STATUS_NO_CARD = 1, STATUS_CARD_TYPE = 2, STATUS_FAILED = 3;

	/** A processor card: its ATR and its answer to each command APDU. */
	public static class Card {
		private final byte[] atr;
		private final Map<String, byte[]> answers = new HashMap<>();
		boolean powered;

		public Card(byte[] atr) {
			this.atr = atr.clone();
		}

		/** The card answers command (CLA INS P1 P2, then Lc and data if any; hex) with response (data, SW1 SW2). */
		public Card answer(String command, String response) {
			answers.put(command.toUpperCase(), HexFormat.of().parseHex(response));
			return this;
		}

		byte[] atr() {
			return atr;
		}

		/** The answer to the APDU at apdu[from]: CLA INS P1 P2, Lc, data, Le (not needed); 6D00 if unknown. */
		byte[] respond(byte[] apdu, int from) {
			int lc = apdu[from + 4] & 0xFF;
			String key = HexFormat.of().withUpperCase().formatHex(apdu, from, from + (lc == 0 ? 4 : 5 + lc));
			return answers.getOrDefault(key, new byte[] { 0x6D, 0x00 });
		}
	}

	/** An SLE4442 memory card: 256 bytes, a protection bit for each of the first 32, a PSC and its error counter. */
	public static class Sle4442 extends Card {
		private final byte[] memory;
		/** Bit i (byte i / 8, lowest bit first) is 0 when main memory byte i is protected. */
		private final byte[] protection;
		private final byte[] psc;
		/** One bit for each try left: 0x07 for three. */
		private int errorCounter = 0x07;
		private boolean pscVerified;

		public Sle4442(byte[] memory, byte[] protection, byte[] psc) {
			super(new byte[0]);
			this.memory = Arrays.copyOf(memory, 256);
			this.protection = Arrays.copyOf(protection, 4);
			this.psc = Arrays.copyOf(psc, 3);
		}

		/** The answer to reset is the first four bytes of main memory. */
		@Override
		byte[] atr() {
			return Arrays.copyOf(memory, 4);
		}

		private boolean isProtected(int addr) {
			return addr < 32 && (protection[addr / 8] >> (addr % 8) & 1) == 0;
		}

		byte[] answer(int subCmd, byte[] in) {
			switch (subCmd) {
			case 0x05: // PSC check: a wrong code takes one try, the right one gives all three back
				if (errorCounter != 0 && Arrays.equals(psc, Arrays.copyOf(in, 3))) {
					errorCounter = 0x07;
					pscVerified = true;
					return PosService.reply(0);
				}
				errorCounter >>= 1;
				pscVerified = false;
				return PosService.reply(STATUS_FAILED);
			case 0x06: { // read main memory: address, length (2 bytes)
				int addr = in[0] & 0xFF, len = (in[1] & 0xFF) << 8 | in[2] & 0xFF;
				if (addr + len > 256)
					return PosService.reply(STATUS_FAILED);
				return PosService.reply(0, Arrays.copyOfRange(memory, addr, addr + len));
			}
			case 0x07: { // write main memory: address, length (2 bytes), data
				int addr = in[0] & 0xFF, len = (in[1] & 0xFF) << 8 | in[2] & 0xFF;
				if (!pscVerified || addr + len > 256)
					return PosService.reply(STATUS_FAILED);
				for (int i = addr; i < addr + len; i++)
					if (isProtected(i) && memory[i] != in[3 + i - addr])
						return PosService.reply(STATUS_FAILED);
				System.arraycopy(in, 3, memory, addr, len);
				return PosService.reply(0);
			}
			case 0x08: // read security memory: error counter, then the PSC once it was checked
				return PosService.reply(0, new byte[] { (byte) errorCounter },
						pscVerified ? psc : new byte[3]);
			case 0x09: // write a new PSC
				if (!pscVerified)
					return PosService.reply(STATUS_FAILED);
				System.arraycopy(in, 0, psc, 0, 3);
				return PosService.reply(0);
			case 0x0A: // read protection memory
				return PosService.reply(0, protection);
			case 0x0B: // protect a byte: address, the byte as it stands in main memory
				int addr = in[0] & 0xFF;
				if (!pscVerified || addr >= 32 || memory[addr] != in[1])
					return PosService.reply(STATUS_FAILED);
				protection[addr / 8] &= ~(1 << (addr % 8));
				return PosService.reply(0);
			default:
				return null;
			}
		}
	}

	private final Card[] slots = new Card[2];

	/** A card put into a slot (IC_SLOT or PSAM_SLOT). */
	public <C extends Card> C insert(int slot, C card) {
		slots[slot] = card;
		return card;
	}

	public void remove(int slot) {
		slots[slot] = null;
	}

	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		switch (subCmd) {
		case 0x01: // detect: voltage, slot
			return PosService.reply(card(in[1]) == null ? STATUS_NO_CARD : 0);
		case 0x02: { // power up: voltage, slot; answers the ATR's length and the ATR
			Card card = card(in[1]);
			if (card == null)
				return PosService.reply(STATUS_NO_CARD);
			powerOff(card);
			card.powered = true;
			byte[] atr = card.atr();
			return PosService.reply(0, new byte[] { (byte) atr.length }, atr);
		}
		case 0x03: // power down: 0, slot
			powerOff(card(in[1]));
			return PosService.reply(0);
		case 0x04: { // APDU: slot, then the command
			Card card = card(in[0]);
			if (card == null)
				return PosService.reply(STATUS_NO_CARD);
			if (card instanceof Sle4442)
				return PosService.reply(STATUS_CARD_TYPE);
			if (!card.powered)
				return PosService.reply(STATUS_FAILED);
			return PosService.reply(0, card.respond(in, 1));
		}
		default: { // SLE4442 commands, to the card in the IC slot
			if (subCmd < 0x05 || subCmd > 0x0B)
				return null;
			Card card = slots[IC_SLOT];
			if (card == null)
				return PosService.reply(STATUS_NO_CARD);
			if (!(card instanceof Sle4442))
				return PosService.reply(STATUS_CARD_TYPE);
			if (!card.powered)
				return PosService.reply(STATUS_FAILED);
			return ((Sle4442) card).answer(subCmd, in);
		}
		}
	}

	private Card card(byte slot) {
		return slot >= 0 && slot < slots.length ? slots[slot] : null;
	}

	private static void powerOff(Card card) {
		if (card == null)
			return;
		card.powered = false;
		if (card instanceof Sle4442)
			((Sle4442) card).pscVerified = false;
	}
}
