/*
 * Carries no data; constructing an instance only writes a log entry.
 */
package com.mileza.halaapp.event;

import com.mileza.halaapp.LinphoneHelper;

public class EventContactSync {
    public EventContactSync() {
        LinphoneHelper.log("EVENT", "EventContactSync CALLED");
    }
}
