/*
 * Empty marker event; subscribers react to its class alone.
 */
package com.talrilio.sharehelperc.event.model;

public class RefreshEvent {
}
