package com.branerio.httpClient.driver.ux;

import com.tridium.ndriver.ux.BNPointUxManager;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

/**
 * HttpClient point ux manager
 */
@NiagaraType(
  agent = @AgentOn(
    types = {
      "httpClient:HttpClientPointDeviceExt",
      "httpClient:HttpClientPointFolder"
    }
  )
)
@NiagaraSingleton
public class BHttpClientPointUxManager extends BNPointUxManager
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  //region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  public BHttpClientPointUxManager(){}


  // Type registration; the AgentOn list makes this manager an agent only on the point device
  // extension and point folder types.
  public static final Type TYPE = Sys.loadType(BHttpClientPointUxManager.class);
  
  /** @return the declared type of this instance */
  public Type getType() { return TYPE; }
  
//@formatter:on
  //endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BHttpClientPointUxManager INSTANCE = new BHttpClientPointUxManager();

  // Points at the point manager script inside the httpClient build, so that build must include
  // HttpClientPointManager.js.
  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://httpClient/rc/HttpClientPointManager.js"),
    BHttpClientJsBuild.TYPE);


  // Returns the same JsInfo for any context, replacing whatever script the ndriver point manager
  // would supply.
  @Override
  public JsInfo getJsInfo(final Context cx)
  {
    return JS_INFO;
  }

  // Hash comes from toString(null), so two managers with the same string form hash alike.
  @Override
  public int hashCode()
  {
    return toString(null).hashCode();
  }
}
