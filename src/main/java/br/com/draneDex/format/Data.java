package br.com.draneDex.format;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * @Description: Formatação de datas
 * 
 */

public class Data {

	/**
	 * @return data e hora atuais no formato dd/MM/yyyy HH:mm:ss
	 */
	public static String getCurrentFullDate() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
	}
}
