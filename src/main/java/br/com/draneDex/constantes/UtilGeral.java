package br.com.draneDex.constantes;

/**
 * 
 * @Description: Constantes gerais
 * 
 */

public enum UtilGeral {

	/** nome do arquivo TNS, anexado ao caminho sem a barra final */
	TNSNAMES("/tnsnames.ora"),
	/** prefixo da URL JDBC thin da Oracle */
	STRING_CONN_ORACLE("jdbc:oracle:thin:@");

	private final String string;

	UtilGeral(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}
}
