// Stand-in for the MSA identifier SDK (com.bun.miitmdid), which no registry serves. Its
// certificate is a licence: this stand-in refuses every certificate and so supplies no identifier.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {

    /**
     * The SDK's answer when no valid certificate was set.
     */
    private static final int INIT_ERROR_CERT_ERROR = 1008616;

    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    /**
     * The listener that the SDK would call back once it has the identifiers.
     */
    private static IIdentifierListener listener;

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener identifierListener) {
        listener = identifierListener;
        return INIT_ERROR_CERT_ERROR;
    }
}
