// Stand-in for the gateway host: a query column that values are fed into.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;

public interface HistoryColumn extends HistoryNode {
    void process(HistoricalValue value);
}
