package br.com.draneDex.dbConfig;

import br.com.draneDex.bean.ConfigBD;
import br.com.draneDex.constantes.UtilGeral;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 
 * @Description: Recupera informações do banco de dados, passadas nos arquivos 
 * de configurações
 * 
 */


public class BancoDados {

	/**
	 * 
	 * @param strAliasTns - Nome do Alisas do tnsnames
	 * @param strCaminhoTns - Caminho onde esta o arquivo TNS
	 * @return ConfigBD - Objeto contendo HOST, PORT, SERVICE_NAME
	 * @throws Exception - Possivel de ocorrer em caso de arquivo nao encontrado 
	 */
	public static ConfigBD getBancoDadosConfig(String strAliasTns, String strCaminhoTns) throws Exception{
		
		String HOST 	= "HOST";
		String PORTA 	= "PORT";
		String SID 		= "SERVICE_NAME";
		String IGUAL 	= "=";
		String PONTO	= ".";
		String PARENTESES_DIREITA	= ")";
		
		/*
		 * Formato esperado da entrada no tnsnames:
		 * ALIAS =
		 * (DESCRIPTION =
		 * 		(ADDRESS =
		 * 			( PROTOCOL = TCP )
		 * 			( HOST = servidor.example )
		 * 			( PORT = 1521 )
		 * 		)
		 * 		(CONNECT_DATA =
		 * 			(SERVICE_NAME = SID.dominio.example)
		 * 		)
		 * 	)
		 */
		strAliasTns = strAliasTns.toUpperCase();
		
		strAliasTns = strAliasTns+IGUAL;

		strCaminhoTns = getCaminhoTns(strCaminhoTns);
		
		ConfigBD configBD = new ConfigBD();
	
		BufferedReader in = new BufferedReader(new FileReader(strCaminhoTns+UtilGeral.TNSNAMES.getString()));
		
		String str;
		String s;
		boolean blnControleHost	 	= false;
		boolean blnControlePorta 	= false;
		boolean blnControleSid	 	= false;
		
		String strHost 	= "";
		String strPorta = "";
		String strSid	= "";
		
		int iPosicaoHost = -1;
		int iPosicaoPorta = -1;
		int iPosicaoSid = -1;
		while ((s = in.readLine()) != null) {				
			str = s.replaceAll(" ", "");
			if (str.startsWith(strAliasTns) || str.indexOf(","+strAliasTns) != -1) { 
				blnControleHost		= false;
				blnControlePorta	= false;
				blnControleSid		= false;
				while ((str = in.readLine()) != null) { 
					if ((iPosicaoHost=str.indexOf(HOST)) != -1) {
						strHost = str.substring(iPosicaoHost);
						strHost = strHost.substring(strHost.indexOf(IGUAL), strHost.indexOf(PARENTESES_DIREITA));
						configBD.setBdHost(strHost.replaceAll(IGUAL, "").trim());
						blnControleHost = true;
					}

					if ((iPosicaoPorta=str.indexOf(PORTA)) != -1) {
						strPorta = str.substring(iPosicaoPorta);
						strPorta = strPorta.substring(strPorta.indexOf(IGUAL), strPorta.indexOf(PARENTESES_DIREITA));
						configBD.setBdPorta(Integer.parseInt(strPorta.replaceAll(IGUAL, "").trim()));
						blnControlePorta = true;
					}

					if ((iPosicaoSid=str.indexOf(SID)) != -1) {
						strSid = str.substring(iPosicaoSid);
						strSid = strSid.substring(strSid.indexOf(IGUAL), strSid.indexOf(PONTO) != -1 ? strSid.indexOf(PONTO) : strSid.indexOf(PARENTESES_DIREITA));
						configBD.setBdSid(strSid.replaceAll(IGUAL, "").trim());
						blnControleSid = true;
					}
					if (blnControleHost && blnControlePorta && blnControleSid) {
						//tenho todas as informações necessarias para conectar com o banco de dados
						break;
					}
				}
				break;
			}
		}		
		
		in.close();
		
		return configBD;
	}
	
	/**
	 * @param strAliasTns - Nome do Alisas do tnsnames
	 * @param strCaminhoTns - Caminho onde esta o arquivo TNS
	 * @return String para conexão
	 * @throws Exception - Possivel se não achar o caminho do arquivo
	 */
	public static String getBancoDadosConfigStringJdbc(String strAliasTns, String strCaminhoTns) throws Exception {
		String strDoisPontos = ":";
		
		ConfigBD configBD = BancoDados.getBancoDadosConfig(strAliasTns, strCaminhoTns);
		
		
		return UtilGeral.STRING_CONN_ORACLE.getString()+configBD.getBdHost()+strDoisPontos+configBD.getBdPorta()+strDoisPontos+configBD.getBdSid(); 
	}
	
	/**
	 * Resolve o caminho do arquivo TNS; entre "%" é tratado como variável de ambiente.
	 * @param strCaminhoTns
	 * @return caminho sem a barra final
	 * @throws Exception
	 */
	private static String getCaminhoTns(String strCaminhoTns) throws Exception {
		String strCaminho;
		
		//busca o caminho por variável de ambiente
		if (strCaminhoTns.startsWith("%")
				&& strCaminhoTns.endsWith("%")) {
			strCaminho = System.getenv(strCaminhoTns.replaceAll("%",""));
			strCaminho = strCaminho == null ? "" : strCaminho.replace('\\','/');
		} else {
			strCaminho = strCaminhoTns;
			if (strCaminhoTns.endsWith("/")) {
				if (!strCaminhoTns.trim().equals("")) {
					strCaminho = strCaminhoTns.substring(0,strCaminhoTns.length()-1);
				} else {
					strCaminho = strCaminhoTns;
				}
			} else {
				strCaminho = strCaminhoTns;
			}
		}
		
		if (strCaminho.equals("")) {
			throw new Exception("Arquivo TNS / vari\u00e1vel n\u00e3o informados");
		}
		
		return strCaminho;
	}
}
