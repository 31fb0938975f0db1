// Stand-in for the MSA identifier SDK (com.bun.miitmdid): see core/MdidSdkHelper.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {

    boolean isSupported();

    boolean isLimited();

    String getOAID();

    String getVAID();

    String getAAID();
}
