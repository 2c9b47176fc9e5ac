// Stand-in for the vivo push SDK's action callback (a device service, not served here).
package com.vivo.push;

public interface IPushActionListener {
  void onStateChanged(int state);
}
