/*
 * Keys execution records by integer; getFastestRate returns their smallest rate, or
 * Integer.MAX_VALUE (EXEMPT_SC_RATE) when the map is empty.
 */
package com.garvozo.gateway.tags.history.query;

import java.util.HashMap;

public class SCExecMap extends HashMap<Integer, SCExecRecord> {

  public static final int EXEMPT_SC_RATE = Integer.MAX_VALUE;

  public int getFastestRate() {
    int rate = Integer.MAX_VALUE;
    for (SCExecRecord sce : values()) {
      int r = sce.getFastestRate();
      if (r < rate) rate = r;
    }
    return rate;
  }
}
