// Stand-in for the gateway host: the status a history profile reports.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.i18n.LocalizedString;

public class ProfileStatus {
    // Singletons: callers compare these by identity.
    public static final ProfileStatus UNKNOWN = new ProfileStatus(State.Unknown, new LocalizedString("ProfileStatus.Unknown"));
    public static final ProfileStatus RUNNING = new ProfileStatus(State.Good, new LocalizedString("ProfileStatus.Running"));
    public static final ProfileStatus ERRORED = new ProfileStatus(State.Errored, new LocalizedString("ProfileStatus.Errored"));
    public static final ProfileStatus DISABLED = new ProfileStatus(State.Disabled, new LocalizedString("ProfileStatus.Disabled"));
    public static final ProfileStatus DEMO_EXPIRED = new ProfileStatus(State.Errored, new LocalizedString("ProfileStatus.DemoExpired"));

    public enum State {
        Unknown, Good, Errored, Disabled
    }

    private final State state;
    private final LocalizedString message;
    private final String detail;

    public ProfileStatus(State state, LocalizedString message) {
        this(state, message, null);
    }

    public ProfileStatus(State state, LocalizedString message, String detail) {
        this.state = state;
        this.message = message;
        this.detail = detail;
    }

    public State getState() {
        return state;
    }

    public LocalizedString getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }
}
