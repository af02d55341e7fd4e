/*
 * Runs each demo program's main method and checks what it prints. The static block points
 * System.out at a shared buffer only while BinaryEncoder loads, then puts the old stream back, so
 * the demos' printing lands in the buffer and the runner's own output does not. assertDemo clears
 * the buffer, runs one demo, and requires its "Test done N solutions" line and no error or failure
 * marker. The equation test instead checks the printed lines themselves. All tests share one
 * buffer, so runs at the same time would mix their output.
 */
package ro.evvono.dvt.csp.bitwise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * Runs the demo programs and checks the count and the checks that they print.
 */
class DemoProgramsTest {
	/**
	 * The stream that BinaryEncoder keeps from its loading; each test resets it first, so it holds
	 * only the output of the demo under test.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static {
		/* BinaryEncoder takes System.out once, when it loads */
		PrintStream original = System.out;
		// Autoflush is on so that println output reaches the buffer at once, before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			// Class.forName initializes the class, so its static setup runs now, while System.out
			// is still the buffer.
			Class.forName(BinaryEncoder.class.getName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} finally {
			// Restored in finally so the standard output comes back even when loading fails.
			System.setOut(original);
		}
	}

	private static void assertDemo(Runnable demo, int solutions) {
		printed.reset();
		demo.run();
		String output = printed.toString();
		// On failure only the last 300 characters of output are shown; Math.max keeps the start at
		// zero when the output is shorter.
		assertTrue(output.contains("Test done " + solutions + " solutions"), output.substring(Math.max(0, output.length() - 300)));
		assertFalse(output.contains("*** ERROR"));
		assertFalse(output.contains("TEST FAIL!!!"));
	}

	@Test
	void andConstrained() {
		assertDemo(() -> AndConstrainedTest.main(null), 9);
	}

	@Test
	void orConstrained() {
		assertDemo(() -> OrConstrainedTest.main(null), 3);
	}

	@Test
	void xorOne() {
		assertDemo(() -> XorOneTest.main(null), 256);
	}

	@Test
	void binaryXor() {
		assertDemo(() -> BinaryXorTest.main(null), 65536);
	}

	@Test
	void ifThenElse() {
		assertDemo(() -> IfThenElseTest.main(null), 256);
	}

	@Test
	void not() {
		assertDemo(() -> NotTest.main(null), 256);
	}

	@Test
	void notSigned() {
		assertDemo(() -> NotSignedTest.main(null), 512);
	}

	@Test
	void allDifferent() {
		assertDemo(() -> AllDifferentTest.main(null), 43680);
	}

	@Test
	void and() {
		assertDemo(() -> AndTest.main(null), 1048576);
	}

	@Test
	void or() {
		assertDemo(() -> OrTest.main(null), 1048576);
	}

	@Test
	void div() {
		assertDemo(() -> DivTest.main(null), 2048);
	}

	@Test
	void shiftLeft() {
		assertDemo(() -> ShiftLeftTest.main(null), 511);
	}

	@Test
	void shiftRight() {
		assertDemo(() -> ShiftRightTest.main(null), 2304);
	}

	@Test
	void equation() {
		printed.reset();
		EquationTest.main(null);
		// This demo prints no "Test done" line: the output must be exactly four lines, and the
		// second and third must be the two solutions, in either order, hence the comparison as
		// sets.
		String[] lines = printed.toString().split("\\R");
		assertEquals(4, lines.length);
		assertEquals(new HashSet<>(Arrays.asList("x = 1, y = 6, z = 26", "x = 6, y = 1, z = 16")),
				new HashSet<>(Arrays.asList(lines[1], lines[2])));
	}

	@Test
	void binaryAnd() {
		assertDemo(() -> BinaryAndTest.main(null), 1048576);
	}

	@Test
	void addMin() {
		assertDemo(() -> AddMinTest.main(null), 1048576);
	}
}
