/*
 * Capacitor bridge activity; after the bridge's own setup in super.onCreate, it only logs a debug
 * marker.
 */
package com.landador.hunter;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;

public class MainActivity extends BridgeActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Logger.debug("RUN");

  }
}
