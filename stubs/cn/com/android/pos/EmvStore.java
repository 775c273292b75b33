/*
 * Stand-in (terminal, not the device's code): the stores of the EMV kernel. EmvUnit fills them from
 * the SDK's commands; a kernel step reads them. Part of PosService; see its header.
 */
package cn.com.android.pos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class EmvStore {
	/**
	 * An AID record as EmvL2.addAid sends it (464 bytes). Offsets of the fields a kernel reads: AID
	 * length 0, AID 1 (16), ASI 17, priority 18, app version 19 (2), TDOL length 21 and TDOL 22 (40),
	 * DDOL length 62 and DDOL 63 (40), max target % 103, target % 104, then these.
	 */
	public static final int AID_SIZE = 464, AID_FLOOR_LIMIT = 105, AID_THRESHOLD = 109, AID_TAC_DEFAULT = 113,
			AID_TAC_DENIAL = 118, AID_TAC_ONLINE = 123, AID_TERM_TYPE = 128, AID_TERM_CAP = 129,
			AID_ADD_TERM_CAP = 132, AID_COUNTRY_CODE = 137, AID_CURRENCY_CODE = 139, AID_CURRENCY_EXP = 141,
			AID_EC_TFL = 145, AID_RF_CVM_LIMIT = 149, AID_RF_OFFLINE_LIMIT = 153, AID_RF_TRANS_LIMIT = 157,
			AID_TRANS_PROP = 161, AID_STATUS_CHECK = 165;
	/** A CAPK record as EmvL2.addCAPKey sends it: RID (5), index, hash and key algorithms, modulus
	 *  length and modulus (248), exponent length and exponent (3), expiry YYMMDD (3), checksum (32). */
	public static final int CAPK_SIZE = 296, CAPK_MODULUS = 9, CAPK_EXPONENT = 258, CAPK_EXPIRY = 261;
	/** Terminal data as EmvL2.writeTermData sends it and readTermData reads it back. */
	public static final int TERM_SIZE = 306;

	/** Records of one kind, each kept as sent; a record sent again under the same key replaces it. */
	public static class Records extends ArrayList<byte[]> {
		private final Function<byte[], byte[]> key;

		Records(Function<byte[], byte[]> key) {
			this.key = key;
		}

		/** The record with this key, or null. */
		public byte[] find(byte[] k) {
			for (byte[] record : this)
				if (Arrays.equals(key.apply(record), k))
					return record;
			return null;
		}

		void put(byte[] record) {
			byte[] old = find(key.apply(record));
			if (old == null)
				add(record);
			else
				set(indexOf(old), record);
		}

		boolean delete(byte[] k) {
			byte[] record = find(k);
			return record != null && remove(record);
		}
	}

	/** AIDs and CAPKs stored while a parameter group is selected. */
	public static class Group {
		/** Keyed by AID length and AID, the form EmvL2.delAid sends. */
		public final Records aids = new Records(r -> Arrays.copyOf(r, 1 + (r[0] & 0xFF)));
		/** Keyed by RID and index. */
		public final Records capks = new Records(r -> Arrays.copyOf(r, 6));
	}

	/** Parameter groups by name, in the order added; the unnamed group serves while none is selected. */
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final Group unnamed = new Group();
	public Group selected = unnamed;
	/** Revoked issuer keys, each RID (5), CAPK index, certificate serial number (3). */
	public final Records revoked = new Records(r -> r);
	/** The kernel's data objects by tag (0x57, 0x9F26): what setTLVData sets and getTLVData reads. */
	public final Map<Integer, byte[]> tlvs = new LinkedHashMap<>();
	/** Terminal data: the running copy and the one saved in flash; null until written. */
	public byte[] termMemory, termFlash;
	/** The kernel log: the APDUs exchanged, each flag 'W' (sent to the card) or 'R' then the bytes. */
	public final List<byte[]> log = new ArrayList<>();
	public String kernelVersion = "EMV L2 stand-in 1.0";

	public Records aids() {
		return selected.aids;
	}

	public Records capks() {
		return selected.capks;
	}

	public byte[] tlv(int tag) {
		return tlvs.get(tag);
	}

	public void setTlv(int tag, byte[] value) {
		tlvs.put(tag, value);
	}

	/** Adds an APDU to the kernel log. */
	public void logApdu(boolean sent, byte[] apdu) {
		byte[] entry = new byte[apdu.length + 1];
		entry[0] = (byte) (sent ? 'W' : 'R');
		System.arraycopy(apdu, 0, entry, 1, apdu.length);
		log.add(entry);
	}
}
