// Stand-in for the gateway host: a named quality (QualityCode implements it).
package com.garvozo.ignition.common.model.values;

public interface Quality {
    boolean isGood();

    String getName();
}
