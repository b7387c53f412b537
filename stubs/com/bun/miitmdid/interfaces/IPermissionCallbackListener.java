package com.bun.miitmdid.interfaces;

import java.util.List;

/**
 * Stand-in for the OAID SDK's answer to a permission request.
 */
public interface IPermissionCallbackListener {
    void onGranted(String[] permissions);

    void onDenied(List<String> permissions);

    void onAskAgain(List<String> permissions);
}
