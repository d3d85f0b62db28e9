package com.branerio.httpClient.driver.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/** Editor for httpClient:TargetClientList, rendered by a JavaScript module. */
@NiagaraType(agent = @AgentOn(types = "httpClient:TargetClientList"))
@NiagaraSingleton
public class BHttpClientSelectionEditor extends BSingleton implements BIJavaScript, BIFormFactorMini
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  public BHttpClientSelectionEditor(){}


  /**
   * Type registration; AgentOn binds this editor to httpClient:TargetClientList values, so
   * renaming that type breaks the binding.
   */
  public static final Type TYPE = Sys.loadType(BHttpClientSelectionEditor.class);
  
  /** @return the declared type of this instance */
  public Type getType() { return TYPE; }
  
//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BHttpClientSelectionEditor INSTANCE = new BHttpClientSelectionEditor();

  /**
   * The editor script is served from the httpClient build; if ClientSelectionEditor.js is moved,
   * this ord must change with it.
   */
  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://httpClient/rc/ClientSelectionEditor.js"),
    BHttpClientJsBuild.TYPE);


  /**
   * Context is unused; every form factor, including mini, gets the same editor script.
   */
  @Override
  public JsInfo getJsInfo(final Context cx)
  {
    return JS_INFO;
  }

  /**
   * Hash derives from toString(null), keeping hashing consistent with the singleton's string form.
   */
  @Override
  public int hashCode()
  {
    return toString(null).hashCode();
  }

}
