/*
 * Mutable holder for one stored tag history record: its id, path, interpolation mode, data type,
 * scid, provider id, and creation and retirement times. Records are ordered by id and then by
 * creation time.
 */
package com.garvozo.gateway.tags.history.storage;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public class HistoricalTagInfo implements Comparable<HistoricalTagInfo>
{
    private Integer id;
    private String tagPath;
    private InterpolationMode       queryMode;
    private DataTypeClass dType;
    private Integer scid;
    private Integer providerId;
    private Long createdTime;
    /**
     * The retirement time stays null until it is set, and toString then prints "null".
     */
    private Long retiredTime = null;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setProviderId(Integer providerId) {
        this.providerId = providerId;
    }

    public Integer getProviderId() {
        return providerId;
    }

    public String getTagPath() {
        return tagPath;
    }

    public void setTagPath(String tagPath) {
        this.tagPath = tagPath;
    }

    public InterpolationMode getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(InterpolationMode queryMode) {
        this.queryMode = queryMode;
    }

    public DataTypeClass getDType() {
        return dType;
    }

    public void setDType(DataTypeClass dType) {
        this.dType = dType;
    }

    public Integer getScId() {
        return scid;
    }

    public void setScId(Integer scid) {
        this.scid = scid;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getRetiredTime() {
        return retiredTime;
    }

    public void setRetiredTime(Long retiredTime) {
        this.retiredTime = retiredTime;
    }

    @Override
    public int compareTo(HistoricalTagInfo o ) {
        // Ids are compared with equals because they are Integer objects. A null id or a null
        // creation time throws a NullPointerException when it is unboxed.
        if (!o.getId().equals(getId()))
            return getId() - o.getId();
        else
            return Long.compare(getCreatedTime(), o.getCreatedTime());
    }

    @Override
    public String toString() {
        // The tag path is not included in this text form.
        return String.format("{id=%d, scid=%d, provid=%d, mode=%s, datatype=%s, created=%s, retired=%s}",
                getId(), getScId(), getProviderId(), getQueryMode(), getDType(), getCreatedTime(), getRetiredTime());
    }
}
