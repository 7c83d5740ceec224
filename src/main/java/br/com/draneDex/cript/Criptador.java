package br.com.draneDex.cript;

import cutrale.criptador.PWSec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

public class Criptador {


	/**
	 * Lê a primeira linha do arquivo informado e retorna a senha desencriptada.
	 * 
	 * @return Senha do banco
	 * @param pathArquivo Caminho do arquivo com a senha encriptada
	 * @throws Exception
	 */

	public static String desencriptar(String pathArquivo) throws Exception {
		pathArquivo = pathArquivo.replace('\\', '/');

		BufferedReader br1 = new BufferedReader(new FileReader(new File(pathArquivo)));

		String strPass = br1.readLine();
		br1.close();

		return strPass == null ? strPass : PWSec.decrypt(strPass);
	}
	
	public static String desencriptarCfg (String strDbArqPass) throws Exception {
		BufferedReader br1 = new BufferedReader(new InputStreamReader(Thread.currentThread()
				.getContextClassLoader().getResourceAsStream(strDbArqPass)));

		String strPass = br1.readLine();
		br1.close();
		
		return strPass == null ? strPass : PWSec.decrypt(strPass);
	}
}
