/*
 * Each test runs a sample program's main with System.out redirected into a byte buffer and checks
 * the printed text: a single match message from ProvaRegex, and from provaTimeformat a time line,
 * a date line and a hundred numbered lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

//test dei due programmi di prova
public class ProveTest {

	//output di un main su System.out
	static String output(Runnable main) {
		PrintStream standard = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			// Restored in finally so that a main that throws does not leave System.out redirected
			// for later tests.
			System.setOut(standard);
		}
		return out.toString();
	}

	@Test
	public void provaRegexTrovaMare() {
		assertEquals("Corrispondenza trovata!", output(() -> ProvaRegex.main(null)).trim());
	}

	@Test
	public void provaTimeformatStampaOraDataECentoTempi() {
		String[] righe = output(() -> provaTimeformat.main(null)).split("\n");
		// 1 time line + 1 date line + 100 lines = 102, and the last one carries index 99.
		assertEquals(102, righe.length);
		assertTrue(righe[0], righe[0].matches("Time: \\d\\d_\\d\\d_\\d\\d"));
		assertTrue(righe[1], righe[1].matches("Date: \\d\\d-\\d\\d-\\d{4}"));
		assertTrue(righe[101], righe[101].matches("tempo \\d\\d_\\d\\d_\\d\\d ------ 99"));
	}
}
