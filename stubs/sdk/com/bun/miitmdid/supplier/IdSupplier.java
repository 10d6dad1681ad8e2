// Stand-in for the MSA OAID SDK's IdSupplier (com.bun.miitmdid.supplier): the device's identifiers.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();

    void shutDown();
}
