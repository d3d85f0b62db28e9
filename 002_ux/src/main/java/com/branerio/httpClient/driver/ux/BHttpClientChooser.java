package com.branerio.httpClient.driver.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMini;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/** HttpClient chooser, rendered by a JavaScript module. */
@NiagaraType
@NiagaraSingleton
public class BHttpClientChooser extends BSingleton implements BIJavaScript, BIFormFactorMini
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  public BHttpClientChooser(){}


  /**
   * Registers this class with the Niagara type system; TYPE must be loaded before INSTANCE so
   * getType works on the singleton.
   */
  public static final Type TYPE = Sys.loadType(BHttpClientChooser.class);
  
  /** @return the declared type of this instance */
  public Type getType() { return TYPE; }
  
//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BHttpClientChooser INSTANCE = new BHttpClientChooser();

  /**
   * Built once and shared; the script only loads after the httpClient JS build it names as
   * dependency.
   */
  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://httpClient/rc/HttpClientChooser.js"),
    BHttpClientJsBuild.TYPE);


  /**
   * Context is ignored, so every caller gets the same module whatever the user or form factor.
   */
  @Override
  public JsInfo getJsInfo(final Context cx)
  {
    return JS_INFO;
  }

  /**
   * Hash follows toString(null), so equal string forms give equal hashes across singleton lookups.
   */
  @Override
  public int hashCode()
  {
    return toString(null).hashCode();
  }

}
