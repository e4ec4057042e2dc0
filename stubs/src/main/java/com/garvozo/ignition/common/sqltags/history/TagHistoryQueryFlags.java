// Stand-in for the gateway host: reads the query flags that decide whether seed (bounding) values are read.
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryParameters;

public class TagHistoryQueryFlags {
    public static final int NO_SEED = 1;
    public static final int READ_SEED = 16;
    public static final int NO_SEED_VALUES = 32;

    private TagHistoryQueryFlags() {
    }

    // 32 never reads seeds; otherwise 16 forces them and 1 turns them off. No flags: read them.
    public static boolean readSeedValues(QueryParameters params) {
        Flags flags = params == null ? null : params.getQueryFlags();
        if (flags == null) {
            return true;
        }
        if (flags.hasFlag(NO_SEED_VALUES)) {
            return false;
        }
        return flags.hasFlag(READ_SEED) || !flags.hasFlag(NO_SEED);
    }
}
