// Stand-in for com.bun.miitmdid.interfaces.IdSupplier (MSA OAID SDK, not served).
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
