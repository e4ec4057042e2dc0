package com.garvozo.gateway.tags.history.config;

import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;

/**
 * This represents a type that is what we would expect of our internal providers.
 */
public abstract class StandardTagHistorianProviderType extends TagHistoryProviderType {

    public StandardTagHistorianProviderType(String typeId, String name, String description) {
        super(typeId, name, description);
    }

    /**
     * Subclasses report storage support unless they override this.
     */
    public boolean supportsStorage() {
        return true;
    }
}
