/*
 * Event that carries one index value to its subscribers.
 */
package com.talrilio.sharehelperc.event.model;

public class RefreshEvent2 {
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
