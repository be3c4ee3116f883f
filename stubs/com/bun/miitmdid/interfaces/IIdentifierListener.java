// Stand-in for com.bun.miitmdid.interfaces.IIdentifierListener (MSA OAID SDK, not served).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
