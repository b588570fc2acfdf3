/*
 * Immutable holder for one int, fixed at construction.
 */
package com.lanlera.videocompress.util;

public class IntBox {

    private final int value;

    public IntBox(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
