/*
 * Checks that Criptador takes only the first line of a password file, read by path and from the
 * classpath, and that reading by path leaves no descriptor open on the file.
 */
package br.com.draneDex.cript;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CriptadorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Descritores deste processo (Linux) abertos no arquivo. */
	private static long abertos(File f) throws IOException {
		// Compared as the real path, since the /proc/self/fd links point at resolved paths and the
		// temporary folder may sit behind a symlink.
		Path real = f.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (IOException e) {
					// Links that vanish or cannot be read during the listing are simply not
					// counted.
					return false;
				}
			}).count();
		}
	}

	@Test
	public void leSenhaDeArquivoEDoClasspath() throws Exception {
		File arq = tmp.newFile("senha.cfg");
		// primeira linha: Base64 de "s3gredo"
		FileUtils.writeStringToFile(arq, "czNncmVkbw==\noutra\n", "UTF-8");
		assertEquals("s3gredo", Criptador.desencriptar(arq.getPath()));
		assertEquals("arquivo fechado", 0, abertos(arq));

		Thread t = Thread.currentThread();
		ClassLoader original = t.getContextClassLoader();
		// A class loader rooted at the temporary folder makes senha.cfg a classpath resource; the
		// test expects desencriptarCfg to find it through the context class loader.
		t.setContextClassLoader(new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()}));
		try {
			assertEquals("s3gredo", Criptador.desencriptarCfg("senha.cfg"));
		} finally {
			t.setContextClassLoader(original);
		}
	}
}
