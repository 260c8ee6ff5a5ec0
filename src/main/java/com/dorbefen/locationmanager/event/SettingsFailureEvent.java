/*
 * Carries a message and further details about a settings failure.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String message;
    public final String details;

    public SettingsFailureEvent(String message, String details) {
        this.message = message;
        this.details = details;
    }
}
