package com.garvozo.gateway.tags.history.tsdb;

import com.garvozo.gateway.tsdb.api.Historian;
import com.garvozo.gateway.tsdb.api.HistorianProperties;
import com.garvozo.gateway.tsdb.api.Status;
import com.garvozo.gateway.tsdb.api.StorageSession;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.history.BasicDataStoreStatus;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataTransaction;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.sf.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.history.sf.sinks.AbstractSink;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationStorageProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.collections4.map.HashedMap;

/**
 * Stores local history values to the historian.
 */
public class HistorianSink extends AbstractSink {
    /**
     * The historian to which this sink will send data.
     */
    Historian historian;

    /**
     * Tracks metrics and status information about the history store.
     */
    BasicDataStoreStatus status = new BasicDataStoreStatus(false);


    /**
     * Map of tags that are registered in the history store. Map is keyed by full path, and is maintained so that we can
     * detect situations where the interpolation and/or the storage data type of the tag has changed, so the tag is
     * registered again with its new settings.
     */
    Map<String, TagDetails> registeredTags = new HashedMap<>();


    /**
     * Optional license check. When it is null, isLicensedFor treats the sink as licensed.
     */
    Supplier<Boolean> licenseSupplier;


    /**
     * A comparator that sorts historical tag values in ascending order by timestamp (oldest to newest).
     */
    protected static final Comparator<HistoricalTagValue> HTV_COMP = new HistoryTagValueTSComparator();


    public HistorianSink(GatewayContext context, String name, Historian historian) {
        super(name);
        this.historian = historian;
    }

    public void setLicenseProvider(Supplier<Boolean> licenseSupplier) {
        this.licenseSupplier = licenseSupplier;
    }

    @Override
    public List<DataSinkInformation> getInfo() {
        DefaultDataSinkInfo info = new DefaultDataSinkInfo();

        info.setDescriptionKey("LocalHistorian.StorageName");
        info.setIsAvailable(historian.getStorageStatus() == Status.Available);
        info.setStatus(status);

        // The pending and max counts are read from the historian each time info is requested, so
        // the status shows its current totals.
        status.setPendingCount(historian.getProperty(HistorianProperties.TotalPoints).intValue());
        status.setMaxRecords(historian.getProperty(HistorianProperties.MaxPoints).intValue());

        return Collections.singletonList(info);
    }

    @Override
    public boolean acceptsData(HistoryFlavor dataType) {
        return HistoryFlavor.SQLTAG.isCompatible(dataType) || AnnotationHistoricalData.FLAVOR.isCompatible(dataType);
    }

    @Override
    public boolean isLicensedFor(HistoryFlavor dataType) {
        // The flavor must be accepted and the license must hold. A missing supplier counts as
        // licensed.
        return acceptsData(dataType) && (licenseSupplier == null || licenseSupplier.get());
    }

    @Override
    public void storeData(HistoricalData data) throws Exception {
        // A null batch is ignored without touching the storage metric.
        if (data == null) {
            return;
        }

        int cnt = 0;
        long start = System.currentTimeMillis();
        List<HistoricalData> hData;

        // Data may arrive as a transaction holding several records, or as a single record.
        if (data instanceof DataTransaction) {
            hData = ((DataTransaction)data).getData();
        }
        else {
            hData = Collections.singletonList(data);
        }

        List<String> toRetire = new ArrayList<>();

        List<HistoricalTagValue> toStore = new ArrayList<>();

        for (HistoricalData hd : hData) {
            // Tag values are packaged in scan class sets. Sort records in ascending order by timestamp so they are
            // stored in the order they were taken.
            if (hd instanceof ScanclassHistorySet) {
                ScanclassHistorySet shs = (ScanclassHistorySet) hd;
                // Sorts the caller's set in place, so its order is changed after this call.
                Collections.sort(shs, HTV_COMP);

                for (HistoricalTagValue v : shs) {
                    String path = v.getSource().toStringFull();

                    DataType dtype = v.getTypeClass().getDataType();
                    InterpolationMode mode = v.getInterpolationMode();

                    TagDetails td = registeredTags.get(path);

                    // Registers on first sight of a path, or again when the data type or
                    // interpolation mode differs. isCompatible is false whenever either stored
                    // value is null, so such a tag is registered again on every value.
                    if (td == null || !td.isCompatible(dtype, mode)) {
                        // registerTag records the tag in registeredTags even if the historian
                        // rejects it. A failed registration is not retried until the tag's
                        // settings change.
                        registerTag(new TagDetails(path, dtype, mode));
                    }

                    toStore.add(v);
                }
            }
            else if (hd instanceof TagRetirementList) {
                TagRetirementList retired = (TagRetirementList) hd;
                for (TagPath tagPath : retired) {
                    toRetire.add(tagPath.toStringFull());
                }

                getLogger().debugf("Queued tag retirement: %s", hd);
            }
            else if (hd instanceof AnnotationHistoricalData) {
                ((AnnotationStorageProvider)historian).storeAnnotations((List)hd);
            }
        }

        // All values of the batch are written through one session, which is closed even on error.
        // If a store throws, the metric is not updated and this batch's retirements are skipped.
        try (StorageSession s = historian.createStorageSession()) {
            for (HistoricalTagValue v : toStore) {
                s.store(v.getSource().toStringFull(), v.getValue(), v.getQuality().getIntValue(), v.getTimestamp().getTime());
                cnt++;
            }
        }

        // Records the elapsed time since start and the number of values written.
        status.getStorageMetric().update(start, cnt);

        // handle tag deletions last, in case there was a delete & create in the same batch
        toRetire.forEach(tp -> {
            // The entry is removed before unregistering. A later value for the same path therefore
            // registers the tag again.
            TagDetails td = registeredTags.remove(tp);

            if (td != null) {
                unregisterTag(td);
            }
            else {
                getLogger().debugf("Tag '%s' isn't registered so it cannot be unregistered", tp);
            }
        });
    }


    /**
     * Batch form of registerTag. A failure on one tag is logged and the rest still register. The
     * logged count is the list size, including failures.
     */
    protected void registerTags(List<TagDetails> details) {
        if (details == null || details.isEmpty()) {
            return;
        }

        for (TagDetails td : details) {
            try {
                BasicPropertySet p = new BasicPropertySet();
                p.set(HistorianProperties.DataType_2, td.type);
                p.set(HistorianProperties.InterpolationMode_2, td.intrpMode);

                historian.register(td.path, p);

                getLogger().tracef("Registered tag %s in historian", td);
            }
            catch (Exception e) {
                getLogger().error(String.format("Error registering tag '%s', dtype=%s," + " interpmode=%s", td.path,
                        td.type, td.intrpMode), e);
            }

            registeredTags.put(td.path, td);
        }

        getLogger().debugf("Registered %d tags in the historian.", details.size());
    }

    /**
     * Registers one tag with its data type and interpolation mode. Errors are only logged, and the
     * tag is recorded as registered either way.
     */
    protected void registerTag(TagDetails td) {
        try {
            BasicPropertySet p = new BasicPropertySet();
            p.set(HistorianProperties.DataType_2, td.type);
            p.set(HistorianProperties.InterpolationMode_2, td.intrpMode);

            historian.register(td.path, p);

            getLogger().tracef("Registered tag '%s' in historian", td);
        }
        catch (Exception e) {
            getLogger().errorf("Error registering tag '%s', dtype=%s," + " interpmode=%s", td.path, td.type,
                    td.intrpMode, e);
        }

        registeredTags.put(td.path, td);
    }

    /**
     * Errors are only logged. The caller has already dropped the tag from registeredTags.
     */
    protected void unregisterTag(TagDetails td) {
        try {
            historian.unregister(td.path);

            getLogger().tracef("Unregistered tag '%s' in historian", td);
        }
        catch (Exception e) {
            getLogger().errorf("Error unregistering tag '%s'", td.path, e);
        }
    }


    /**
     * Internal comparator used to sort historical tag values in ascending order by timestamp (oldest -> newest).
     */
    protected static class HistoryTagValueTSComparator implements Comparator<HistoricalTagValue> {
        @Override
        public int compare(HistoricalTagValue o1, HistoricalTagValue o2) {
            // Collections.sort is stable, so values with equal timestamps keep their original
            // relative order.
            return o1.getTimestamp().compareTo(o2.getTimestamp());
        }
    }


    /**
     * Internal box class used to store type information about registered tags.
     */
    protected class TagDetails {
        String path;
        DataType type;
        InterpolationMode intrpMode;

        public TagDetails(String path, DataType type, InterpolationMode mode) {
            this.path = path;
            this.type = type;
            this.intrpMode = mode;
        }

        public boolean isCompatible(DataType type, InterpolationMode mode) {
            // Enum identity comparison. A null on either side never matches, which forces
            // registration again.
            return this.type != null && this.type == type && this.intrpMode != null && this.intrpMode == mode;
        }

        public String toString() {
            return String.format("path=%s, dtype=%s, interpMode=%s", path, type, intrpMode);
        }
    }

}
