/*
 * Checks InsertError against the database, where the error lands in historico_erro under the
 * upper-cased process name. It also checks the text formatting alone: code, message, exception and
 * reversed stack trace, capped at 3000 chars.
 */
package br.com.draneDex.log;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.draneDex.dbConfig.GerenciaBD;
import br.com.draneDex.dbConfig.GerenciaBDTest;

public class InsertErrorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void gravaErroNoHistorico() throws Exception {
		GerenciaBD bd = GerenciaBDTest.configurar(tmp.getRoot(), "cacheErro");
		// nanoTime makes the process name unique, so rows from earlier runs cannot match and
		// exactly one row is expected.
		String processo = "proc_" + System.nanoTime();
		new InsertError(processo, "falhou", "E01", new IllegalStateException("quebrou"));

		Connection conn = bd.abrirConexao();
		PreparedStatement ps = conn.prepareStatement("SELECT erro FROM historico_erro WHERE processo = ?");
		// The row is stored under the upper-case name, so the query must use it too.
		ps.setString(1, processo.toUpperCase());
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertTrue(rs.getString(1).startsWith("E01 falhou"));
		assertTrue(rs.getString(1).contains("java.lang.IllegalStateException - quebrou"));
		assertFalse(rs.next());
		bd.fecharConexao(conn);
		bd.fecharPool(null);
	}

	@Test
	public void textoComRastroInvertidoECortado() {
		String nl = System.getProperty("line.separator");
		Exception e = new RuntimeException("msg");
		StackTraceElement[] rastro = e.getStackTrace();
		// A null code becomes 000, and the trace runs from its last frame to its first, each
		// indented by four spaces.
		String txt = InsertError.getStringError("m", null, e);
		assertTrue(txt.startsWith("000 m" + nl + "EXCEPTION:" + nl + "    java.lang.RuntimeException - msg" + nl
				+ "TRACE:" + nl + "    " + rastro[rastro.length - 1] + nl));
		assertTrue(txt.endsWith("    " + rastro[0] + nl));

		StringBuilder longo = new StringBuilder();
		// A message of at least 3500 chars passes the cap: the 3000 chars kept are "E " plus the
		// first 2998 of the message, so nothing of the exception or trace remains.
		while (longo.length() < 3500) {
			longo.append("0123456789");
		}
		txt = InsertError.getStringError(longo.toString(), "E", e);
		assertEquals(3000, txt.length());
		assertEquals("E " + longo.substring(0, 2998), txt);
	}
}
