/*
 * Stand-in for Oracle's connection cache manager, which can't run here. Each named cache is a
 * commons-dbcp2 pool over PostgreSQL, sized by the cache properties InitialLimit, MinLimit,
 * MaxLimit, ConnectionWaitTimeout (seconds) and ValidateConnection.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Keeps one commons-dbcp2 BasicDataSource per cache name in a lazily created singleton.
 * createCache builds the pool from the data source's PostgreSQL URL and the cache properties, and
 * any lookup on an unknown name throws SQLException.
 */
public class OracleConnectionCacheManager {

	private static OracleConnectionCacheManager instance;

	private final Map<String, BasicDataSource> caches = new HashMap<String, BasicDataSource>();

	public static synchronized OracleConnectionCacheManager getConnectionCacheManagerInstance() {
		if (instance == null) {
			instance = new OracleConnectionCacheManager();
		}
		return instance;
	}

	public synchronized void createCache(String cacheName, OracleDataSource ods, Properties cacheProperties)
			throws SQLException {
		if (caches.containsKey(cacheName)) {
			throw new SQLException("Connection cache already exists: " + cacheName);
		}
		BasicDataSource pool = new BasicDataSource();
		pool.setUrl(ods.getPostgresUrl());
		pool.setUsername(ods.getUser());
		pool.setPassword(ods.getPassword());
		pool.setInitialSize(Integer.parseInt(cacheProperties.getProperty("InitialLimit", "0")));
		pool.setMinIdle(Integer.parseInt(cacheProperties.getProperty("MinLimit", "0")));
		pool.setMaxTotal(Integer.parseInt(cacheProperties.getProperty("MaxLimit", "-1")));
		pool.setMaxWait(Duration.ofSeconds(Long.parseLong(cacheProperties.getProperty("ConnectionWaitTimeout", "0"))));
		pool.setTestOnBorrow(Boolean.parseBoolean(cacheProperties.getProperty("ValidateConnection", "false")));
		caches.put(cacheName, pool);
	}

	synchronized boolean existsCache(String cacheName) {
		return caches.containsKey(cacheName);
	}

	Connection getConnection(String cacheName) throws SQLException {
		return getCache(cacheName).getConnection();
	}

	synchronized void removeCache(String cacheName) throws SQLException {
		BasicDataSource pool = caches.remove(cacheName);
		if (pool != null) {
			pool.close();
		}
	}

	public int getNumberOfAvailableConnections(String cacheName) throws SQLException {
		return getCache(cacheName).getNumIdle();
	}

	public int getNumberOfActiveConnections(String cacheName) throws SQLException {
		return getCache(cacheName).getNumActive();
	}

	private synchronized BasicDataSource getCache(String cacheName) throws SQLException {
		BasicDataSource pool = caches.get(cacheName);
		if (pool == null) {
			throw new SQLException("Connection cache does not exist: " + cacheName);
		}
		return pool;
	}
}
