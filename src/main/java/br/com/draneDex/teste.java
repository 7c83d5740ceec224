/*
 * Prints the abbreviated form of a fixed sample text from Texto.getStringAbreviada, prefixed with
 * ">> ".
 */
package br.com.draneDex;

import br.com.draneDex.format.Texto;

/**
 * 
 * @Description:classe de teste
 * 
 */

public class teste {

	public static void main(String args[]) {
		
		String txt = Texto.getStringAbreviada("Fabrica Araraquara - TIsta Analistas");
		
		System.out.println(">> "+txt);
	}
}
