package com.dalvelia.utils.dbg;

public class HexDumpUtil {

	/**
	 * One line per 16 bytes: the offset, the bytes in hex and as ASCII ('.' where not printable).
	 */
	public static String formatHexDump(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for(int line=offset; line<offset+length; line+=16) {
			StringBuilder ascii = new StringBuilder();
			sb.append(String.format("%08x ", line-offset));
			for(int i=line; i<line+16; i++) {
				if(i < offset+length) {
					sb.append(String.format(" %02x", data[i]));
					ascii.append((data[i] >= 0x20 && data[i] < 0x7f)?(char)data[i]:'.');
				} else {
					sb.append("   ");
				}
			}
			sb.append("  ").append(ascii).append('\n');
		}
		return sb.toString();
	}
}
