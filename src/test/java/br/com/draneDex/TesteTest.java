/*
 * Runs teste.main with System.out redirected to a buffer and checks the single abbreviated line it
 * prints; finally restores the real stream even if main throws.
 */
package br.com.draneDex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TesteTest {

	@Test
	public void mainImprimeTextoAbreviado() {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		PrintStream original = System.out;
		System.setOut(new PrintStream(saida, true));
		try {
			teste.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		assertEquals(">> Fabrica A. - T. Analistas", saida.toString().trim());
	}
}
