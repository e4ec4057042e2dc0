/*
 * Defines a tag history provider type whose per-profile settings live in
 * RemoteHistorianSettingsRecord and whose runtime provider is a RemoteHistorianProvider built from
 * that record. Setup is a two-step chooser. The first panel lists gateways known to the gateway
 * area network manager, and picking one swaps in a second panel that lists the history provider
 * names that gateway's TagHistoryService reports. The records, config page and parent panel pass
 * unchanged from the first panel to the second, so both steps edit the same records. The final
 * pick writes the server name and provider name into the child settings record.
 */
package com.garvozo.gateway.tags.history.distributed.client;

import com.garvozo.gateway.tags.history.config.StandardTagHistorianProviderType;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RemoteConfigItemChoicePanel;
import com.garvozo.ignition.gateway.web.components.RemoteGatewayChoicePanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provider type for remote historian profiles. Configuration runs through two panels: first a
 * gateway, then a history provider on that gateway.
 */
public class RemoteHistorianProviderType extends StandardTagHistorianProviderType {

    public RemoteHistorianProviderType() {
        // Passes the type identifier, then the keys used for this type's display name and
        // description.
        super("RemoteHistorian",
              "RemoteHistorianSettingsRecord.ProviderType.Name",
              "RemoteHistorianSettingsRecord.ProviderType.Desc");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        // The framework uses this meta to know which record class holds this type's extra
        // settings, and createHistoryProvider depends on that match.
        return RemoteHistorianSettingsRecord.META;
    }

    @Override
    public TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord parentSettings, GatewayContext context) {
        // The record is a RemoteHistorianSettingsRecord because getSettingsRecordType names
        // RemoteHistorianSettingsRecord.META as this type's settings record.
        RemoteHistorianSettingsRecord settings = findProfileSettingsRecord(context, parentSettings);
        // The provider takes the local profile's name, not the remote provider's name, plus the
        // record holding the remote server and provider.
        return new RemoteHistorianProvider(context, parentSettings.getName(), settings);
    }

    @Override
    public ConfigPanel newRecordConfigPanel(PersistentRecord[] records,
                                            IConfigPage configPage,
                                            ConfigPanel parentPanel) {
        // An anonymous subclass supplies only the gateway-selected hook. Listing and choosing
        // gateways stay in the base panel.
        return new RemoteGatewayChoicePanel(IgnitionGateway.get()
                                                    .getGatewayAreaNetworkManager(),
                                            records,
                                            configPage,
                                            parentPanel) {
            @Override
            protected void onGatewaySelected(ServerId gateway) {
                // Choosing a gateway replaces the current panel with the provider chooser for that
                // gateway.
                configPage.setConfigPanel(new RemoteHistoryProviderChoicePanel(records,
                                                                               configPage,
                                                                               parentPanel,
                                                                               gateway));
            }
        };
    }

    /**
     * The type argument fixes the child record class, so recordEditCallback receives a typed
     * RemoteHistorianSettingsRecord without a cast.
     */
    private static class RemoteHistoryProviderChoicePanel extends RemoteConfigItemChoicePanel<RemoteHistorianSettingsRecord> {
        RemoteHistoryProviderChoicePanel(PersistentRecord[] records, IConfigPage configPage,
                                         ConfigPanel parentPanel, ServerId gateway) {
            super(IgnitionGateway.get().getGatewayAreaNetworkManager(),
                  "RemoteProviderChoicePanel",
                  records,
                  configPage,
                  parentPanel,
                  gateway);
        }

        @Override
        protected List<String> getChoices(ServerId server) {
            // Only connected servers are browsed. A null or disconnected server yields an empty
            // list, so no choices are offered instead of calling an unreachable service.
            if (server == null || manager.getServerState(server) != ServerState.Connected) {
                // Because of %s, a null server is logged as the text null.
                log().debug(
                        String.format("Will not try to browse remote history providers on '%s', the server is either not defined or not connected.",
                                      server));
                return Collections.emptyList();
            }

            // The service is looked up per server through the manager's service manager. Its list
            // of historical provider names becomes the choices as returned, with no filtering or
            // sorting.
            TagHistoryService svc = manager
                    .getServiceManager()
                    .getService(server, TagHistoryService.class).get();
            return svc.getHistoricalProviders();
        }

        @Override
        protected void recordEditCallback(@Nonnull RemoteHistorianSettingsRecord childRecord,
                                          ServerId serverId,
                                          @Nonnull String selection) {
            // A null server is stored as an empty string. Startup treats that as blank and marks
            // the profile Errored.
            childRecord.setServer(serverId == null ? "" : serverId.getServerName());
            // The selection is stored verbatim. For example, gateway "North" and selection
            // "Historian" give server "North" and provider "Historian".
            childRecord.setProvider(selection);
        }
    }
}
