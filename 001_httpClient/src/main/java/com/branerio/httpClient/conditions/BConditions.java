package com.branerio.httpClient.conditions;

import com.branerio.httpClient.datatypes.IHttpMessage;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Container of {@link BAbstractCondition} children that together filter HTTP messages.
 *
 */
@NiagaraType
public class BConditions
  extends BComponent
{
  //region Type

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BConditions.class);
  //endregion

  /**
   * Tests the message against every child condition.
   *
   * @param message
   *   the message to test
   * @return
   *   true when every child condition matches, each with its {@code not} flag applied (a condition
   *   with {@code not} set matches when its test fails); true when there are no conditions
   */
  public boolean accept(IHttpMessage message)
  {
    // Conditions are checked in child order, and the loop stops at the first one that fails, so
    // later conditions are not tested.
    for (BAbstractCondition condition : getChildren(BAbstractCondition.class))
    {
      // The subclasses return the raw match, so the inversion flag is applied here.
      if (condition.test(message) == condition.getNot())
      {
        // Test true with not false passes, and test false with not true passes. Equal values fail
        // the message.
        return false;
      }
    }
    // This is also reached when there are no conditions, so an empty container accepts every
    // message.
    return true;
  }

  /**
   * Only conditions may be placed in this container.
   */
  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child instanceof BAbstractCondition;
  }
}
