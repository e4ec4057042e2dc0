/*
 * Declares a history column that is configured with a data type, an interpolation-mode timeline, a
 * scan-class-id timeline and a scan-class execution map, and is then fed one HistoricalValue at a
 * time through updateValue.
 */
package com.garvozo.gateway.tags.history.query.columns;

import com.garvozo.gateway.tags.history.query.SCExecMap;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

public interface DSHistoryColumn {
  public DataTypeClass getDataType();

  public void setDataType(DataTypeClass type);

  public void setInterpolationModeTimeline(TimelineList<InterpolationMode> timeline);

  public void setScanClassIdTimeline(TimelineList<Integer> timeline);

  public void setScanClassExecutionMap(SCExecMap map);

  public void updateValue(HistoricalValue val);
}
