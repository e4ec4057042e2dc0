/*
 * Declares a single-method service contract, described through ServiceDescription, that reports
 * whether the named local historian can currently store new data.
 */
package com.garvozo.gateway.tags.history.distributed.common;

import com.garvozo.metro.api.services.ServiceDescription;

@ServiceDescription(
    name = "Tag History Storage Service",
    description = "Coordinate history storage transfer between gateways"
)
@FunctionalInterface
public interface TagHistoryStorageService {

    @ServiceDescription(description = "Indicates whether the local historian can store new data")
    boolean canAcceptData(String targetHistorian);
}
