// Stand-in for the Adjust SDK's event (an attribution service, not rebuilt here).
package com.adjust.sdk;

public class AdjustEvent {

    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
