package br.com.draneDex.cript;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CriptadorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void leSenhaDeArquivoEDoClasspath() throws Exception {
		File arq = tmp.newFile("senha.cfg");
		// primeira linha: Base64 de "s3gredo"
		FileUtils.writeStringToFile(arq, "czNncmVkbw==\noutra\n", "UTF-8");
		assertEquals("s3gredo", Criptador.desencriptar(arq.getPath()));

		Thread t = Thread.currentThread();
		ClassLoader original = t.getContextClassLoader();
		t.setContextClassLoader(new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()}));
		try {
			assertEquals("s3gredo", Criptador.desencriptarCfg("senha.cfg"));
		} finally {
			t.setContextClassLoader(original);
		}
	}
}
