package com.branerio.httpClient.conditions;

import com.branerio.httpClient.datatypes.IHttpMessage;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a condition that can filter out HTTP messages based on whether they contain a certain string in the body.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "contains",
  type = "String",
  defaultValue = "BString.DEFAULT"
)
public class BBodyContains
  extends BAbstractCondition
{
  public static final Property contains = newProperty(0, BString.DEFAULT, null);

  public String getContains() { return getString(contains); }
  public void setContains(String v) { setString(contains, v, null); }

  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBodyContains.class);
  //endregion

  /**
   * Tests whether the supplied HTTP message body contains the string specified in the {@link #getContains()} property
   *
   * @param message
   *   the message to test
   * @return
   *   whether the condition was met - see {@link #getNot()}
   */
  @Override
  public boolean test(IHttpMessage message)
  {
    // Plain case-sensitive substring match on the whole body; with the default empty search string
    // every message matches, because any string contains the empty string.
    return message.getBody().contains(getContains());
  }

  /**
   * Each comparison condition returns the shared compare icon rather than defining its own.
   */
  @Override
  public BIcon getIcon()
  {
    return COMPARE_ICON;
  }
}
