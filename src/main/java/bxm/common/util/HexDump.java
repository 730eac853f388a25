package bxm.common.util;

/**
 * Formats bytes for the debug log: offset, sixteen bytes in hex, then their printable characters.
 */
public abstract class HexDump {

	public static String dumpHexString(byte[] array) {
		StringBuilder result = new StringBuilder();
		for(int offset = 0; offset < array.length; offset += 16) {
			result.append('\n').append(String.format("%08X: ", offset));
			StringBuilder chars = new StringBuilder();
			for(int i = offset; i < offset + 16; i++) {
				if(i < array.length) {
					result.append(String.format("%02X ", array[i]));
					chars.append(array[i] >= 0x20 && array[i] < 0x7F ? (char) array[i] : '.');
				} else {
					result.append("   ");
				}
			}
			result.append(' ').append(chars);
		}
		return result.toString();
	}
}
