/*
 * Generic UI event pairing an int type tag with a payload; each subclass here fixes the tag for
 * one payload kind.
 */
package com.zalratia.disney.tokyo.infrastructure.attraction;

/**
 * 界面业务更新。
 */
public class UiUpdate<T> {

    public final int type;
    public final T payload;

    public UiUpdate(int type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "UiUpdate{" +
                "type=" + type +
                ", payload=" + payload +
                '}';
    }

}
