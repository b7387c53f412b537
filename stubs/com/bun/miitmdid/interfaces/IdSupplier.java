package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the OAID SDK's id supplier: the device's ids and what it supports.
 */
public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();

    boolean isSupported();

    boolean isLimited();

    boolean isSupportRequestOAIDPermission();
}
