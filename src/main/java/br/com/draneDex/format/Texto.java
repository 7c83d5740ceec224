package br.com.draneDex.format;

/**
 * 
 * @Description: Formatação de textos
 * 
 */

public class Texto {

	/**
	 * Mantém a primeira e a última palavra inteiras e abrevia cada palavra
	 * entre elas para a inicial seguida de ponto; o que não é palavra (ex.: "-")
	 * permanece como está.
	 * @param strTexto - texto a abreviar
	 * @return texto abreviado
	 */
	public static String getStringAbreviada(String strTexto) {
		String[] palavras = strTexto.trim().split("\\s+");
		StringBuilder abreviada = new StringBuilder();

		for (int i = 0; i < palavras.length; i++) {
			String palavra = palavras[i];
			if (i > 0 && i < palavras.length - 1 && Character.isLetter(palavra.charAt(0))) {
				palavra = palavra.charAt(0) + ".";
			}
			abreviada.append(i > 0 ? " " : "").append(palavra);
		}
		return abreviada.toString();
	}
}
