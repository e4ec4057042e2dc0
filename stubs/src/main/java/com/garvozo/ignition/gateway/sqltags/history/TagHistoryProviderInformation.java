// Stand-in for the gateway host: the status information a history provider reports.
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.LinkedHashMap;
import java.util.Map;

public class TagHistoryProviderInformation {
    private final String name;
    private ProfileStatus status = ProfileStatus.UNKNOWN;
    private final Map<String, NamedValue<?>> properties = new LinkedHashMap<>();
    private final Map<String, NamedValue<StatMetric>> statMetrics = new LinkedHashMap<>();

    public TagHistoryProviderInformation(String name) {
        this.name = name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public ProfileStatus getStatus() {
        return status;
    }

    public void setStatus(ProfileStatus status) {
        this.status = status;
    }

    public Map<String, NamedValue<?>> getProperties() {
        return properties;
    }

    public Map<String, NamedValue<StatMetric>> getStatMetrics() {
        return statMetrics;
    }

    public static class Builder {
        private String name;
        private Boolean allowsStorage;
        private ProfileStatus status = ProfileStatus.UNKNOWN;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder allowsStorage(boolean allowsStorage) {
            this.allowsStorage = allowsStorage;
            return this;
        }

        public Builder status(ProfileStatus status) {
            this.status = status;
            return this;
        }

        public TagHistoryProviderInformation build() {
            TagHistoryProviderInformation info = new TagHistoryProviderInformation(name);
            info.setStatus(status);
            if (allowsStorage != null) {
                info.getProperties().put("allowsStorage",
                        NamedValue.of("Status.SQLTags.History.ProviderInfo.AllowsStorage", allowsStorage));
            }
            return info;
        }
    }
}
