// Stand-in for the gateway host: the query-wide context handed to aggregation functions.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.gateway.sqltags.history.query.QueryParameters;

public class QueryContext {
    private final QueryParameters queryParameters;

    public QueryContext(QueryParameters queryParameters) {
        this.queryParameters = queryParameters;
    }

    public QueryParameters getQueryParameters() {
        return queryParameters;
    }
}
