/*
 * Checks that Log writes to a file only at and above the chosen level, and that sysOut prints one
 * timestamped line.
 */
package br.com.draneDex.log;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void arquivoNoNivelEscolhido() throws Exception {
		// Log.log is created in this folder; level error keeps error and fatal entries and drops
		// info.
		Log.strCaminhoArquivo = tmp.getRoot().getPath() + "/";
		Log.strlevel = "error";
		Log.initialize();
		Log.info("informativo");
		Log.error("falha", "E1", new Exception("causa1"));
		// A null code is written as 000, and each message follows the ">> " prefix.
		Log.fatal("grave", null, new Exception("causa2"));
		String txt = FileUtils.readFileToString(new File(tmp.getRoot(), "Log.log"), "UTF-8");
		assertFalse(txt.contains("informativo"));
		assertTrue(txt.contains("ERROR - >> E1 falha"));
		assertTrue(txt.contains("java.lang.Exception - causa1"));
		assertTrue(txt.contains("FATAL - >> 000 grave"));
	}

	@Test
	public void sysOutComData() {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		PrintStream original = System.out;
		System.setOut(new PrintStream(saida, true));
		try {
			Log.sysOut("oi");
		} finally {
			System.setOut(original);
		}
		// \R accepts any line separator, so the check holds whatever line.separator is.
		assertTrue(saida.toString(), saida.toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d >> oi\\R"));
	}
}
