/*
 * Stand-in for the payment terminal's SDK, which talks to services of the terminal itself
 * and is served by no registry. Only the members that the kiosk calls.
 */
package com.calvotro.sdk.v1;

import android.os.IInterface;

public abstract class ServiceConnector<T extends IInterface> {
  public interface OnServiceConnectedListener {
    void onServiceConnected(ServiceConnector<? extends IInterface> connector);

    void onServiceDisconnected(ServiceConnector<? extends IInterface> connector);
  }
}
