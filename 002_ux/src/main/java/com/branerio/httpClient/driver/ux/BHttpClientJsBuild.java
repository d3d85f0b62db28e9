package com.branerio.httpClient.driver.ux;

import com.tridium.ndriver.ux.BNDriverJsBuild;

import javax.baja.driver.ux.BDriverJsBuild;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/** JS build for HttpClient module. */
@NiagaraType
@NiagaraSingleton
public class BHttpClientJsBuild extends BJsBuild
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//region /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  public static final Type TYPE = Sys.loadType(BHttpClientJsBuild.class);
  
  /** @return the declared type of this instance */
  public Type getType() { return TYPE; }
  
//@formatter:on
//endregion /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BHttpClientJsBuild INSTANCE = new BHttpClientJsBuild(
    "httpClient",
    new BOrd[]{ BOrd.make("module://httpClient/rc/httpClient.built.min.js") },
    new Type[]{
      BWebEditorsJsBuild.TYPE,
      BDriverJsBuild.TYPE,
      BNDriverJsBuild.TYPE
    });

  /**
   * Private so INSTANCE stays the only build; the name, minified bundle and dependency types are
   * fixed there.
   */
  private BHttpClientJsBuild(final String name, final BOrd[] files, final Type[] dependencies)
  {
    // The dependency types are expected to load before this bundle, so web editor, driver and
    // ndriver scripts are available to it.
    super(name, files, dependencies);
  }

  /**
   * Hash is taken from toString(null), keeping it tied to the build's string form rather than
   * object identity.
   */
  @Override
  public int hashCode()
  {
    return toString(null).hashCode();
  }

}
