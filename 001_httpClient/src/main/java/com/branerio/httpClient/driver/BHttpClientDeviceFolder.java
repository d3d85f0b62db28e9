package com.branerio.httpClient.driver;

import com.tridium.ndriver.BNDeviceFolder;
import com.branerio.httpClient.datatypes.options.BIHttpOptionsSupplier;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Folder for HttpClient devices. Headers and parameters placed in it may be inherited by the
 * clients below it, and its default path is given to their unconfigured addresses.
 */
@NiagaraType
@NiagaraProperty(
  name = "defaultPath",
  type = "String",
  defaultValue = "/"
)
public class BHttpClientDeviceFolder
  extends BNDeviceFolder
  implements BIHttpOptionsSupplier
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "defaultPath"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defaultPath} property.
   * @see #getDefaultPath
   * @see #setDefaultPath
   */
  public static final Property defaultPath = newProperty(0, "/", null);

  /**
   * Get the {@code defaultPath} property.
   * @see #defaultPath
   */
  @Override
  public String getDefaultPath() { return getString(defaultPath); }

  /**
   * Set the {@code defaultPath} property.
   * @see #defaultPath
   */
  public void setDefaultPath(String v) { setString(defaultPath, v, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * defaultPath implements getDefaultPath and starts as "/", so an unconfigured address below this
   * folder begins at the server root. As a supplier, the folder passes its headers and parameters
   * to clients below that use inherit. Only the nearest supplier counts, and the client's own
   * values win.
   */
  public static final Type TYPE = Sys.loadType(BHttpClientDeviceFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
