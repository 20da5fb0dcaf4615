import java.io.IOException;
import java.io.InputStream;

/** various byte-length binary conversion and IO convenience methods */
public final class ByteUtils
{
	public static final void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte)(value >> 24);
		data[offset + 1] = (byte)(value >> 16);
		data[offset + 2] = (byte)(value >> 8);
		data[offset + 3] = (byte)value;
	}

	public static final int readInt(byte[] data, int offset) {
		// Big-endian, the inverse of writeInt; the top byte is left unmasked since its sign fills
		// bits 24..31 anyway. Bytes 00 00 01 02 give 258.
		return ((data[offset]) << 24) | ((data[offset + 1] & 255) << 16) |
			((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
	}

// converting from/to big-endian UTF-16
	public static final byte[] toUtf16Bytes(String s) {
		char[] cbuf = s.toCharArray();
		byte[] utf16 = new byte[cbuf.length*2];
		for (int i = 0; i < cbuf.length; i++) {
			utf16[2*i] = (byte)(cbuf[i] >> 8);
			utf16[2*i + 1] = (byte)cbuf[i];
		}
		return utf16;
	}

	public static final String fromUtf16Bytes(byte[] data, int offset, int length) {
		// An odd length drops the trailing byte.
		char[] cbuf = new char[length >> 1];
		for (int i = 0; i < cbuf.length; i++) {
			cbuf[i] = (char)((data[offset + i*2] << 8) | (data[offset + i*2 + 1] & 255));
		}
		return new String(cbuf);
	}

// Read and return little-endian 16-bit word, or defValue on end of file or read error
	public static final int readLittleEndianShort(InputStream in, int defValue) {
		int value = -1;
		try {
			value = in.read();
			// A -1 from end of file makes the sum negative, e.g. 5 + (-1 << 8) = -251, which
			// selects defValue.
			value += (in.read() << 8);
		}
		catch (IOException e) {
			value = defValue;
		}
		return (value >= 0) ? value : defValue;
	}

// Read and return little-endian 32-bit word, or defValue on end of file
	public static final int readLittleEndianInt(InputStream in, int defValue) {
		int value = readLittleEndianShort(in, -1);
		// A negative sum returns defValue, including one from a high word of 0x8000 or more.
		value += (readLittleEndianShort(in, -1) << 16);
		return (value >= 0) ? value : defValue;
	}

// Read and return an IO byte, or defValue on end of file
	public static final int readUnsignedByte(InputStream in, int defValue) {
		int value = -1;
		try {
			value = in.read();
		}
		catch (IOException e) { }
		return (value >= 0) ? value : defValue;
	}

// Maps a Windows-1251 char code (80..FF) to the Unicode Cyrillic char;
// codes 00..7F are kept as they are.
	public static final char mapCyrillicChar(char c) {
		// Example: code 192 gives 848 + 192 = 1040, which is А.
		return (char)((c <= 127) ? c :
			(c == 168) ? 1025 : // Ё
			(c == 184) ? 1105 : // ё
			848 + c); // А .. п, р .. я
	}

/** maps each char of a Windows-1251 coded string to Unicode */
	public static final String mapCyrillicString(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			sb.append(mapCyrillicChar(s.charAt(i)));
		}
		return sb.toString();
	}
}
