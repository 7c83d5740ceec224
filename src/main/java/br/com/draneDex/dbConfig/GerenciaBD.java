package br.com.draneDex.dbConfig;

import br.com.draneDex.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Crie uma nova instancia utilizando o método getInstance(). 
 * Defina as propriedades da instancia usando o método setPropriedades().
 * Para obter uma conexão utilize o método abrirConexao().
 * Para liberar uma conexão utilize o método fecharConexao().
 *
 * 
 */
public class GerenciaBD {

	private String strBdDatabaseName;
	private String strBdCaminhoTNS;
	private String strBdUser;
	private String strBdArqSenha;
	private String strCacheName;
	private static GerenciaBD instance = null;
	
	private OracleDataSource ods = null;
	private OracleConnectionCacheManager cacheMananger = null;

	public void setPropriedades(String strBdDatabaseName, String strBdCaminhoTNS,
			String strBdUser, String strBdArqSenha, String strCacheName) {
		
		setStrBdDatabaseName(strBdDatabaseName);
		setStrBdCaminhoTNS(strBdCaminhoTNS);
		setStrBdUser(strBdUser);
		setStrBdArqSenha(strBdArqSenha);
		setStrCacheName(strCacheName);
	}

	public static GerenciaBD getInstance() throws SQLException {
		if (instance == null) {
			instance = new GerenciaBD();
		}
		return instance;
	}

	/**
	 * 
	 * @param strBdDatabaseName - Alias ou SID
	 * @param strBdCaminhoTNS - Caminho do TNS
	 * @param strBdUser - User para conexão
	 * @param strBdArqSenha - Senha para conexão
	 * @param strCacheName - Nome do Pool
	 * @throws SQLException
	 */
	public void criarConnectionPool(String strBdDatabaseName, String strBdCaminhoTNS,
									String strBdUser, String strBdArqSenha, String strCacheName) throws SQLException {
		ods = new OracleDataSource();
		
		String strUrl = "";
		
		
		try {
			strUrl = BancoDados.getBancoDadosConfigStringJdbc(strBdDatabaseName, strBdCaminhoTNS);
		} catch (Exception e) {
			Log.error("Erro ao recuperar String JDBC", "POO:001", e);
		}
	
		
		
		
		ods.setURL(strUrl);

		ods.setUser(strBdUser);

		ods.setPassword(strBdArqSenha);

		// connection cache
		/*
		 * When Connection Caching is enabled, Connections are kept in a pool
		 * managed by the JDBC Implicit Connection Cache.
		 */
		ods.setConnectionCachingEnabled(true);

		/**
		 * Name with which the Connection Cache instance has to be associated to
		 * 
		 */
		ods.setConnectionCacheName(strCacheName);

		// cache properties
		Properties cacheProperties = new Properties();

		cacheProperties.setProperty("InitialLimit", "1");
		cacheProperties.setProperty("MinLimit", "1");
		cacheProperties.setProperty("MaxLimit", "2");
		cacheProperties.setProperty("ConnectionWaitTimeout", "1");
		cacheProperties.setProperty("ValidateConnection", "true");

		ods.setConnectionCacheProperties(cacheProperties);
		
		
		// create cache
		cacheMananger = OracleConnectionCacheManager
				.getConnectionCacheManagerInstance();
		cacheMananger.createCache(strCacheName, ods, cacheProperties);

	}
	
	public Connection abrirConexao() throws SQLException {
		if (ods == null){
			//inicializar o pool com as informaçoes passadas por parametro
			criarConnectionPool(this.getStrBdDatabaseName(), this.getStrBdCaminhoTNS(), this.getStrBdUser()
							, this.getStrBdArqSenha(), this.getStrCacheName());
		}

		// get connection		
		return ods.getConnection();
	}

	public void fecharConexao(Connection conn) throws SQLException {
		conn.close();
	}

	/**
	 * Close first one connection pool to refresh.
	 * 
	 * @throws SQLException
	 */
	public void recriarPool() throws SQLException {

		// Close first one old connection pool
		if (ods != null) {
			ods.close();
			ods = null;
		}

		// To create a new one.
		criarConnectionPool(this.getStrBdDatabaseName(), this.getStrBdCaminhoTNS(), this.getStrBdUser()
				, this.getStrBdArqSenha(), this.getStrCacheName());
	}

	/**
	 * fecha o data source
	 * 
	 * @param env
	 * @throws SQLException
	 */
	public void fecharPool(String env) throws SQLException {
		if (ods != null)
			ods.close();

	}

	/**
	 * Lista informacoes basicas do cache
	 * 
	 * @param strCacheName
	 * @throws SQLException
	 */
	public void listCacheInfos(String strCacheName) throws SQLException {

		OracleConnectionCacheManager occm = OracleConnectionCacheManager
				.getConnectionCacheManagerInstance();

		Log.trace(occm.getNumberOfAvailableConnections(strCacheName)
					+ " conex\u00f5es dispon\u00edveis no cache "
					+ strCacheName);

		Log.trace(occm.getNumberOfActiveConnections(strCacheName)
					+ " conex\u00f5es est\u00e3o ativas");
	}

	public void setStrBdDatabaseName(String strBdDatabaseName) {
		this.strBdDatabaseName = strBdDatabaseName;
	}

	public String getStrBdDatabaseName() {
		return strBdDatabaseName;
	}

	public void setStrBdCaminhoTNS(String strBdCaminhoTNS) {
		this.strBdCaminhoTNS = strBdCaminhoTNS;
	}

	public String getStrBdCaminhoTNS() {
		return strBdCaminhoTNS;
	}

	public void setStrBdUser(String strBdUser) {
		this.strBdUser = strBdUser;
	}

	public String getStrBdUser() {
		return strBdUser;
	}

	public void setStrBdArqSenha(String strBdArqSenha) {
		this.strBdArqSenha = strBdArqSenha;
	}

	public String getStrBdArqSenha() {
		return strBdArqSenha;
	}

	public void setStrCacheName(String strCacheName) {
		this.strCacheName = strCacheName;
	}

	public String getStrCacheName() {
		return strCacheName;
	}

	public void setInstance(GerenciaBD instance) {
		GerenciaBD.instance = instance;
	}

	public void setOds(OracleDataSource ods) {
		this.ods = ods;
	}

	public OracleDataSource getOds() {
		return ods;
	}

	public void setCacheMananger(OracleConnectionCacheManager cacheMananger) {
		this.cacheMananger = cacheMananger;
	}

	public OracleConnectionCacheManager getCacheMananger() {
		return cacheMananger;
	}
	
}
