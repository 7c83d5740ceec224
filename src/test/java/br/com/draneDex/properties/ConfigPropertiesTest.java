/*
 * Checks that ConfigProperties looks a name up through the thread's context class loader first and
 * reads it as a disk path otherwise. The test writes the same key with different values into a
 * temp file and into a temp classpath folder, and swaps in a context loader for the lookups.
 */
package br.com.draneDex.properties;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigPropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void carregaDoClasspathSenaoDoDisco() throws Exception {
		File disco = tmp.newFile("app.properties");
		FileUtils.writeStringToFile(disco, "chave=disco", "UTF-8");
		File cp = tmp.newFolder("cp");
		FileUtils.writeStringToFile(new File(cp, "app.properties"), "chave=classpath", "UTF-8");

		Thread t = Thread.currentThread();
		ClassLoader original = t.getContextClassLoader();
		// Only cp is added as a classpath root, so the bare name "app.properties" resolves to the
		// copy holding "classpath". The temp file's full path is found there under no name, so the
		// second lookup has to come from disk.
		t.setContextClassLoader(new URLClassLoader(new URL[] {cp.toURI().toURL()}));
		try {
			assertEquals("classpath", new ConfigProperties("app.properties").getProperty("chave"));
			assertEquals("disco", new ConfigProperties(disco.getPath()).getProperty("chave"));
		} finally {
			// Restoring the loader in finally keeps a failed assertion from leaving later tests in
			// this thread with the temp loader.
			t.setContextClassLoader(original);
		}
	}
}
