package br.com.draneDex.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigProperties extends Properties {
	
	public ConfigProperties(String fileNameConfig) throws IOException {
		super();
		
		try {
			// carrega do classpath
			super.load( Thread.currentThread ().getContextClassLoader ().getResourceAsStream( fileNameConfig ));
		} catch (Exception e) {
			// carrega do sistema de arquivos
			super.load(new FileInputStream(fileNameConfig));
		}
	}
		
}
