/*
 * All state is static: the ids and the last InitCert result last for the whole process, so one
 * test's certificate carries into the next until InitCert runs again.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the OAID SDK, a device's id service that can't be had here. It plays one device:
 * InitCert accepts a PEM X.509 certificate, InitSdk then hands the listener that device's ids (made
 * once a process) and answers 1008610; with no certificate accepted it answers 1008616.
 */
public class MdidSdkHelper {
    private static final String TAG = "【MdidSdkHelper】";
    public static final int CODE_OK = 1008610;
    public static final int CODE_NO_CERT = 1008616;
    /** The stand-in device's permission for reading the OAID. */
    public static final String OAID_PERMISSION = "com.bun.miitmdid.permission.ACCESS_OAID";

    /**
     * Random for each process, unlike the SDK, which reads the device's real ids; tests can only
     * check that they are non-empty.
     */
    private static final String OAID = UUID.randomUUID().toString();
    private static final String VAID = UUID.randomUUID().toString();
    private static final String AAID = UUID.randomUUID().toString();

    private static boolean certAccepted = false;
    private static long globalTimeout = 0;

    /**
     * True when the text is a PEM certificate that parses; the last call decides whether InitSdk
     * works.
     */
    public static boolean InitCert(Context context, String cert) {
        certAccepted = false;
        if (cert != null && cert.contains("-----BEGIN CERTIFICATE-----")) {
            try {
                CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(cert.getBytes(StandardCharsets.UTF_8)));
                certAccepted = true;
            } catch (CertificateException e) {
                Log.w(TAG, "InitCert: " + e);
            }
        }
        return certAccepted;
    }

    public static void setGlobalTimeout(long timeoutMillis) {
        globalTimeout = timeoutMillis;
    }

    /**
     * Answers at once: the listener gets the ids that were asked for ("" for the others) before
     * this returns.
     */
    public static int InitSdk(Context context, boolean isSDKLogOn, boolean getOAID, boolean getVAID,
                              boolean getAAID, IIdentifierListener listener) {
        if (isSDKLogOn) {
            Log.i(TAG, "InitSdk: cert " + certAccepted + ", timeout " + globalTimeout);
        }
        if (!certAccepted) {
            return CODE_NO_CERT;
        }
        String oaid = getOAID ? OAID : "";
        String vaid = getVAID ? VAID : "";
        String aaid = getAAID ? AAID : "";
        listener.onSupport(new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }

            @Override
            public String getVAID() {
                return vaid;
            }

            @Override
            public String getAAID() {
                return aaid;
            }

            @Override
            public boolean isSupported() {
                // Fixed answers whatever the device, where the real SDK reports these from the
                // handset.
                return true;
            }

            @Override
            public boolean isLimited() {
                return false;
            }

            @Override
            public boolean isSupportRequestOAIDPermission() {
                return true;
            }
        });
        return CODE_OK;
    }

    /**
     * Answers from whether the app holds OAID_PERMISSION.
     */
    public static void requestOAIDPermission(Context context, IPermissionCallbackListener listener) {
        if (context.checkSelfPermission(OAID_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            listener.onGranted(new String[]{OAID_PERMISSION});
        } else {
            listener.onDenied(Collections.singletonList(OAID_PERMISSION));
        }
    }
}
