package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the OAID SDK's listener: InitSdk hands it the supplier of the device's ids.
 */
public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
