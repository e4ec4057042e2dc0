/*
 * Handles a sample set sent by a remote gateway and stores it locally. Receive first checks the
 * class security config for the target historian. It then picks one of three conversions, a
 * retirement list, annotations, or per-provider scan-class history sets, and passes each result to
 * the local history manager. The value path shares getValue and toDataTypeClass to map protobuf
 * types to local ones. Conversion and storage failures are logged, not propagated, so the caller
 * gets an ok result whenever the security check passes.
 */
package com.garvozo.gateway.tags.history.distributed.server;

import com.garvozo.gateway.tags.history.distributed.StorageResult;
import com.garvozo.gateway.tags.history.util.SampleSetProto;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistorySecurityMarker;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.StringUtil;

/**
 * Receives a sample set from a remote gateway and stores it to the requested local history provider,
 * if the security settings allow storage to that provider.
 */
@TrialPeriodProtected(moduleId = "com.garvozo.taghistorian")
@IntentInfo(
    system = "TagHistory", task = "sendHistoricalData",
    description = "Send historical data to a remote gateway for storage")
public class TagHistoryStorageIntent implements Intent<SampleSetProto.SampleSetPB, StorageResult>,
    TagHistorySecurityMarker {

    public static final String ID = "_th_storage_";

    protected LoggerEx logger = LoggerEx.newBuilder().build("GatewayNetwork.Local.Services.TagHistoryStorage");

    protected GatewayContext context;

    public TagHistoryStorageIntent(GatewayContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return ID;
    }

    @Override
    public StorageResult receive(ServerId sourceServerAddr, SampleSetProto.SampleSetPB data) throws Exception {
        logger.tracef("%s", data);

        // Security is checked before any conversion, and the SecurityException thrown for a denied
        // historian is outside the try block, so it reaches the caller.
        RemoteServiceSecurityConfig security = getClassSecurityConfig();
        if (!security.canStore(data.getTargetHistorian())) {
            throw new SecurityException(String.format("Security settings do not allow storage to history provider " +
                "'%s'.", data.getTargetHistorian()));
        }

        try {
            Collection<? extends HistoricalData> hd;
            // Retirement takes precedence over annotations, and annotations over values: a message
            // flagged retire is never treated as annotations even if it carries some.
            if (data.getIsretire()) {
                logger.debugf("Storing %s retired tags from '%s' to '%s'.", data.getTagsCount(), sourceServerAddr,
                    data.getTargetHistorian());
                hd = Collections.singletonList(toRetirementList(data));
            } else if (TypeUtilities.toBool(data.getAnnotationsCount())) {
                logger.debugf("Storing %s annotations from '%s' to '%s'.", data.getAnnotationsCount(), sourceServerAddr,
                    data.getTargetHistorian());
                hd = Collections.singletonList(toAnnotations(data));
            } else {
                logger.debugf("Storing data set from '%s/%s' to '%s', %d values over %d tags.", sourceServerAddr,
                    data.getProviderId(), data.getTargetHistorian(), data.getValuesMap().size(), data.getTagsCount());
                hd = toHistorySet(data);
            }

            if (hd != null) {
                for (HistoricalData historicalData : hd) {
                    context.getHistoryManager().storeHistory(data.getTargetHistorian(), historicalData);
                }
            }
        } catch (Exception e) {
            // The error is only logged; execution continues and still returns ok.
            logger.error(String.format("Error storing remote data set from '%s/%s'.", sourceServerAddr, data.getTargetHistorian()), e);
        }

        return StorageResult.ok();
    }

    /**
     * This is the typical conversion method for standard historical data
     */
    protected Collection<? extends HistoricalData> toHistorySet(SampleSetProto.SampleSetPB data) {
        // Groups values by tag provider, giving one scan-class history set per provider; the map's
        // values view is what gets returned.
        Map<String, BasicScanclassHistorySet> providerMap = new HashMap<>();

        // Tag index i is also the key into the values map, so tags and value lists are matched by
        // position; a tag with no entry gets a null list and contributes nothing.
        for (int i = 0; i < data.getTagsCount(); i++) {
            SampleSetProto.TagPB t = data.getTags(i);
            TagPath tp = TagPathParser.parseSafe(t.getTagPath());

            // Sparsely populated - we'll use nulls
            SampleSetProto.TagValuesPB tv = data.getValuesMap().get(i);

            DataTypeClass dtc = toDataTypeClass(t.getType());

            // Only ANALOG maps to compressed analog interpolation; every other mode is discrete.
            InterpolationMode qm = t.getMode() == SampleSetProto.ValueModePB.ANALOG ? InterpolationMode.Analog_Compressed :
                InterpolationMode.Discrete;

            // Only VALUE keeps value timestamps; any other source maps to System.
            TimestampSource tssrc = t.getTimesrc() == SampleSetProto.TimestampSourcePB.VALUE ? TimestampSource.Value :
                TimestampSource.System;

            if (tv != null) {
                for (SampleSetProto.ValuePB v : tv.getValuesList()) {
                    String provider;
                    // A path that parses with a non-blank source keeps that source as provider;
                    // otherwise the message's provider id is used and the path is reparsed under
                    // it, reassigning tp for the remaining values of this tag.
                    if (tp != null && StringUtil.isNotBlank(tp.getSource())) {
                        provider = tp.getSource();
                    } else {
                        provider = data.getProviderId();
                        tp = TagPathParser.parseSafe(data.getProviderId(), t.getTagPath());
                    }

                    // Everything is scan-class oriented
                    BasicScanclassHistorySet ret = providerMap.computeIfAbsent(provider,
                        (source) -> new BasicScanclassHistorySet(data.getSystemId(), provider,
                            (data.getScanclassName() == null ? "_exempt_" : data.getScanclassName()),
                            data.getSamplerate()));

                    // Quality is converted from its integer form and the timestamp is epoch
                    // milliseconds; the value itself is read according to the tag's declared type
                    // via getValue.
                    ret.add(new PackedHistoricalQualifiedValue(tp, dtc, qm, tssrc,
                        new BasicQualifiedValue(getValue(v, t.getType()),
                            DataQuality.fromIntValue(v.getQuality()).getQualityCode(),
                            new Date(v.getTstamp()))
                    ));
                }
            }
        }

        return providerMap.values();
    }

    /**
     * Collects each tag path that parses into a retirement list for the message's system; paths
     * for which parseSafe returns null are dropped.
     */
    protected TagRetirementList toRetirementList(SampleSetProto.SampleSetPB data) {
        TagRetirementList trl = new TagRetirementList(data.getSystemId());
        for (int i = 0; i < data.getTagsCount(); i++) {
            SampleSetProto.TagPB t = data.getTags(i);
            TagPath tp = TagPathParser.parseSafe(t.getTagPath());

            if (tp != null) {
                trl.add(tp);
            }
        }

        return trl;
    }

    protected AnnotationHistoricalData toAnnotations(SampleSetProto.SampleSetPB data) {
        // Each protobuf annotation becomes an Annotation keyed by storage id and path; a deleted
        // one is only marked for deletion and carries no type, range or data.
        List<Annotation> annotations = data.getAnnotationsList().stream().map(annotation -> {
            Annotation.Builder ab = Annotation.newBuilder()
                .storageId(annotation.getStorageId())
                .path(QualifiedPathUtils.toPathFromHistoricalString(annotation.getPath()));

            if (annotation.getDeleted()) {
                ab.delete();
            } else {
                // A range end of 0 means open-ended, so end is left null; for example start 1000
                // with end 0 gives an annotation with no end date.
                ab.type(annotation.getType())
                    .start(new Date(annotation.getRangeStart()))
                    .end(annotation.getRangeEnd() == 0 ? null : new Date(annotation.getRangeEnd()))
                    .data(annotation.getData());

                // lastUpdated is set only when the storage id is non-empty and the timestamp is
                // non-negative; 0 becomes the current time, while a negative value leaves it
                // unset.
                if (StringUtils.isNotEmpty(annotation.getStorageId()) && annotation.getLastUpdated() >= 0) {
                    ab.lastUpdated(annotation.getLastUpdated() == 0 ? new Date() : new Date(annotation.getLastUpdated()));
                }
            }

            return ab.build();
        }).collect(Collectors.toList());

        return new AnnotationHistoricalData(annotations);
    }

    /**
     * Maps wire types to storage classes; Boolean, Int8 and any unlisted type are all stored as
     * Integer.
     */
    protected DataTypeClass toDataTypeClass(SampleSetProto.DataTypePB type) {
        switch (type) {
            case Float8:
                return DataTypeClass.Float;
            case String:
                return DataTypeClass.String;
            case DateTime:
                return DataTypeClass.DateTime;
            case DataSet:
                return DataTypeClass.DataSet;
            // Bools are just integers from a storage perspective
            case Int8:
            case Boolean:
            default:
                return DataTypeClass.Integer;
        }
    }

    /**
     * Reads the ValuePB field matching the tag's type: the double field for Float8, the string
     * field for String, and the integer field for DateTime, Boolean and Int8.
     */
    protected Object getValue(SampleSetProto.ValuePB v, SampleSetProto.DataTypePB type) {
        switch (type) {
            case Float8:
                return v.getDval();
            case String:
                return v.getSval();
            case DateTime:
                return new Date(v.getIval());
            case Boolean:
                // Booleans are carried in the integer field and converted with toBool.
                return TypeUtilities.toBool(v.getIval());
            case Int8:
                return v.getIval();
            case DataSet:
            // DataSet and unlisted types yield null, so such samples are stored with a null value.
            default:
                return null;
        }
    }
}
