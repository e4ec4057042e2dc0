/*
 * Tracks whether tag history may be used on this gateway, combining the platform license and the
 * module license. Construction through create registers this object for both platform and module
 * license events, and every event calls isActive again. canStore and canQuery both return the same
 * cached flag, and shutdown removes both listeners.
 */
package com.garvozo.gateway.tags.history.module;

import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TagHistoryLicense implements LicenseStateUpdateListener {
    private static final String PLATFORM_TAG_LICENSE = "tag_history_enabled";
    /**
     * Taken from the license at creation, then refreshed on every license event.
     */
    private boolean curState = true;
    private GatewayContext context;

    private TagHistoryLicense(final GatewayContext context) {
        this.context = context;
        context.getLicenseManager().addPlatformLicenseStateUpdateListener(this);
        context.getLicenseManager().addLicenseStateUpdateListener("com.garvozo.taghistorian", this);
        // Called after both listeners are added, so the first state comes from the current
        // licenses rather than the initial true.
        refreshState();
    }

    public static TagHistoryLicense create(final GatewayContext context) {
        return new TagHistoryLicense(context);
    }

    public void shutdown() {
        if ((this.context != null) && (this.context.getLicenseManager() != null)) {
            this.context.getLicenseManager().removePlatformLicenseStateUpdateListener(this);
            this.context.getLicenseManager().removeLicenseStateUpdateListener("com.garvozo.taghistorian", this);
        }

    }

    public boolean canStore() {
        return this.curState;
    }

    public boolean canQuery() {
        return this.curState;
    }

    public void licenseStateUpdated(final LicenseStateUpdateEvent e) {
        this.refreshState();
    }

    protected void refreshState() {
        boolean prev = this.curState;
        this.curState = isActive(this.context);
        // The log line is written only when the flag changes. Because the flag starts true, a
        // license that is inactive at creation logs "disabled" once.
        if (prev != this.curState) {

            Logger log = LogManager.getLogger(getClass());
            if (this.curState) {
                log.debug("Tag history storage is now enabled.");
            } else {
                log.debug("Tag history storage is now disabled.");
            }
        }

    }

    public static boolean isActive(GatewayContext context) {
        LicenseManager licenseManager = context.getLicenseManager();

        // A platform license carrying the flag enables history outright; without a platform
        // license the check counts as false.
        if ((Boolean)licenseManager.getPlatformLicense()
                                   .map((license) -> {
                                       return license.checkFlag("tag_history_enabled");
                                   })
                                   .orElse(false)) {
            return true;
        } else {

            LicenseState lic = licenseManager.getLicenseState("com.garvozo.taghistorian");
            String edition = (lic != null) && (lic.getModuleLicense() != null) ?
                    lic.getModuleLicense().getLicenseDetail("edition") : null;

            if ((lic != null) && (lic.getLicenseMode() == LicenseMode.Activated)) {
                // With an activated module license, Maker and Cloud always qualify; otherwise the
                // edition must be "standard" in any case, so "STANDARD" passes and a null edition
                // fails.
                return PlatformEdition.isMaker() || PlatformEdition.isCloud() || "standard".equalsIgnoreCase(edition);
            } else {
                // && binds tighter than ||: with no module license, demo time must remain; with a
                // non-activated license, the trial must not have expired.
                return (lic == null) && (licenseManager.getDemoTimeRemaining() > 0L) || (lic != null) &&
                        !lic.isTrialExpired();
            }
        }
    }
}
