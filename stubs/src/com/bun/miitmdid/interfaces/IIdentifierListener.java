// Stand-in for the MSA identifier SDK (com.bun.miitmdid): see core/MdidSdkHelper.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {

    void onSupport(IdSupplier idSupplier);
}
