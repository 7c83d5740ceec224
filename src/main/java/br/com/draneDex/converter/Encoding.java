package br.com.draneDex.converter;

import java.io.UnsupportedEncodingException;

/**
 * 
 * @Description: Altera o formato da string informada convertendo 
 * para o encoding informado. Default: UTF-8;
 * 
 */


public class Encoding {
	public static String encodingString(String strTexto) 
								throws UnsupportedEncodingException{
		byte[] utf8 = strTexto.getBytes("UTF-8");

		// Convertendo para string no sistema padrão
		return new String(utf8);
	}
	
	public static String encodingString(String strTexto, String strEncoding)
									throws UnsupportedEncodingException{
		byte[] btEncoding = strTexto.getBytes(strEncoding);

		// Convertendo para string no sistema padrão
		return new String(btEncoding);
	}
}
