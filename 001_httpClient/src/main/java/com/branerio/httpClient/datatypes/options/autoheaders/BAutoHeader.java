package com.branerio.httpClient.datatypes.options.autoheaders;

import com.branerio.httpClient.datatypes.options.BICalculatedOption;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A header whose value is worked out at send time. Each {@link #calculate()} stores the newly
 * calculated value in the read-only {@code value} slot, which then holds the header value of the
 * latest send.
 */
@NiagaraType
@NiagaraProperty(name = "value",
  type = "String",
  defaultValue = "BString.DEFAULT",
  flags = Flags.READONLY | Flags.TRANSIENT
)
public abstract class BAutoHeader extends BComponent implements BICalculatedOption {
  //region /*+ value property */
  /**
   * Slot for the {@code value} property.
   * The header value calculated for the latest send.
   *
   */
  public static final Property value = newProperty(Flags.READONLY | Flags.TRANSIENT, BString.DEFAULT, null);

  /**
   * Get the {@code value} property.
   * The header value calculated for the latest send.
   *
   */
  public String getValue() {
    return getString(value);
  }

  /**
   * Set the {@code value} property.
   * The header value calculated for the latest send.
   *
   */
  public void setValue(String v) {
    // READONLY only keeps users from editing the slot; code still writes it here. Because it is
    // TRANSIENT it is not saved, so it reads empty after a restart until the next send.
    setString(value, v, null);
  }
  //endregion /*+ value property */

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
  public static final Type TYPE = Sys.loadType(BAutoHeader.class);
  //endregion /*+ Type definition */

  /**
   * Calculates the header value, stores it as the current {@code value} and returns it.
   */
  @Override
  public String calculate() {
    // This recalculates on every call and caches nothing between sends. It is the only place that
    // writes value, so subclasses just return the new value.
    final String newValue = calculateNewValue();
    // A null result is stored as an empty string, because a String slot holds no null; the null is
    // still returned so an options owner drops the header.
    setValue(newValue == null ? "" : newValue);
    // This differs from the stored value only when the result is null.
    return newValue;
  }

  /**
   * @return the header value for the request about to be sent, or null for none
   */
  protected abstract String calculateNewValue();
}
