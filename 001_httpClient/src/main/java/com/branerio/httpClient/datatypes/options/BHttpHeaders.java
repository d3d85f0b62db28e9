package com.branerio.httpClient.datatypes.options;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

@NiagaraType
@NiagaraProperty(
        name = "user$2dAgent",
        type = "String",
        defaultValue = "niagara",
        flags = Flags.SUMMARY
)
public class BHttpHeaders
        extends BAbstractHttpOptions
{
  //region /*+ user-Agent property */
  /**
   * Slot for the {@code user-Agent} property.
   * User-Agent
   *
   */
  public static final Property user$2dAgent = newProperty(Flags.SUMMARY, "niagara", null);

  /**
   * Get the {@code user-Agent} property.
   * User-Agent
   *
   */
  public String getUser$2dAgent() {
    return getString(user$2dAgent);
  }

  /**
   * Set the {@code user-Agent} property.
   * User-Agent
   *
   */
  public void setUser$2dAgent(String v) {
    setString(user$2dAgent, v, null);
  }
  //endregion /*+ user-Agent property */

  //region /*+ Type definition */
  /**
   * Get the type definition.
   *
   */
  @Override
  public Type getType() {
    return TYPE;
  }

  /**
   * The type definition constant.
   *
   */
  public static final Type TYPE = Sys.loadType(BHttpHeaders.class);
  //endregion /*+ Type definition */

  /**
   * On startup, also register the User-Agent header with its display name.
   */
  @Override
  public void started()
          throws Exception
  {
    super.started();

    // The display name is set on every start, so renaming it in the property sheet does not last.
    setDisplayName(user$2dAgent, BFormat.make("User-Agent"), null);

    if (isRunning())
    {
      // user$2dAgent is a frozen property and is not picked up by the dynamic-property scan in
      // super.started(), so it is added here; the key is unescaped to "user-Agent" by format.
      addPropertyToMap(BHttpHeaders.user$2dAgent.getName(), getUser$2dAgent());
    }
  }
}
