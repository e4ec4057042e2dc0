/*
 * Builds the set of historical tag paths in a datasource by first reading a map from driver id to
 * driver name, then reading the non-retired tag rows and parsing each path against the driver name
 * for its row's driver id. getDrivers tries the newer driver query, which also yields a provider
 * name, and falls back to the older one if that query throws. Each method opens its own connection
 * and closes it in a finally block. If the driver lookup fails or finds nothing, getTags returns
 * an empty set without querying tags.
 */
package com.garvozo.gateway.tags.history.query;

import com.garvozo.gateway.tags.history.storage.TagHistoryTables;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * Lists the tag paths stored in the supplied datasource.
 */
public class DatasourceTagLister {
	/**
	 * Joins a driver name and its provider name into one driver key, so driver "a" with provider
	 * "b" becomes "a:b".
	 */
	public static final String PROVIDER_NAME_SEPARATOR = ":";

	private final GatewayContext context;
	private final String datasource;
	private final QueryCache qCache;

	public DatasourceTagLister(GatewayContext context, String datasource) {
		this.context = context;
		this.datasource = datasource;
		final Datasource ds = context.getDatasourceManager().getDatasource(datasource);
		// When the datasource cannot be found at construction time, the cache is built with a null
		// quote character.
		this.qCache = new QueryCache(ds == null ? null : ds.getTranslator().getColumnQuoteChar());
	}

	protected QueryCache getQueryCache() {
		return qCache;
	}

	/**
	 * Each call opens a new connection from the datasource manager, and the caller must close it.
	 */
	protected SRConnection getConnection() throws SQLException {
		return context.getDatasourceManager().getConnection(datasource);
	}

	/**
	 * Assemble the tag names from the dataset in the database.
	 *
	 * @return Set of available historical tags in the datasource
	 * @throws Exception if a direct database error occurs
	 */
	public Set<TagPath> getTags() throws Exception {
		// The map is never null here, because getDrivers catches its own errors and returns an
		// empty map instead.
		Map<Integer, String> drivers = getDrivers();
		Set<TagPath> retVal = new HashSet<>();
		if (drivers != null && drivers.size() > 0) {
			SRConnection conn = getConnection();
			try {
				// Column 0 of each row holds the tag path and column 1 holds the driver id.
				Dataset data = conn.runQuery(getQueryCache().getQuery("sel_tags",
						TagHistoryTables.TagRecord.queryNonRetiredTags()));
				if (data != null) {
					for (int i = 0; i < data.getRowCount(); i++) {
						String spath = null;
						// A row whose driver id is not in the map is skipped without logging.
						String driver = drivers.get(TypeUtilities.toInteger(data.getValueAt(i, 1)));
						if (driver != null) {
							try {
								spath = TypeUtilities.toString(data.getValueAt(i, 0));
								// Because the result is a HashSet, equal parsed paths are kept
								// only once.
								retVal.add(TagPathParser.parse(datasource, driver, spath));
							} catch (Exception e) {
								// A path that fails to parse is logged, and the loop goes on to
								// the next row.
								LogManager.getLogger(getClass()).error(
										String.format("Error parsing tag path '%s'.", spath), e);
							}
						}
					}
				}
			} finally {
				DBUtilities.close(conn, null);
			}
		}
		return retVal;
	}

	/**
	 * @return mapping of driver IDs to the drivers in the datasource
	 * @throws Exception if a connection to the datasource can't be obtained
	 */
	protected Map<Integer, String> getDrivers() throws Exception {
		Map<Integer, String> retVal = new HashMap<>();
		SRConnection conn = getConnection();
		// The version stays 2 unless the newer query throws, and it decides whether column 2 (the
		// provider) is read.
		int version = 2;
		try {
			Dataset data;
			try {
				data = conn.runQuery(getQueryCache().getQuery("sel_drivers", TagHistoryTables.Drivers.queryProviders_v2()));
			} catch (Exception e1) {
				// If this fallback query also throws, the outer catch logs at debug level and an
				// empty map is returned.
				data = conn.runQuery(getQueryCache().getQuery("sel_drivers_v1", TagHistoryTables.Drivers.queryProviders_v1()));
				version = 1;
			}
			if (data != null) {
				for (int i = 0; i < data.getRowCount(); i++) {
					String driver = TypeUtilities.toString(data.getValueAt(i, 1));
					// For example, the row (3, "drv", "prov") maps id 3 to "drv:prov", and a blank
					// provider maps it to "drv". A later row with the same id replaces the earlier
					// one.
					String provider = version > 1 ? TypeUtilities.toString(data.getValueAt(i, 2)) : null;
					retVal.put(TypeUtilities.toInteger(data.getValueAt(i, 0)),
							driver + (StringUtils.isBlank(provider) ? "" : PROVIDER_NAME_SEPARATOR + provider));
				}
			}
		} catch (Exception e) {
			// The tables may not exist yet; not treated as an error
			LogManager.getLogger(getClass()).debug(
					"Error occurred querying historical tag drivers for '" + datasource + "'. The tables likely don't yet exist.",
					e);
		} finally {
			DBUtilities.close(conn, null);
		}
		return retVal;
	}
}
