package com.garvozo.gateway.tags.history.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The sqlth_drv rows of one system: the system row (no provider) and one row per tag provider. The system id is the
 * id of the system row, or the smallest id of the system's rows when it has none; the query side finds it by the
 * same rule
 * (DatasourceHistoryInterface), through this class.
 */
public class SystemProviderDetails {
    private final String systemName;
    private final Map<String, Integer> providers = new HashMap<>();
    private final Set<Integer> ids = new TreeSet<>();
    private Integer systemRowId = null;

    public SystemProviderDetails(String systemName) {
        this.systemName = systemName;
    }

    public void addProvider(Integer id, String providerName) {
        ids.add(id);
        if (providerName == null || providerName.isBlank()) {
            if (systemRowId == null || id < systemRowId) {
                systemRowId = id;
            }
        } else {
            providers.put(providerName.toLowerCase(), id);
        }
    }

    public boolean hasProvider(String name) {
        return name != null && providers.containsKey(name.toLowerCase());
    }

    public Integer getProviderId(String name) {
        Integer id = name == null ? null : providers.get(name.toLowerCase());
        return id == null ? -1 : id;
    }

    public int getSystemId() {
        if (systemRowId != null) {
            return systemRowId;
        }
        return ids.isEmpty() ? -1 : ids.iterator().next();
    }

    public Set<Integer> getProviderIds() {
        return ids;
    }

    public String getSystemName() {
        return systemName;
    }
}
