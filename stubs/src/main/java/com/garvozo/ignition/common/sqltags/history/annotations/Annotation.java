// Stand-in for the gateway host: a note on a tag's history over a time range, built with Annotation.Builder.
package com.garvozo.ignition.common.sqltags.history.annotations;

import java.util.Date;

import com.garvozo.ignition.common.QualifiedPath;

public class Annotation {
    private String storageId;
    private QualifiedPath path;
    private String type;
    private Date rangeStart;
    private Date rangeEnd;
    private String data;
    private Date lastUpdated;
    private boolean deleted;

    private Annotation() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public QualifiedPath getPath() {
        return path;
    }

    public void updatePath(QualifiedPath path) {
        this.path = path;
    }

    public String getStorageId() {
        return storageId;
    }

    public boolean hasStorageId() {
        return storageId != null && !storageId.isEmpty();
    }

    public String getType() {
        return type;
    }

    public Date getRangeStart() {
        return rangeStart;
    }

    public Date getRangeEnd() {
        return rangeEnd;
    }

    public String getData() {
        return data;
    }

    public boolean isDeleted() {
        return deleted;
    }

    // An annotation is an update when it carries a last-updated time.
    public boolean isUpdated() {
        return lastUpdated != null;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public String toString() {
        return "Annotation{id=" + storageId + ", path=" + path + ", type=" + type
                + ", start=" + (rangeStart == null ? null : rangeStart.getTime())
                + ", end=" + (rangeEnd == null ? null : rangeEnd.getTime())
                + ", data=" + data + (deleted ? ", deleted" : "")
                + (lastUpdated != null ? ", updated=" + lastUpdated.getTime() : "") + "}";
    }

    public static class Builder {
        private final Annotation a = new Annotation();

        public Builder copy(Annotation other) {
            a.storageId = other.storageId;
            a.path = other.path;
            a.type = other.type;
            a.rangeStart = other.rangeStart;
            a.rangeEnd = other.rangeEnd;
            a.data = other.data;
            a.lastUpdated = other.lastUpdated;
            a.deleted = other.deleted;
            return this;
        }

        public Builder storageId(String storageId) {
            a.storageId = storageId;
            return this;
        }

        public Builder path(QualifiedPath path) {
            a.path = path;
            return this;
        }

        public Builder type(String type) {
            a.type = type;
            return this;
        }

        public Builder start(Date start) {
            a.rangeStart = start;
            return this;
        }

        public Builder end(Date end) {
            a.rangeEnd = end;
            return this;
        }

        public Builder data(String data) {
            a.data = data;
            return this;
        }

        public Builder lastUpdated(Date lastUpdated) {
            a.lastUpdated = lastUpdated;
            return this;
        }

        public Builder delete() {
            a.deleted = true;
            return this;
        }

        // The start defaults to now, so getRangeStart() is never null. Each build gives a new instance.
        public Annotation build() {
            Annotation out = new Builder().copy(a).a;
            if (out.rangeStart == null) {
                out.rangeStart = new Date();
            }
            return out;
        }
    }
}
