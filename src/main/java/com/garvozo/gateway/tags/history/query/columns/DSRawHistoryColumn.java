/*
 * Raw-value column: updateValue stores each value with its quality and timestamp as it arrives,
 * while the timeline and execution-map setters ignore their arguments.
 */
package com.garvozo.gateway.tags.history.query.columns;

import com.garvozo.gateway.tags.history.query.SCExecMap;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ProcessedHistoryColumn;

public class DSRawHistoryColumn extends ProcessedHistoryColumn implements DSHistoryColumn {

  public DSRawHistoryColumn(String tagPath) {
    super(tagPath, true);
  }

  public void updateValue(HistoricalValue value) {
    put(value.getValue(), value.getQuality(), value.getTimestamp());

  }

  /**
   * With these setters empty, the timelines and the execution map have no effect on the stored
   * values.
   */
  public void setInterpolationModeTimeline(TimelineList<InterpolationMode> value) {
  }

  public void setScanClassIdTimeline(TimelineList<Integer> value) {
  }

  public void setScanClassExecutionMap(SCExecMap map) {

  }

}
