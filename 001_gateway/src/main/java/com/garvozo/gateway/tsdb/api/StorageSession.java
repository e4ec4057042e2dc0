package com.garvozo.gateway.tsdb.api;

/**
 * MemoryBackedHistorian returns itself as the session, so closing it has no effect there.
 */
public interface StorageSession extends AutoCloseable {

	/**
	 * Stores a value for the given path.
	 * @param path
	 * @param value
	 * @param quality
	 * @param timestampMS
	 * @throws Exception if the value can't be stored
	 */
	public void store(String path, Object value, int quality, long timestampMS) throws Exception;
}
