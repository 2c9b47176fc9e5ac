// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.entity;

import org.json.JSONObject;

public class WKCMD {
  public String cmdKey;
  public JSONObject paramJsonObject;
}
