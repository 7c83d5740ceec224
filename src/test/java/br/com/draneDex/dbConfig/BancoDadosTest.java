/*
 * Checks BancoDados' reading of tnsnames.ora: alias lookup regardless of case, host, port and a
 * service name without its domain, the JDBC thin URL built from them, folder paths with or without
 * a trailing slash or given as an environment variable, and the message for an empty path.
 */
package br.com.draneDex.dbConfig;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.draneDex.bean.ConfigBD;

public class BancoDadosTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Grava na pasta um tnsnames.ora com o alias DRANEDEX depois de outro alias que termina em DRANEDEX. */
	public static void gravarTns(File pasta, String host, int porta, String sid) throws IOException {
		// OUTRODRANEDEX comes first, so a lookup that merely finds text ending in the alias would
		// return host outro and port 1.
		FileUtils.writeStringToFile(new File(pasta, "tnsnames.ora"),
				"OUTRODRANEDEX =\n (DESCRIPTION =\n  (ADDRESS = (PROTOCOL = TCP)(HOST = outro)(PORT = 1))\n"
				+ "  (CONNECT_DATA = (SERVICE_NAME = OUTRO.example))\n )\n"
				+ "DRANEDEX =\n (DESCRIPTION =\n  (ADDRESS =\n   (PROTOCOL = TCP)\n   (HOST = " + host
				+ ")\n   (PORT = " + porta + ")\n  )\n  (CONNECT_DATA =\n   (SERVICE_NAME = " + sid
				+ ".dominio.example)\n  )\n )\n", "UTF-8");
	}

	@Test
	public void aliasParaUrlJdbc() throws Exception {
		gravarTns(tmp.getRoot(), "db.example", 1521, "ORCL");
		// Lower-case alias with a trailing slash here, upper case without one below: both must
		// reach the same entry.
		ConfigBD cfg = BancoDados.getBancoDadosConfig("dranedex", tmp.getRoot().getPath() + "/");
		assertEquals("db.example", cfg.getBdHost());
		assertEquals(Integer.valueOf(1521), cfg.getBdPorta());
		// The service name ORCL.dominio.example must come back as just ORCL.
		assertEquals("ORCL", cfg.getBdSid());
		assertEquals("jdbc:oracle:thin:@db.example:1521:ORCL",
				BancoDados.getBancoDadosConfigStringJdbc("DRANEDEX", tmp.getRoot().getPath()));
	}

	@Test
	public void servicoSemDominio() throws Exception {
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "tnsnames.ora"),
				"DRANEDEX =\n (ADDRESS = (HOST = h)(PORT = 2))\n (CONNECT_DATA = (SERVICE_NAME = S))\n", "UTF-8");
		// A one-line layout with no DESCRIPTION block and a service name without a domain must
		// still parse.
		assertEquals("jdbc:oracle:thin:@h:2:S", BancoDados.getBancoDadosConfigStringJdbc("DRANEDEX", tmp.getRoot().getPath()));
	}

	@Test
	public void caminhoPorVariavelDeAmbiente() throws Exception {
		String home = System.getenv("HOME");
		File tns = new File(home + "/tnsnames.ora");
		// Skipped unless HOME is set, writable and has no tnsnames.ora, so an existing file is
		// never overwritten; finally deletes the one written here.
		assumeTrue(home != null && new File(home).canWrite() && !tns.exists());
		try {
			gravarTns(new File(home), "h", 2, "S");
			// %HOME% is expected to resolve to the value of the HOME variable.
			assertEquals("jdbc:oracle:thin:@h:2:S", BancoDados.getBancoDadosConfigStringJdbc("DRANEDEX", "%HOME%"));
		} finally {
			tns.delete();
		}
	}

	@Test
	public void caminhoVazio() {
		// Both the empty string and a lone slash must count as no path given.
		for (String caminho : new String[] {"", "/"}) {
			try {
				BancoDados.getBancoDadosConfig("DRANEDEX", caminho);
				fail(caminho);
			} catch (Exception e) {
				assertEquals("Arquivo TNS / vari\u00e1vel n\u00e3o informados", e.getMessage());
			}
		}
	}
}
