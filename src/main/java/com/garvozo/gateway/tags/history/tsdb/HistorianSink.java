/*
 * Store-and-forward sink that accepts tag history and annotations and writes them to a Historian.
 * storeData flattens a transaction into its parts and sorts each scan-class set by timestamp. It
 * groups values by source gateway and registers any tag whose path is new or whose data type or
 * interpolation mode changed. All grouped values are written in one storage session, the storage
 * metric is updated, and only then are retired tags unregistered and dropped from the
 * registeredTags cache. Annotations go straight to the historian as they are met in the loop.
 */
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.collections4.map.HashedMap;

/**
 * Data sink that stores tag history and annotations in a historian.
 */
public class HistorianSink extends AbstractSink {

    /**
     * Orders values oldest first by timestamp; stateless, so one shared instance serves all calls.
     */
    protected static final Comparator<HistoricalTagValue> HTV_COMP = new HistoryTagValueTSComparator();
    Historian historian;
    BasicDataStoreStatus status = new BasicDataStoreStatus(false);
    /**
     * Maps a full tag path to the details last registered successfully, and lets the storing pass
     * skip repeated registration.
     */
    Map<String, TagDetails> registeredTags = new HashedMap<>();

    /**
     * When null, there is no license check and isLicensedFor depends only on the data flavor.
     */
    Supplier<Boolean> licenseSupplier;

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
        // Reports available only when the historian's storage status is Available. The pending and
        // max counts are re-read from historian properties on every call.
        info.setIsAvailable(historian.getStorageStatus() == Status.Available);
        info.setStatus(status);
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
        // Unlicensed means false even for accepted flavors, and an unaccepted flavor is never
        // licensed.
        return acceptsData(dataType) && (licenseSupplier == null || licenseSupplier.get());
    }


    @Override
    public void storeData(HistoricalData data) throws Exception {
        if (data == null) {
            return;
        }

        int cnt = 0;
        long start = System.currentTimeMillis();
        List<HistoricalData> hData;
        // A transaction is flattened and a single item is wrapped, so the loop below handles both
        // the same way.
        if (data instanceof DataTransaction) {
            hData = ((DataTransaction) data).getData();
        } else {
            hData = Collections.singletonList(data);
        }

        List<String> toRetire = new ArrayList<>();
        Map<String, List<HistoricalTagValue>> toStoreMap = new HashMap<>();

        for (HistoricalData hd : hData) {
            if (hd instanceof ScanclassHistorySet) {
                ScanclassHistorySet shs = (ScanclassHistorySet) hd;
                String sourceGatewayName = shs.getGatewayName();

                // Sorts the set in place, so the caller's set also ends up ordered by timestamp.
                Collections.sort(shs, HTV_COMP);
                List<HistoricalTagValue> toStore = toStoreMap.computeIfAbsent(sourceGatewayName, k -> new ArrayList<>());

                for (HistoricalTagValue v : shs) {
                    String path = v.getSource().toStringFull();
                    DataType dtype = v.getTypeClass().getDataType();
                    InterpolationMode mode = v.getInterpolationMode();
                    TagDetails td = registeredTags.get(path);
                    // Registration runs before the value is queued. If registration fails, the
                    // value is still stored, and because the path stays uncached the next value
                    // tries again. For example, a path cached as Int4 that arrives as String is
                    // registered again.
                    if (td == null || !td.isCompatible(dtype, mode)) {
                        registerTag(new TagDetails(path, dtype, mode, sourceGatewayName));
                    }
                    toStore.add(v);
                }
                toStoreMap.put(sourceGatewayName, toStore);
            } else if (hd instanceof TagRetirementList) {
                for (TagPath tagPath : (TagRetirementList) hd) {
                    toRetire.add(tagPath.toStringFull());
                }
                getLogger().debugf("Queued tag retirement: %s", hd);
            }

            else if (hd instanceof AnnotationHistoricalData) {
                ((AnnotationStorageProvider) historian).storeAnnotations((List) hd);
            }
        }

        // try-with-resources closes the session even when a store throws; the exception then
        // propagates, and the metric update and retirements below are skipped.
        try (StorageSession s = historian.createStorageSession()) {
            for (Map.Entry<String, List<HistoricalTagValue>> entry : toStoreMap.entrySet()) {
                String gwName = entry.getKey();
                List<HistoricalTagValue> toStore = entry.getValue();

                getLogger().tracef("Storing %d data values from %s", toStore.size(), gwName);

                for (HistoricalTagValue v : toStore) {
                    s.store(v.getSource().toStringFull(), v.getValue(),
                            v.getQuality().getIntValue(), v.getTimestamp().getTime(), gwName);
                    cnt++;
                }
            }
        }

        // Counts only values written in the session, not annotations or retirements.
        status.getStorageMetric().update(start, cnt);

        // Retirements run after storing, so values for a retired tag in the same batch are still
        // written first.
        toRetire.forEach(tp -> {
            TagDetails td = registeredTags.remove(tp);

            if (td != null) {
                unregisterTag(td);
            } else {
                getLogger().debugf("Tag '%s' isn't registered so it cannot be unregistered", tp);
            }
        });
    }


    /**
     * Registers without a source gateway. Each failure is logged and the loop goes on, and the
     * logged total is the number of tags given, failures included.
     */
    protected void registerTags(List<TagDetails> details) {
        if (details == null || details.isEmpty()) {
            return;
        }

        for (TagDetails td : details) {
            try {
                BasicPropertySet p = new BasicPropertySet();
                p.set(HistorianProperties.DataTypeProperty, td.type);
                p.set(HistorianProperties.InterpolationModeProperty, td.intrpMode);

                historian.register(td.path, p);
                getLogger().tracef("Registered tag %s in historian", td);
                // Only a registered tag is cached, so a failed one is tried again.
                registeredTags.put(td.path, td);
            } catch (Exception e) {
                getLogger().error(String.format("Error registering tag '%s', dtype=%s, interpmode=%s",
                        td.path, td.type, td.intrpMode), e);
            }
        }

        getLogger().debugf("Registered %d tags in the historian.", details.size());
    }


    protected void registerTag(TagDetails td) {
        try {
            BasicPropertySet p = new BasicPropertySet();
            p.set(HistorianProperties.DataTypeProperty, td.type);
            p.set(HistorianProperties.InterpolationModeProperty, td.intrpMode);

            // Unlike registerTags, this passes the tag's source gateway to the historian.
            historian.register(td.path, p, td.sourceGateway);
            getLogger().tracef("Registered tag '%s' from gateway '%s' in historian", td, td.sourceGateway);
            // Only a registered tag is cached, so the next value of a failed one tries again.
            registeredTags.put(td.path, td);
        } catch (Exception e) {
            getLogger().errorf("Error registering tag '%s', dtype=%s, interpmode=%s", td.path, td.type, td.intrpMode, e);
        }
    }


    protected void unregisterTag(TagDetails td) {
        try {
            // The caller has already removed the entry from the cache, so a failed unregister
            // still leaves the tag uncached, and a later value registers it again.
            historian.unregister(td.path);
            getLogger().tracef("Unregistered tag '%s' in historian", td);
        } catch (Exception e) {
            getLogger().errorf("Error unregistering tag '%s'", td.path, e);
        }
    }

    protected static class HistoryTagValueTSComparator implements Comparator<HistoricalTagValue> {

        @Override
        public int compare(HistoricalTagValue o1, HistoricalTagValue o2) {
            return o1.getTimestamp().compareTo(o2.getTimestamp());
        }
    }

    protected class TagDetails {
        String path;
        DataType type;
        InterpolationMode intrpMode;
        String sourceGateway;

        public TagDetails(String path, DataType type, InterpolationMode mode, String gwName) {
            this.path = path;
            this.type = type;
            this.intrpMode = mode;
            this.sourceGateway = gwName;
        }

        public boolean isCompatible(DataType type, InterpolationMode mode) {
            // A null cached type or mode never matches, so such a tag is registered again on every
            // value.
            return this.type != null && this.type == type && intrpMode != null && intrpMode == mode;
        }

        @Override
        public String toString() {
            return String.format("path=%s, dtype=%s, interpMode=%s", path, type, intrpMode);
        }
    }
}
