package com.branerio.httpClient.conditions;

import com.branerio.httpClient.datatypes.IHttpMessage;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a condition that can filter out HTTP messages based on whether a specific parameter contains a certain string.
 *
 */
@NiagaraType
@NiagaraProperties({
  // Both name and search string start empty and should be set before the condition is used.
  @NiagaraProperty(
    name = "parameterName",
    type = "String",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "contains",
    type = "String",
    defaultValue = "BString.DEFAULT"
  )
})
public class BParameterContains
  extends BAbstractCondition
{
  //region Properties

  public static final Property parameterName = newProperty(0, BString.DEFAULT, null);

  public String getParameterName()
  {
    return getString(parameterName);
  }

  public void setParameterName(String v)
  {
    setString(parameterName, v, null);
  }

  public static final Property contains = newProperty(0, BString.DEFAULT, null);

  public String getContains()
  {
    return getString(contains);
  }

  public void setContains(String v)
  {
    setString(contains, v, null);
  }
  //endregion
  
  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BParameterContains.class);
  //endregion

  /**
   * Tests whether the supplied HTTP message contains the parameter specified in the {@link #getParameterName()} property and whether
   * that parameter's value contains the string specified in the {@link #getContains()} property.
   *
   * @param message
   *   the message to test
   * @return
   *   whether the condition was met - see {@link #getNot()}
   */
  @Override
  public boolean test(IHttpMessage message)
  {
    // An absent parameter yields an empty Optional and the test fails regardless of the search
    // string.
    Optional<String> value = message.getParameter(getParameterName());
    // A present parameter with an empty search string always matches, making this a
    // parameter-exists check; matching is case-sensitive substring only.
    return value.isPresent()
      && value.get().contains(getContains());
  }

  @Override
  public BIcon getIcon()
  {
    return COMPARE_ICON;
  }
}
