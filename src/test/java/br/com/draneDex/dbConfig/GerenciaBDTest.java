/*
 * Integration test of the GerenciaBD connection pool against a local PostgreSQL. configurar writes
 * a tnsnames.ora entry and a password file, then passes them to GerenciaBD through
 * setPropriedades. The test reads the pool's trace output, checks that a returned connection is
 * reused, and checks that recriarPool yields a fresh one.
 */
package br.com.draneDex.dbConfig;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.draneDex.cript.Criptador;
import br.com.draneDex.log.Log;

/** Precisa do PostgreSQL local do .ci/run: banco, usuário e senha dranedex. */
public class GerenciaBDTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** tnsnames.ora e arquivo de senha na pasta -> GerenciaBD apontando para o PostgreSQL local. */
	public static GerenciaBD configurar(File pasta, String strCache) throws Exception {
		// Port 5432 and service dranedex point the TNS entry at the PostgreSQL server instead of
		// an Oracle one.
		BancoDadosTest.gravarTns(pasta, "localhost", 5432, "dranedex");
		File senha = new File(pasta, "senha.cfg");
		FileUtils.writeStringToFile(senha, "ZHJhbmVkZXg=\n", "UTF-8");
		// strCache names the cache whose counts listCacheInfos reports.
		GerenciaBD bd = GerenciaBD.getInstance();
		bd.setPropriedades("dranedex", pasta.getPath(), "dranedex", Criptador.desencriptar(senha.getPath()), strCache);
		return bd;
	}

	/**
	 * The backend process id identifies a physical connection: equal ids mean the pool handed back
	 * the same one.
	 */
	private static int pid(Connection conn) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("SELECT pg_backend_pid()");
		rs.next();
		return rs.getInt(1);
	}

	@Test(timeout = 30000)
	public void poolAbreFechaERecria() throws Exception {
		StringWriter log = new StringWriter();
		// Capturing log4j output at TRACE lets the test read the counts that listCacheInfos logs.
		Log.logger.addAppender(new WriterAppender(new SimpleLayout(), log));
		Log.logger.setLevel(Level.TRACE);
		GerenciaBD bd = configurar(tmp.getRoot(), "cacheTeste");

		Connection conn = bd.abrirConexao();
		int pidAntes = pid(conn);
		bd.listCacheInfos("cacheTeste");
		bd.fecharConexao(conn);
		bd.listCacheInfos("cacheTeste");
		// While borrowed, the connection counts as active with none available; after fecharConexao
		// it is back in the cache.
		assertEquals("TRACE - 0 conex\u00f5es dispon\u00edveis no cache cacheTeste\nTRACE - 1 conex\u00f5es est\u00e3o ativas\n"
				+ "TRACE - 1 conex\u00f5es dispon\u00edveis no cache cacheTeste\nTRACE - 0 conex\u00f5es est\u00e3o ativas\n",
				log.toString());

		conn = bd.abrirConexao();
		assertEquals("mesma conex\u00e3o do pool", pidAntes, pid(conn));
		bd.fecharConexao(conn);
		bd.recriarPool();
		conn = bd.abrirConexao();
		// After recriarPool a different backend process must answer, so the old physical
		// connection was not reused.
		assertNotEquals("pool novo", pidAntes, pid(conn));
		bd.fecharConexao(conn);
		bd.fecharPool(null);
	}
}
