/*
 * Stand-in for Oracle's JDBC data source, which can't run here. Only the members that
 * GerenciaBD calls. A URL jdbc:oracle:thin:@host:port:sid reaches the PostgreSQL database
 * "sid" on host:port; with connection caching on, connections come from the named cache of
 * OracleConnectionCacheManager (a commons-dbcp2 pool).
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class OracleDataSource {

	private static final String THIN_PREFIX = "jdbc:oracle:thin:@";

	private String url;
	private String user;
	private String password;
	private boolean cachingEnabled;
	private String cacheName;
	private Properties cacheProperties = new Properties();

	public OracleDataSource() throws SQLException {
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setConnectionCachingEnabled(boolean cachingEnabled) {
		this.cachingEnabled = cachingEnabled;
	}

	public void setConnectionCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public void setConnectionCacheProperties(Properties cacheProperties) {
		this.cacheProperties = cacheProperties;
	}

	/** The PostgreSQL URL for the thin URL host:port:sid. */
	String getPostgresUrl() throws SQLException {
		if (url == null || !url.startsWith(THIN_PREFIX)) {
			throw new SQLException("Invalid Oracle URL specified: " + url);
		}
		String[] parts = url.substring(THIN_PREFIX.length()).split(":");
		if (parts.length != 3) {
			throw new SQLException("Invalid Oracle URL specified: " + url);
		}
		return "jdbc:postgresql://" + parts[0] + ":" + parts[1] + "/" + parts[2];
	}

	String getUser() {
		return user;
	}

	String getPassword() {
		return password;
	}

	public Connection getConnection() throws SQLException {
		if (!cachingEnabled) {
			return DriverManager.getConnection(getPostgresUrl(), user, password);
		}
		OracleConnectionCacheManager manager = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
		if (!manager.existsCache(cacheName)) {
			manager.createCache(cacheName, this, cacheProperties);
		}
		return manager.getConnection(cacheName);
	}

	/** Closes this data source's connection cache. */
	public void close() throws SQLException {
		if (cachingEnabled) {
			OracleConnectionCacheManager.getConnectionCacheManagerInstance().removeCache(cacheName);
		}
	}
}
