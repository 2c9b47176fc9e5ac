/*
 * Registers EdgeSignLifecycle with Expo's package system, so its onCreate runs at application
 * start and wires the apex and signing interceptors into the network clients.
 */
package org.torsatra.edgesign;

import android.content.Context;

import expo.modules.core.BasePackage;
import expo.modules.core.interfaces.ApplicationLifecycleListener;

import java.util.Collections;
import java.util.List;

public class EdgeSignPackage extends BasePackage {
  @Override
  public List<ApplicationLifecycleListener> createApplicationLifecycleListeners(Context context) {
    return Collections.singletonList(new EdgeSignLifecycle());
  }
}
