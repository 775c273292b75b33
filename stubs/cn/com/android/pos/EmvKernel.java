/*
 * Stand-in (terminal, not the device's code): the EMV kernel's transaction steps (cmd 0x14) with the
 * card in the IC slot or the contactless field, and the reads of that card's data (0x15 04) and log
 * records (0x13 05, 06). Part of PosService through EmvUnit; see its header. A plain kernel: each
 * step reads the stored AIDs and CAPKs, the terminal data and the card's own data, and keeps what
 * it learns as data objects in EmvStore, where the SDK reads them. Statuses as EmvUnit's.
 */
package cn.com.android.pos;

import static cn.com.android.pos.EmvStore.AID_ASI;
import static cn.com.android.pos.EmvStore.AID_COUNTRY_CODE;
import static cn.com.android.pos.EmvStore.AID_CURRENCY_CODE;
import static cn.com.android.pos.EmvStore.AID_CURRENCY_EXP;
import static cn.com.android.pos.EmvStore.AID_FLOOR_LIMIT;
import static cn.com.android.pos.EmvStore.AID_RF_OFFLINE_LIMIT;
import static cn.com.android.pos.EmvStore.AID_TAC_DENIAL;
import static cn.com.android.pos.EmvStore.AID_TAC_ONLINE;
import static cn.com.android.pos.EmvStore.CAPK_EXPIRY;
import static cn.com.android.pos.EmvUnit.concat;
import static cn.com.android.pos.EmvUnit.length2;
import static cn.com.android.pos.EmvUnit.ok;
import static cn.com.android.pos.EmvUnit.status;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EmvKernel {
	public static final int ERR_NOAPP = -3, ERR_USERCANCEL = -4, ERR_EMVDENIAL = -8, ERR_NOTRANSLOG = -16,
			ERR_NORECORD = -17, ERR_ICCRESET = -19, ERR_APPEXP = -25, ERR_GPORSP = -27, ERR_FDDAFAIL = -30,
			ERR_AUTHFAIL = -33, ERR_ONLINE_REQ = -34, ERR_TC_QPBOC = -48, ERR_ARQC_QPBOC = -49, ERR_CL_PBOC = -52;
	/** Cryptogram types (9F27). */
	private static final int AAC = 0x00, TC = 0x40, ARQC = 0x80;
	/** The CVM methods (8E) performed here; cardHolderValidate answers 1 and 3 for the first two. */
	private static final int ONLINE_PIN = 0x02, ID_CHECK = 0x20, SIGNATURE = 0x1E, NO_CVM = 0x1F;

	/** The card in the IC slot and the one in the contactless field, or null. */
	public EmvStore.Card slot, field;

	private record Candidate(Map<Integer, byte[]> app, byte[] aid) {
	}

	private final EmvStore store;
	private final SecureRandom random = new SecureRandom();
	/** This sale's card, its applications that a stored AID matches, the selected AID record. */
	private EmvStore.Card card;
	private final List<Candidate> candidates = new ArrayList<>();
	private byte[] aid;
	private boolean contactless, qpboc;
	/** Offset in the card's CVM list (8E) of the rule being tried. */
	private int rule;

	EmvKernel(EmvStore store) {
		this.store = store;
	}

	byte[] answer(int cmd, int subCmd, byte[] in) {
		int command = cmd << 8 | subCmd;
		if (command >= 0x1405 && command <= 0x140E && aid == null) // a step that needs an application selected
			return status(ERR_NOAPP);
		switch (command) {
		case 0x1305: { // record number from 1, log type (0 transactions, 1 loads)
			List<byte[]> log = card == null ? List.of() : in[1] == 0 ? card.transLog : card.loadLog;
			int index = in[0] & 0xFF;
			return index < 1 || index > log.size() ? status(ERR_NORECORD)
					: ok(length2(log.get(index - 1).length), log.get(index - 1));
		}
		case 0x1306: {
			byte[] format = card == null ? null : card.data.get(in[0] == 0 ? 0x9F4F : 0xDF4F);
			return format == null ? status(ERR_NOTRANSLOG) : ok(length2(format.length), format);
		}
		case 0x1402: // contact (0) or contactless (1), the sale's kind
			return selectApps(in[0] == 1);
		case 0x1404:
			return finalSelect(in[0] & 0xFF);
		case 0x1405:
			return processingOptions(in);
		case 0x1406: // READ RECORD: all of the card's data now; in qPBOC an expired card stops here
			store.tlvs.putAll(card.data);
			return qpboc && expired() ? status(ERR_APPEXP) : ok();
		case 0x1407:
			return offlineAuth();
		case 0x1408:
			return restrictions();
		case 0x1409:
			return verify(in);
		case 0x140A:
			return riskManagement(in[0] == 1);
		case 0x140B:
			return actionAnalysis();
		case 0x140C:
		case 0x140D:
			return onlineFollow(in, subCmd == 0x0C);
		case 0x140E:
			return clssProcessingOptions();
		case 0x1410:
			return clssPreProcess(in);
		case 0x1504: { // GET DATA from the card
			byte[] value = card == null ? null : card.data.get(EmvUnit.tag(in, 0));
			return value == null ? status(EmvUnit.ERR_NOTFOUND) : ok(length2(value.length), value);
		}
		default:
			return null;
		}
	}

	/** The card's applications that a stored AID matches, in the card's order, as candidates. */
	private byte[] selectApps(boolean contactless) {
		card = contactless ? field : slot;
		if (card == null)
			return status(ERR_ICCRESET);
		if (!contactless) // a contactless sale began at its pre-processing
			store.tlvs.clear();
		this.contactless = contactless;
		qpboc = false;
		aid = null;
		store.setTlv(0x95, new byte[5]);
		store.setTlv(0x9F39, new byte[] { (byte) (contactless ? 0x07 : 0x05) });
		candidates.clear();
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		for (Map<Integer, byte[]> app : card.apps) {
			byte[] id = app.get(0x4F), record = id == null ? null : storedAid(id);
			if (record == null)
				continue;
			candidates.add(new Candidate(app, record));
			// AID length, AID (16), label (32), a byte unused, priority
			list.writeBytes(concat(new byte[] { (byte) id.length }, Arrays.copyOf(id, 16),
					Arrays.copyOf(app.getOrDefault(0x50, new byte[0]), 32), new byte[1],
					app.getOrDefault(0x87, new byte[1])));
		}
		return candidates.isEmpty() ? status(ERR_NOAPP) : ok(length2(list.size()), list.toByteArray());
	}

	/** The stored AID that names this application: the same, or its start where the ASI is 0. */
	private byte[] storedAid(byte[] id) {
		for (byte[] record : store.aids()) {
			int len = record[0] & 0xFF;
			if (len <= id.length && (record[AID_ASI] == 0 || len == id.length)
					&& Arrays.equals(record, 1, 1 + len, id, 0, len))
				return record;
		}
		return null;
	}

	/** Final selection of the candidate at this index (from 0); another index is the cardholder cancelling. */
	private byte[] finalSelect(int index) {
		if (index >= candidates.size())
			return PosService.reply(ERR_USERCANCEL, length2(0)); // no candidates to offer again
		aid = candidates.get(index).aid();
		store.tlvs.putAll(candidates.get(index).app());
		store.setTlv(0x84, store.tlv(0x4F));
		fromCard(0x9F38, 0x5F2D, 0x9F12, 0x9F4D, 0xDF4D);
		fromAid(0x9F06, 1, aid[0]);
		fromAid(0x9F09, 19, 2);
		fromAid(0x9F1B, AID_FLOOR_LIMIT, 4);
		fromAid(0x9F1A, AID_COUNTRY_CODE, 2);
		fromAid(0x5F2A, AID_CURRENCY_CODE, 2);
		fromAid(0x5F36, AID_CURRENCY_EXP, 1);
		byte[] ttq = store.tlv(0x9F66); // set with the amount by a sale's pre-processing; a balance read has none
		if (contactless && ttq != null && amount() > bin(aid, AID_RF_OFFLINE_LIMIT)) // over this AID's contactless offline limit
			ttq[1] |= 0x80; // the reader asks for an online cryptogram (TTQ)
		return ok();
	}

	/** GPO, contact: sequence counter (4), amount (4), other amount (4), date (3), time (3), type. */
	private byte[] processingOptions(byte[] in) {
		if (in.length != 19)
			return status(EmvUnit.ERROR_PARAM);
		begin(Arrays.copyOf(in, 4), bin(in, 4), bin(in, 8), Arrays.copyOfRange(in, 12, 15),
				Arrays.copyOfRange(in, 15, 18), in[18]);
		gpo();
		return ok();
	}

	/**
	 * Contactless pre-processing as EmvProc sends it: the reader's TTQ (4), forced online, amount (4),
	 * other amount (4), sequence counter (4), type, date (3 and a 0), time (3 and a 0).
	 */
	private byte[] clssPreProcess(byte[] in) {
		if (in.length != 26)
			return status(EmvUnit.ERROR_PARAM);
		store.tlvs.clear();
		byte[] ttq = Arrays.copyOf(in, 4);
		if (in[4] == 1)
			ttq[1] |= 0x80;
		store.setTlv(0x9F66, ttq);
		begin(Arrays.copyOfRange(in, 13, 17), bin(in, 5), bin(in, 9), Arrays.copyOfRange(in, 18, 21),
				Arrays.copyOfRange(in, 22, 25), in[17]);
		return ok();
	}

	private void begin(byte[] counter, long amount, long other, byte[] date, byte[] time, byte type) {
		store.setTlv(0x9F41, counter);
		store.setTlv(0x9F02, bcd(amount));
		store.setTlv(0x9F03, bcd(other));
		store.setTlv(0x9A, date);
		store.setTlv(0x9F21, time);
		store.setTlv(0x9C, new byte[] { type });
		byte[] unpredictable = new byte[4];
		random.nextBytes(unpredictable);
		store.setTlv(0x9F37, unpredictable);
	}

	/** The card's answer to GET PROCESSING OPTIONS: its ATC, counted up, AIP, AFL and IAD. */
	private void gpo() {
		byte[] atc = card.data.get(0x9F36);
		if (atc != null) {
			int next = ((atc[0] & 0xFF) << 8 | atc[1] & 0xFF) + 1;
			card.data.put(0x9F36, new byte[] { (byte) (next >> 8), (byte) next });
		}
		fromCard(0x82, 0x94, 0x9F36, 0x9F10);
	}

	/**
	 * GPO, contactless. With qPBOC (TTQ 0x20) the card decides at once: offline (TC) while its EC
	 * balance (9F79) covers the amount and the reader asks for no online cryptogram, the balance
	 * then reduced; online (ARQC) else. With full PBOC (0x40) the contact steps follow.
	 */
	private byte[] clssProcessingOptions() {
		gpo();
		byte[] ttq = store.tlv(0x9F66), balance = card.data.get(0x9F79);
		qpboc = (ttq[0] & 0x20) != 0;
		if (!qpboc)
			return status((ttq[0] & 0x40) != 0 ? ERR_CL_PBOC : ERR_GPORSP);
		fromCard(0x9F6C);
		long left = balance == null ? -1 : number(balance) - amount();
		if ((ttq[1] & 0x80) != 0 || left < 0) {
			cryptogram(ARQC, 0x9F38);
			return status(ERR_ARQC_QPBOC);
		}
		card.data.put(0x9F79, bcd(left));
		store.setTlv(0x9F5D, bcd(left));
		cryptogram(TC, 0x9F38);
		return status(ERR_TC_QPBOC);
	}

	/**
	 * Offline data authentication as the card's AIP offers it (SDA 0x40, DDA 0x20, CDA 0x01; fDDA in
	 * qPBOC): it needs the CAPK the card names (its AID's RID, index 8F), stored and not expired on
	 * the sale's date. The certificates themselves are not checked.
	 */
	private byte[] offlineAuth() {
		byte[] aip = store.tlv(0x82), index = store.tlv(0x8F);
		int offered = aip == null ? 0 : aip[0] & 0x61;
		if (offered == 0 && !qpboc) {
			tvr(0, 0x80); // not performed
			return ok();
		}
		byte[] capk = index == null ? null : store.capks().find(concat(Arrays.copyOf(store.tlv(0x4F), 5), index));
		if (capk != null && !before(Arrays.copyOfRange(capk, CAPK_EXPIRY, CAPK_EXPIRY + 3), store.tlv(0x9A)))
			return ok();
		tvr(0, (offered & 0x40) != 0 ? 0x40 : 0x08); // SDA or DDA failed
		if (!qpboc)
			return status(ERR_AUTHFAIL);
		byte[] ctq = store.tlv(0x9F6C); // the card asks to go online when fDDA fails, or declines
		return status(ctq != null && (ctq[0] & 0x20) != 0 ? ERR_ONLINE_REQ : ERR_FDDAFAIL);
	}

	/** Processing restrictions: the card's dates against the sale's, its application version against the AID's. */
	private byte[] restrictions() {
		byte[] version = store.tlv(0x9F08);
		if (expired())
			tvr(1, 0x40);
		if (before(store.tlv(0x9A), store.tlv(0x5F25)))
			tvr(1, 0x20); // not yet effective
		// This stub checks only dates and version here; EMV processing restrictions also check the
		// card's application usage control (9F07) against the kind of transaction.
		if (version != null && !Arrays.equals(version, store.tlv(0x9F09)))
			tvr(1, 0x80);
		return ok();
	}

	/**
	 * Cardholder verification by the card's CVM list (8E: amounts X and Y, then rules of method and
	 * condition), the first rule whose condition holds deciding. A request with flag 0 starts; one
	 * with flag 1 brings the app's answer to the method asked (1 done; a PIN block is the host's to
	 * check), which ends it or, failed, goes on to the next rule where the rule allows. Answers 0 when
	 * verification is over, 1 for an online PIN, 3 for the ID check.
	 */
	private byte[] verify(byte[] in) {
		byte[] list = store.tlv(0x8E);
		if (list == null) {
			tvr(0, 0x20); // ICC data missing
			return cvm(0, new byte[] { 0x3F, 0, 0 });
		}
		if (in[0] == 0)
			rule = 8;
		else {
			int method = list[rule] & 0x3F;
			if (in[1] == 1) {
				if (method == ONLINE_PIN)
					tvr(2, 0x04); // online PIN entered
				return cvm(0, new byte[] { list[rule], list[rule + 1], (byte) (method == ONLINE_PIN ? 0 : 2) });
			}
			if (method == ONLINE_PIN)
				tvr(2, 0x08); // PIN not entered
			rule = (list[rule] & 0x40) == 0 ? list.length : rule + 2;
		}
		for (; rule + 1 < list.length; rule += 2) {
			int method = list[rule] & 0x3F;
			if (!applies(list, list[rule + 1]))
				continue;
			if (method == ONLINE_PIN || method == ID_CHECK)
				return cvm(method == ONLINE_PIN ? 1 : 3, null);
			if (method == SIGNATURE || method == NO_CVM)
				return cvm(0, new byte[] { list[rule], list[rule + 1], (byte) (method == NO_CVM ? 2 : 0) });
			if ((list[rule] & 0x40) == 0) // a method not performed here fails unless the rule goes on
				break;
		}
		tvr(2, 0x80); // cardholder verification failed
		return cvm(0, new byte[] { 0x3F, 0, 1 });
	}

	/** Whether a rule's condition holds: always (00, 03), or the amount under or over X (06, 07) or Y (08, 09). */
	private boolean applies(byte[] list, int condition) {
		long amount = amount();
		return switch (condition) {
		case 0x00, 0x03 -> true;
		case 0x06 -> amount < bin(list, 0);
		case 0x07 -> amount > bin(list, 0);
		case 0x08 -> amount < bin(list, 4);
		case 0x09 -> amount > bin(list, 4);
		// In this stub, conditions 01, 02, 04 and 05 never hold; EMV ties them to unattended cash,
		// manual cash and purchase with cashback, and a kernel tests them against the transaction.
		default -> false;
		};
	}

	/**
	 * cardHolderValidate's reply: the result, then 4 bytes (the fourth the ID type, 9F62), a length
	 * and the ID number (9F61).
	 */
	private byte[] cvm(int result, byte[] cvmResults) {
		if (cvmResults != null)
			store.setTlv(0x9F34, cvmResults);
		byte[] number = result == 3 ? store.tlvs.getOrDefault(0x9F61, new byte[0]) : new byte[0];
		byte type = result == 3 ? store.tlvs.getOrDefault(0x9F62, new byte[1])[0] : 0;
		return PosService.reply(result, new byte[] { 0, 0, 0, type, (byte) number.length }, number);
	}

	/** Terminal risk management: a card on the app's black list, the amount against the AID's floor limit. */
	private byte[] riskManagement(boolean blackListed) {
		if (blackListed)
			tvr(0, 0x10);
		// This stub checks only the black list and the floor limit; EMV terminal risk management
		// also selects transactions at random to go online and checks velocity against the card's
		// consecutive offline limits (9F14, 9F23).
		if (amount() >= bin(aid, AID_FLOOR_LIMIT))
			tvr(3, 0x80);
		return ok();
	}

	/**
	 * Terminal action analysis: the TVR against the AID's action codes and the card's (9F0E, 9F0F;
	 * when missing, no bits for denial and all for online). Denial: the card declines (AAC); online:
	 * the card asks for the host (ARQC); else the card approves offline (TC).
	 */
	private byte[] actionAnalysis() {
		int type = matches(AID_TAC_DENIAL, 0x9F0E, 0) ? AAC : matches(AID_TAC_ONLINE, 0x9F0F, 0xFF) ? ARQC : TC;
		cryptogram(type, 0x8C);
		return status(type == AAC ? ERR_EMVDENIAL : type == ARQC ? ERR_ONLINE_REQ : 0);
	}

	private boolean matches(int tac, int iacTag, int missing) {
		byte[] tvr = store.tlv(0x95), iac = store.tlv(iacTag);
		for (int i = 0; i < 5; i++)
			if ((tvr[i] & (aid[tac + i] | (iac == null ? missing : iac[i]))) != 0)
				return true;
		return false;
	}

	/**
	 * The host's answer as EmvProc sends it: the online result (0 when the host answered), response
	 * code (2, 8A), authorisation code (89) and issuer authentication data (91) each after a length
	 * byte, then scripts after a 2-byte length (not run: no script results follow). Approved when
	 * the host answered "00": with the card in the slot by its second cryptogram (TC, else AAC); in
	 * qPBOC the card has left the field and the answer stands alone.
	 */
	private byte[] onlineFollow(byte[] in, boolean secondCryptogram) {
		store.setTlv(0x8A, Arrays.copyOfRange(in, 1, 3));
		int pos = 3;
		for (int tag : new int[] { 0x89, 0x91 }) {
			int len = in[pos++] & 0xFF;
			if (len > 0)
				store.setTlv(tag, Arrays.copyOfRange(in, pos, pos + len));
			pos += len;
		}
		boolean approved = in[0] == 0 && in[1] == '0' && in[2] == '0';
		if (secondCryptogram)
			cryptogram(approved ? TC : AAC, 0x8D);
		return PosService.reply(approved ? 0 : ERR_EMVDENIAL, length2(0));
	}

	/** The card's cryptogram of this type (9F27, 9F26): a 3DES CBC-MAC under its key over the data its DOL names. */
	private void cryptogram(int type, int dolTag) {
		store.setTlv(0x9F27, new byte[] { (byte) type });
		store.setTlv(0x9F26, mac(card.key, dolData(card.data.get(dolTag))));
	}

	/** The values a DOL (tags and lengths) names, each cut or padded to its length; zeros where missing. */
	private byte[] dolData(byte[] dol) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; dol != null && i < dol.length;) {
			int tag = dol[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F)
				tag = tag << 8 | dol[i++] & 0xFF;
			byte[] value = store.tlv(tag);
			data.writeBytes(Arrays.copyOf(value == null ? new byte[0] : value, dol[i++] & 0xFF));
		}
		return data.toByteArray();
	}

	/** 3DES (K1 K2 K1) CBC-MAC from a zero vector over the data padded 80 00..: the last block. */
	static byte[] mac(byte[] key, byte[] data) {
		byte[] padded = Arrays.copyOf(data, data.length / 8 * 8 + 8);
		padded[data.length] = (byte) 0x80;
		try {
			Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"),
					new IvParameterSpec(new byte[8]));
			return Arrays.copyOfRange(des.doFinal(padded), padded.length - 8, padded.length);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void fromCard(int... tags) {
		for (int tag : tags)
			if (card.data.containsKey(tag))
				store.setTlv(tag, card.data.get(tag));
	}

	private void fromAid(int tag, int offset, int len) {
		store.setTlv(tag, Arrays.copyOfRange(aid, offset, offset + len));
	}

	private void tvr(int index, int bits) {
		store.tlv(0x95)[index] |= bits;
	}

	private boolean expired() {
		return before(store.tlv(0x5F24), store.tlv(0x9A));
	}

	/** Whether date a (YYMMDD) is before date b; false when either is missing. */
	private static boolean before(byte[] a, byte[] b) {
		return a != null && b != null && Arrays.compareUnsigned(a, b) < 0;
	}

	private long amount() {
		return number(store.tlv(0x9F02));
	}

	/** A BCD number (9F02, 9F79). */
	private static long number(byte[] bcd) {
		return Long.parseLong(HexFormat.of().formatHex(bcd));
	}

	/** An amount as n12: six BCD bytes. */
	private static byte[] bcd(long amount) {
		return HexFormat.of().parseHex(String.format("%012d", amount));
	}

	/** Four bytes big-endian, unsigned. */
	private static long bin(byte[] bytes, int offset) {
		return new BigInteger(1, Arrays.copyOfRange(bytes, offset, offset + 4)).longValue();
	}
}
