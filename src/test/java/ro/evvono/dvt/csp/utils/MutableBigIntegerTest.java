/*
 * Compares MutableBigInteger with BigInteger on sampled values of both signs. One test checks
 * testBit, setBit and clearBit on bits 0..23 for every third value from -1100 to 1100. The other
 * checks the sign of compareTo, and andEquals, which must hold for the true and of two values and
 * fail for that and plus one.
 */
package ro.evvono.dvt.csp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/**
 * MutableBigInteger agrees with BigInteger on negative and positive values.
 */
class MutableBigIntegerTest {

	@Test
	void bitsAgreeWithBigInteger() {
		for (long v = -1100; v <= 1100; v += 3) {
			BigInteger b = BigInteger.valueOf(v);
			for (int bit = 0; bit < 24; bit++) {
				String where = v + ", bit " + bit;
				// Each check starts from a fresh MutableBigInteger, so a change one call makes in
				// place cannot reach the next check.
				assertEquals(b.testBit(bit), MutableBigInteger.from(b).testBit(bit), where);
				assertEquals(b.setBit(bit), MutableBigInteger.from(b).setBit(bit).toBigInteger(), where);
				assertEquals(b.clearBit(bit), MutableBigInteger.from(b).clearBit(bit).toBigInteger(), where);
			}
		}
	}

	@Test
	void compareAndAndEqualsAgreeWithBigInteger() {
		for (long v = -300; v <= 300; v += 7) {
			for (long w = -300; w <= 300; w += 5) {
				BigInteger a = BigInteger.valueOf(v);
				BigInteger b = BigInteger.valueOf(w);
				String where = v + ", " + w;
				// Only the sign is compared, since compareTo may return any magnitude.
				assertEquals(a.compareTo(b), Integer.signum(MutableBigInteger.from(a).compareTo(MutableBigInteger.from(b))), where);
				assertEquals(true, MutableBigInteger.andEquals(MutableBigInteger.from(a), MutableBigInteger.from(b),
						MutableBigInteger.from(a.and(b))), where);
				assertEquals(false, MutableBigInteger.andEquals(MutableBigInteger.from(a), MutableBigInteger.from(b),
						MutableBigInteger.from(a.and(b).add(BigInteger.ONE))), where);
			}
		}
	}
}
