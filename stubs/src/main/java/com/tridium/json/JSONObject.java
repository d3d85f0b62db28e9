// Stand-in for Niagara's com.tridium.json.JSONObject: hands on to org.json (only the members the module uses).
package com.tridium.json;

import java.util.Iterator;

public class JSONObject {
  private final org.json.JSONObject json;

  public JSONObject(String source) {
    this(new org.json.JSONObject(source));
  }

  private JSONObject(org.json.JSONObject json) {
    this.json = json;
  }

  public Iterator<String> keys() {
    return json.keys();
  }

  public JSONObject getJSONObject(String key) {
    return new JSONObject(json.getJSONObject(key));
  }

  public String getString(String key) {
    return json.getString(key);
  }
}
