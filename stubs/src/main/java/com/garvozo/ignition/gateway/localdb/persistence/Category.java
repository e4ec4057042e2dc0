// Stand-in for the gateway host: a group of fields on a settings form (UI only, so nothing is kept).
package com.garvozo.ignition.gateway.localdb.persistence;

public class Category {
    public Category(String key, int order) {
    }

    public Category(String key, int order, boolean advanced) {
    }

    public Category include(FieldMeta<?>... fields) {
        return this;
    }
}
