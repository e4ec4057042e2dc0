/*
 * Serializable outcome of a history storage request, built only through its three static
 * factories; only a SESSION_CREATED result also carries tag ids.
 */
package com.garvozo.gateway.tags.history.distributed;

import java.io.Serializable;

public class StorageResult implements Serializable {

    public enum Result {
        OK, SESSION_CREATED, SESSION_UNKNOWN
    }

    Result result;
    /**
     * Null for OK and SESSION_UNKNOWN results; sessionCreated keeps the caller's array itself
     * rather than a copy.
     */
    Long[] tagIds;

    private StorageResult(Result res) {
        this.result = res;
    }

    private StorageResult(Long[] tagIds) {
        this.result = Result.SESSION_CREATED;
        this.tagIds = tagIds;
    }

    public static StorageResult ok()  {
        return new StorageResult(Result.OK);
    }

    public static StorageResult sessionCreated(Long[] tagIds) {
        return new StorageResult(tagIds);
    }

    public static StorageResult unknownIds() {
        return new StorageResult(Result.SESSION_UNKNOWN);
    }

    public Result getResult() {
        return result;
    }

    public Long[] getTagIds() {
        return tagIds;
    }
}
