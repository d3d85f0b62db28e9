package com.branerio.httpClient.conditions;

import com.branerio.httpClient.datatypes.IHttpMessage;

import java.util.function.Predicate;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A filter condition that can be used to filter out HTTP messages.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "not",
  type = "boolean",
  defaultValue = "false"
)
public abstract class BAbstractCondition
  extends BComponent
  implements Predicate<IHttpMessage>
{
  /**
   * The inversion flag. Each subclass's test returns the raw match, so whatever reads this flag
   * must invert the result.
   */
  public static final Property not = newProperty(0, false, null);

  public boolean getNot() { return getBoolean(not); }
  public void setNot(boolean v) { setBoolean(not, v, null); }

  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAbstractCondition.class);
  /**
   * Shared by the string-matching conditions so they show the same icon; the ellipsis badge is
   * laid over the standard equals icon.
   */
  public static final BIcon COMPARE_ICON = BIcon.make(BIcon.std("control/logic/equal.png"), BIcon.make("module://icons/x16/badges/ellipsis.png"));
//endregion
}
