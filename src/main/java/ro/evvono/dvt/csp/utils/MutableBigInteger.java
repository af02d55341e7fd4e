package ro.evvono.dvt.csp.utils;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Mutable {@link BigInteger}-like value. The internal value is stored as a big-endian
 * two's-complement array of bytes.
 */
public class MutableBigInteger {

	/**
	 * Big-endian two's complement. From a BigInteger there is always at least one byte. An empty
	 * array passed to from(byte[]) fails in toBigInteger.
	 */
	private byte[] bytes;

	public static MutableBigInteger from(BigInteger value) {
		return new MutableBigInteger(value);
	}

	public static MutableBigInteger from(byte[] value) {
		return new MutableBigInteger(value);
	}

	private MutableBigInteger(BigInteger value) {
		this.bytes = value.toByteArray();
	}

	private MutableBigInteger(byte[] bytes) {
		// Copied so later changes to the caller's array do not alter this value.
		this.bytes = Arrays.copyOf(bytes, bytes.length);
	}

	public BigInteger toBigInteger() {
		return new BigInteger(bytes);
	}

	public MutableBigInteger setBit(int bitIndex) {
		if (bitIndex < 0)
			throw new IllegalArgumentException("Bit index must be non-negative");
		int byteIndex = (bitIndex >>> 3);
		int remainder = bitIndex & 7;

		// 1 means non-negative. Added leading bytes repeat the sign, 0x00 or 0xFF.
		int signByte = (bytes.length > 0 && (bytes[0] < 0)) ? 0 : 1;
		if (byteIndex >= bytes.length) {
			byte[] n = new byte[byteIndex + 1]; // extend with sign bytes (0 for positive, -1 for negative)
			Arrays.fill(n, 0, (n.length - bytes.length), (byte) (signByte != 0 ? 0 : -1));
			System.arraycopy(bytes, 0, n, n.length - bytes.length, bytes.length);
			bytes = n;
		}
		bytes[bytes.length - 1 - byteIndex] |= (1 << remainder);
		// if we modified the top bits, add an extra (msb) byte to the array to represent the sign
		if (signByte != 0 && (bytes.length - 1 - byteIndex) == 0 && bytes[0] < 0) { // we modified the value while it was positive 
			byte[] n = new byte[bytes.length + 1];
			n[0] = 0;
			System.arraycopy(bytes, 0, n, 1, bytes.length);
			bytes = n;
		}
		return this;
	}

	public MutableBigInteger clearBit(int bitIndex) {
		if (bitIndex < 0)
			throw new IllegalArgumentException("Bit index must be non-negative");
		int byteIndex = bitIndex / 8;
		// A negative value keeps a 0xFF byte above the cleared bit so it stays negative: {0xFF}
		// (-1) with bit 7 cleared becomes {0xFF,0x7F} = -129. For a non-negative value, bits past
		// the end are already 0.
		if (bytes.length > 0 && bytes[0] < 0 && byteIndex >= bytes.length - 1) {
			byte[] n = new byte[byteIndex + 2]; // extend with sign bytes, keeping one above the cleared bit
			Arrays.fill(n, 0, (n.length - bytes.length), (byte) -1);
			System.arraycopy(bytes, 0, n, n.length - bytes.length, bytes.length);
			bytes = n;
		} else if (byteIndex >= bytes.length)
			return this;
		int remainder = bitIndex % 8;
		bytes[bytes.length - 1 - byteIndex] &= ~(1 << remainder);
		return this;
	}

	public boolean testBit(int bitIndex) {
		if (bitIndex < 0)
			throw new IllegalArgumentException("Bit index must be non-negative");
		int byteIndex = bitIndex / 8;
		if (byteIndex >= bytes.length)
			return bytes.length > 0 && bytes[0] < 0; // the sign bytes
		int remainder = bitIndex % 8;
		if ((bytes[bytes.length - 1 - byteIndex] & (1 << remainder)) != 0)
			return true;
		return false;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections still compare by identity.
	 */
	public boolean equals(MutableBigInteger other) {
		if (compareTo(other) == 0)
			return true;
		return false;
	}

	/**
	 * Compares the two values by their sign first, then by their bytes.
	 */
	public int compareTo(MutableBigInteger o) {
		int thisSign = (bytes.length > 0 && bytes[0] < 0) ? -1 : 0;
		int thatSign = (o.bytes.length > 0 && o.bytes[0] < 0) ? -1 : 0;
		if (thisSign != 0 && thatSign == 0) {
			return -1;
		} else if (thisSign == 0 && thatSign != 0) {
			return 1;
		}

		// compare sign magnitudes
		int result = compareMagnitudes(bytes, o.bytes);
		// for negative values the comparison result is inverted
		return (thisSign != 0) ? -result : result;
	}

	private static int compareMagnitudes(byte[] thisBytes, byte[] thatBytes) {
		// Redundant sign bytes are ignored, so {0x00,0x05} and {0x05} compare equal.
		int thisSignBytesCount = countLeadingSignBytes(thisBytes);
		int thatSignBytesCount = countLeadingSignBytes(thatBytes);
		int thisLength = thisBytes.length - thisSignBytesCount;
		int thatLength = thatBytes.length - thatSignBytesCount;
		if (thisLength != thatLength) {
			return thisLength > thatLength ? 1 : -1;
		}
		for (int i = 0; i < thisLength; i++) {
			//bytes are stored in BigEndian. any 1 in MSB byte takes priority
			int thisByte = thisBytes[thisSignBytesCount + i] & 0xff; // convert to unsigned int before comparison
			int thatByte = thatBytes[thatSignBytesCount + i] & 0xff;
			if (thisByte != thatByte) {
				// negative values of the same length keep this order, which compareTo inverts
				return (thisByte > thatByte) == (thisBytes[0] >= 0) ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * Keeps the last byte whose top bit carries the sign: {0xFF,0xFF,0x80} counts 2, leaving
	 * {0x80} = -128.
	 */
	private static int countLeadingSignBytes(byte[] bytes) {
		if (bytes.length == 0) {
			return 0;
		}
		int sign = (bytes[0] < 0) ? -1 : 0;
		int index = 0;

		// The first condition verifies that we will always compare two bytes
		// The second condition verifies that we will stop the comparison when
		// the first non-sign byte is found 
		while ((index < bytes.length - 1) && (bytes[index] == sign)
				&& ((bytes[index + 1] & 0x80) == (sign & 0x80))) {
			index++;
		}
		return index;
	}

	/**
	 * Returns whether <code>value1 &amp; value2</code> equals <code>expectedResult</code>.
	 */
	public static boolean andEquals(MutableBigInteger value1, MutableBigInteger value2, MutableBigInteger expectedResult) {
		// The arrays are right-aligned and sign-extended byte by byte, and the check stops at the
		// first mismatch. {0x0F} & {0xFF} (-1) matches {0x0F}.
		int resultLength = Math.max(Math.max(value1.bytes.length, value2.bytes.length), expectedResult.bytes.length);
		byte[] result = new byte[resultLength];
		int sign1 = (value1.bytes.length > 0 && (value1.bytes[0] < 0)) ? -1 : 0;
		int sign2 = (value2.bytes.length > 0 && (value2.bytes[0] < 0)) ? -1 : 0;
		int signExpectedResult = (expectedResult.bytes.length > 0 && (expectedResult.bytes[0] < 0)) ? -1 : 0;

		for (int i = 0; i < resultLength; i++) {
			result[i] = (byte) ((i < resultLength - value1.bytes.length ? (byte) sign1 : value1.bytes[i - (resultLength - value1.bytes.length)]) &
					(i < resultLength - value2.bytes.length ? (byte) sign2 : value2.bytes[i - (resultLength - value2.bytes.length)]));

			if ((i < resultLength - expectedResult.bytes.length) ? (byte) signExpectedResult != result[i] : expectedResult.bytes[i - (resultLength - expectedResult.bytes.length)] != result[i])
				return false;
		}

		return true;
	}

	public byte[] getBytes() {
		// A copy, so callers cannot change this value through the array.
		return Arrays.copyOf(bytes, bytes.length);
	}
}
