// Stand-in for the gateway host: a tag group with a name, a rate and its own settings (e.g. history max age).
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.garvozo.ignition.common.config.BasicPropertySet;

public class BasicTagGroup extends BasicPropertySet implements TagGroup {
    private final String name;
    private volatile int rate;

    public BasicTagGroup(String name, int rateMs) {
        this.name = name;
        this.rate = rateMs;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getRate() {
        return rate;
    }

    // Takes effect when the group is put into its manager again.
    public void setRate(int rateMs) {
        this.rate = rateMs;
    }
}
