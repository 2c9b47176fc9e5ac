// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.utils;

import android.util.Log;

public class WKLoggerUtils {
  private static final WKLoggerUtils INSTANCE = new WKLoggerUtils();

  public static WKLoggerUtils getInstance() { return INSTANCE; }

  public void i(String tag, String msg) { Log.i(tag, msg); }

  public void e(String tag, String msg) { Log.e(tag, msg); }
}
