/*
 * Tracks whether tag history storage is allowed by the gateway license, and whether the tag
 * historian is unlimited, as two cached flags. The constructor registers the object for platform
 * license changes and for changes to the "com.garvozo.taghistorian" module license, then computes
 * both flags once. Each later license event recomputes them through refreshState. shutdown removes
 * both registrations. The static isActive and isUnlimited overloads read the license manager
 * directly, with no caching.
 */
package com.garvozo.gateway.tags.history.edge;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class EdgeHistoryLicense implements LicenseStateUpdateListener {

    /**
     * Starts as true, so the first refreshState logs only when the license turns out to be
     * inactive, and then it logs the disabled message.
     */
    private boolean curState = true;
    private boolean isUnlimited = false;
    private GatewayContext context;


    private EdgeHistoryLicense(GatewayContext context) {
        this.context = context;
        this.context.getLicenseManager().addPlatformLicenseStateUpdateListener(this);
        this.context.getLicenseManager().addLicenseStateUpdateListener("com.garvozo.taghistorian", this);
        refreshState();
    }

    /**
     * Construction registers listeners, so each instance made here needs a matching shutdown call
     * to unregister it.
     */
    public static EdgeHistoryLicense create(GatewayContext context) {
        return new EdgeHistoryLicense(context);
    }

    public void shutdown() {
        // Guards against a missing context or license manager so that shutdown does not throw.
        if (this.context != null && this.context.getLicenseManager() != null) {
            this.context.getLicenseManager().removePlatformLicenseStateUpdateListener(this);
            this.context.getLicenseManager().removeLicenseStateUpdateListener("com.garvozo.taghistorian", this);
        }
    }

    public boolean isActive() {
        return curState;
    }

    public boolean isUnlimited() {
        return isUnlimited;
    }

    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        refreshState();
    }

    /**
     * Recomputes both flags and logs only when the active flag changes. The unlimited flag is
     * updated without any logging.
     */
    protected void refreshState() {
        boolean prev = curState;
        curState = isActive(context);
        isUnlimited = isUnlimited(context);

        if (prev != curState) {
            Logger log = LogManager.getLogger(getClass());

            if (curState) {
                log.debug("Tag history storage is now enabled.");
            } else {
                log.debug("Tag history storage is now disabled.");
            }
        }
    }

    /**
     * True when the gateway is activated or demo time is positive. For example, an unactivated
     * gateway with demo time left is active, and one with zero demo time is not.
     */
    public static boolean isActive(GatewayContext context) {
        return context.getLicenseManager().isActivated() ||
            context.getLicenseManager().getDemoTimeRemaining() > 0;
    }

    /**
     * <p>
     * Is unlimited tag historian licensed.
     * </p>
     * <p>
     * Outside of Edge, the historian is unlimited when a tag historian module
     * license is present, or while demo time remains. On Edge it is never unlimited.
     * </p>
     */
    public static boolean isUnlimited(GatewayContext context) {
        if (!PlatformEdition.isEdge()) {
            Optional<LicenseDetails> thLic = context.getLicenseManager().getModuleLicense("com.garvozo.taghistorian");
            return thLic.isPresent() || context.getLicenseManager().getDemoTimeRemaining() > 0;
        } else {
            return false;
        }
    }

}
