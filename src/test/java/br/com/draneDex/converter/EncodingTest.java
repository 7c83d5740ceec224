/*
 * Checks Encoding.encodingString: ASCII is unchanged by default, and with UTF-16BE a NUL char
 * precedes each letter.
 */
package br.com.draneDex.converter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodingTest {

	@Test
	public void recodifica() throws Exception {
		assertEquals("abc", Encoding.encodingString("abc"));
		assertEquals("\0A\0B", Encoding.encodingString("AB", "UTF-16BE"));
	}
}
