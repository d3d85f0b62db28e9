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
 * Represents a condition that can filter out HTTP messages based on whether a specific header contain a certain string.
 *
 */
@NiagaraType
@NiagaraProperties({
  // Both properties default to empty strings, so the condition must be configured before it
  // filters anything meaningful.
  @NiagaraProperty(
    name = "headerName",
    type = "String",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "contains",
    type = "String",
    defaultValue = "BString.DEFAULT"
  )
})
public class BHeaderContains
  extends BAbstractCondition
{
  //region Properties

  public static final Property headerName = newProperty(0, BString.DEFAULT, null);

  public String getHeaderName()
  {
    return getString(headerName);
  }

  public void setHeaderName(String v)
  {
    setString(headerName, v, null);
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

  public static final Type TYPE = Sys.loadType(BHeaderContains.class);
  //endregion

  /**
   * Tests whether the supplied HTTP message contains the header specified in the {@link #getHeaderName()} property and whether
   * that header's value contains the string specified in the {@link #getContains()} property.
   *
   * @param message
   *   the message to test
   * @return
   *   whether the condition was met - see {@link #getNot()}
   */
  @Override
  public boolean test(IHttpMessage message)
  {
    // The header lookup may come back empty; an absent header never matches, even when the search
    // string is empty.
    Optional<String> value = message.getHeader(getHeaderName());
    // A present header with the default empty search string always matches, so leaving contains
    // blank turns this into a header-exists check. The match is case-sensitive.
    return value.isPresent()
      && value.get().contains(getContains());
  }

  @Override
  public BIcon getIcon() { return COMPARE_ICON; }
}
