// Stand-in for the MSA OAID SDK's IIdentifierListener (com.bun.miitmdid.core): the SDK's answer.
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
