/*
 * Indexes historical tag-info records by path, in TagInfoList buckets made through get, and also
 * in one flat list and an id map shared by every bucket. Because TagInfoList.add calls
 * registerAllData, adding a record to a bucket also enters it in the flat list and the id map.
 * Time queries sort the flat list lazily by retired time, treating 0 as still active, and return
 * the ids whose lifetime overlaps the window.
 */
package com.garvozo.gateway.tags.history.query;

import com.garvozo.gateway.tags.history.storage.HistoricalTagInfo;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.util.TimelineList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistoricalInfoMap {

  // maps position-in-dataset to structure info
  private final Map<Integer, TagInfoList> posToInfo;

  // maps field ds-path to TagInfoList (in this class) so you can group tags of the same path together
  private final Map<String, TagInfoList> infoMap;

  // ID to info map
  private final Map<Integer, HistoricalTagInfo> idToInfo;

  /**
   * Every record added through any bucket, in insertion order until maybeSortTagInfo reorders it;
   * a duplicate id appears here twice, but idToInfo keeps only the last one.
   */
  private final List<HistoricalTagInfo> allData;

  private boolean dataSorted = false;

  public HistoricalInfoMap() {
    posToInfo = new HashMap<>();
    infoMap = new HashMap<>();
    idToInfo = new HashMap<>();
    allData = new ArrayList<>();
  }

  public Set<Integer> getScanClassIdSet() {
    Set<Integer> ret = new HashSet<>();
    for (TagInfoList htil : infoMap.values()) {
      for (HistoricalTagInfo hti : htil) {
        ret.add(hti.getScId());
      }
    }
    return ret;
  }

  /**
   * Returns null for an unknown path unless create is true, in which case an empty bucket is
   * stored under that path and returned.
   */
  public HistoricalInfoMap.TagInfoList get(String key, boolean create) {
    TagInfoList hi = infoMap.get(key);
    if (hi == null && create) {
      hi = new TagInfoList();
      infoMap.put(key, hi);
    }
    return hi;
  }

  public Set<Map.Entry<String, TagInfoList>> entrySet() {
    return infoMap.entrySet();
  }


  public int getLoadedCount() {
    return allData.size();
  }

  protected void registerAllData(HistoricalTagInfo ti) {
    allData.add(ti);
    idToInfo.put(ti.getId(), ti);
    dataSorted = false;
  }

  public HistoricalTagInfo getInfoForId(Integer id) {
    return idToInfo.get(id);
  }


  /**
   * Returns null, not an empty set, when the path has no bucket; otherwise it returns the bucket's
   * own id set rather than a new one.
   */
  public Set<Integer> getIdSet(String path) {
    HistoricalInfoMap.TagInfoList info = get(path, false);
    return info == null ? null : info.getIds();
  }

  /*
    Sorts the whole set of TagInfo structs by retired time; a retired time of 0 (not retired)
    is treated as the latest possible time
   */
  protected void maybeSortTagInfo() {
    if (!dataSorted) {
      allData.sort((o1, o2) -> {
        long r1 = o1.getRetiredTime() == 0 ? Long.MAX_VALUE : o1.getRetiredTime();
        long r2 = o2.getRetiredTime() == 0 ? Long.MAX_VALUE : o2.getRetiredTime();
        // Comparing the sign of the difference keeps the comparator's result in int range; with 0
        // mapped to Long.MAX_VALUE, active records sort after all retired ones.
        long res = r1 - r2;
        if (res == 0) {
          return 0;
        } else {
          return res < 0 ? -1 : 1;
        }
      });
      dataSorted = true;
    }
  }

  /**
   * Walks compressed-analog records in retired-time order, keeping those still active at end, and
   * stops at the first one created after end, which is also kept. For example, with end 500, a
   * record created at 100 and retired at 600 is kept, while one created at 700 is kept and ends
   * the walk.
   */
  public Set<Integer> getIdsForPostQuery(long end) {
    Set<Integer> ret = new HashSet<>();

    maybeSortTagInfo();

    for (HistoricalTagInfo ti : allData) {
      if (ti.getQueryMode() != InterpolationMode.Analog_Compressed) {
        continue;
      }
      long tiRetired = ti.getRetiredTime() == 0 ? Long.MAX_VALUE : ti.getRetiredTime();
      if (ti.getCreatedTime() > end) {
        ret.add(ti.getId());
        break;
      } else if (tiRetired >= end) {
        ret.add(ti.getId());
      }
    }
    return ret;
  }


  public Set<Integer> getIdsForTime(long start, long end) {
    maybeSortTagInfo();
    Set<Integer> ret = new HashSet<>();

    for (HistoricalTagInfo ti : allData) {
      long tiRetired = ti.getRetiredTime() == 0 ? Long.MAX_VALUE : ti.getRetiredTime();
      // An end of 0 asks for the records alive at start alone. Otherwise the inclusive overlap
      // test keeps, for start 100 and end 200, a record created at 150 and retired at 0.
      if (end == 0) {
        if (ti.getCreatedTime() <= start && tiRetired >= start) {
          ret.add(ti.getId());
        }
      } else {
        if (ti.getCreatedTime() <= end && tiRetired >= start) {
          ret.add(ti.getId());
        }
      }
    }
    return ret;
  }

  public class TagInfoList extends ArrayList<HistoricalTagInfo> {

    private Set<Integer> idSet;
    /**
     * Track the earliest and latest created times; an empty list reports Long.MAX_VALUE and 0.
     */
    private long minTime = Long.MAX_VALUE;
    private long maxTime = 0;

    TimelineList<InterpolationMode> interpModeTimeline;
    TimelineList<Integer>           scanClassTimeline;

    /**
     * Both flags are cleared by add, so the timelines and the ordering are rebuilt lazily on next
     * use.
     */
    boolean timelinesGenerated = false;
    boolean tagInfoSorted = false;

    public TagInfoList() {
      super();
      idSet = new HashSet<>();
    }

    public Set<Integer> getIds() {
      return idSet;
    }

    @Override
    public boolean add(HistoricalTagInfo e) {
      boolean ret = super.add(e);
      if (e.getCreatedTime() < minTime) minTime = e.getCreatedTime();
      if (e.getCreatedTime() > maxTime) maxTime = e.getCreatedTime();
      timelinesGenerated = false;
      tagInfoSorted = false;
      idSet.add(e.getId());
      registerAllData(e);
      return ret;
    }

    public long getMinTime() {
      return minTime;
    }

    public long getMaxTime() {
      return maxTime;
    }

    protected void maybeSortTagInfo() {
      if (!tagInfoSorted) {
        Collections.sort(this);
        tagInfoSorted = true;
      }
    }

    protected void createTimelines() {
      maybeSortTagInfo();
      interpModeTimeline = new TimelineList<>();
      scanClassTimeline = new TimelineList<>();
      for (HistoricalTagInfo ti : this) {
        long retired = ti.getRetiredTime();
        // Each record contributes one interval from its created time to its retired time, with
        // open-ended records reaching Long.MAX_VALUE, and carries its query mode and, on the next
        // line, its scan-class id.
        interpModeTimeline.add(ti.getCreatedTime(), retired == 0 ? Long.MAX_VALUE : retired, ti.getQueryMode());
        scanClassTimeline.add(ti.getCreatedTime(), retired == 0 ? Long.MAX_VALUE : retired, ti.getScId());
      }
      timelinesGenerated = true;
    }

    public TimelineList<InterpolationMode> getInterpolationTimeline() {
      if (!timelinesGenerated) {
        createTimelines();
      }
      return interpModeTimeline;
    }

    public TimelineList<Integer> getScanclassIdTimeline() {
      if (!timelinesGenerated) {
        createTimelines();
      }
      return scanClassTimeline;
    }

    /**
     * Uses the same window rules as the outer getIdsForTime, limited to this path and optionally
     * to compressed-analog records.
     */
    public Set<Integer> getIdsForTime(long start, long end, boolean compressedOnly) {
      maybeSortTagInfo();
      Set<Integer> ret = new HashSet<>();
      for (HistoricalTagInfo ti : this) {
        if (compressedOnly && ti.getQueryMode() != InterpolationMode.Analog_Compressed) {
          continue;
        }
        long tiRetired = ti.getRetiredTime() == 0 ? Long.MAX_VALUE : ti.getRetiredTime();
        if (end == 0) {
          if (ti.getCreatedTime() <= start && tiRetired >= start) {
            ret.add(ti.getId());
          }
        } else {
          if (ti.getCreatedTime() <= end && tiRetired >= start) {
            ret.add(ti.getId());
          }
        }
      }
      return ret;
    }

    /**
     * Mirrors getIdsForPostQuery for this path, but walks the records in natural order instead of
     * retired-time order.
     */
    public Set<Integer> getIdsAfterTime(long end) {
      Set<Integer> ret = new HashSet<>();
      maybeSortTagInfo();
      for (HistoricalTagInfo ti : this) {
        if (ti.getQueryMode() != InterpolationMode.Analog_Compressed) {
          continue;
        }
        long tiRetired = ti.getRetiredTime() == 0 ? Long.MAX_VALUE : ti.getRetiredTime();
        if (ti.getCreatedTime() > end) {
          ret.add(ti.getId());
          break;
        } else if (tiRetired >= end) {
          ret.add(ti.getId());
        }
      }
      return ret;
    }
  }
}
