package util;

/**
 * 16-bit CRC of the datagram envelopes (CRC-16/CCITT: polynomial 0x1021, start value 0xFFFF).
 */
public final class Checksum {
	/**
	 * Returns the CRC of len bytes of buf from off, as a value in 0..65535.
	 */
	public static int compute(byte[] buf, int off, int len) {
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= (buf[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc <<= 1;
				}
			}
			crc &= 0xFFFF;
		}
		return crc;
	}
}
