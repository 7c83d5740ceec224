/*
 * Loads key-value settings from the classpath, or from the file system when that fails.
 */
package br.com.draneDex.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigProperties extends Properties {
	
	public ConfigProperties(String fileNameConfig) throws IOException {
		super();
		
		// A missing resource yields a null stream, so load throws and the file-system path is
		// tried instead.
		try (InputStream in = Thread.currentThread ().getContextClassLoader ().getResourceAsStream( fileNameConfig )) {
			// carrega do classpath
			super.load(in);
		} catch (Exception e) {
			// carrega do sistema de arquivos
			try (InputStream in = new FileInputStream(fileNameConfig)) {
				super.load(in);
			}
		}
	}
		
}
