package com.branerio.httpClient.datatypes.options;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Argument of the add actions: the name and type of a new dynamic slot. The name is given
 * unescaped (e.g. "Content-Type"); the caller escapes it into a slot name.
 */
@NiagaraType
@NiagaraProperties({
        // slotType defaults to baja:String, the value type of the string options; slotName has to
        // be given, because it becomes the escaped name of the new slot.
        @NiagaraProperty(
                name = "slotName",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "slotType",
                type = "BTypeSpec",
                defaultValue = "BTypeSpec.make(\"baja:String\")"
        )
})
public class BAddOptionDetail
        extends BStruct
{
  //region /*+ slotName property */
  /**
   * Slot for the {@code slotName} property.
   * Name of the new slot, unescaped.
   *
   */
  public static final Property slotName = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code slotName} property.
   * Name of the new slot, unescaped.
   *
   */
  public String getSlotName() {
    return getString(slotName);
  }

  /**
   * Set the {@code slotName} property.
   * Name of the new slot, unescaped.
   *
   */
  public void setSlotName(String v) {
    setString(slotName, v, null);
  }
  //endregion /*+ slotName property */

  //region /*+ slotType property */
  /**
   * Slot for the {@code slotType} property.
   * Type of the new slot's value.
   *
   */
  public static final Property slotType = newProperty(0, BTypeSpec.make("baja:String"), null);

  /**
   * Get the {@code slotType} property.
   * Type of the new slot's value.
   *
   */
  public BTypeSpec getSlotType() {
    return (BTypeSpec) get(slotType);
  }

  /**
   * Set the {@code slotType} property.
   * Type of the new slot's value.
   *
   */
  public void setSlotType(BTypeSpec v) {
    set(slotType, v, null);
  }
  //endregion /*+ slotType property */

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
  public static final Type TYPE = Sys.loadType(BAddOptionDetail.class);
  //endregion /*+ Type definition */

  /**
   * @return a new default instance of the slot type, the initial value of the new slot
   */
  public BValue getSlotDefaultValue()
  {
    // The spec must name a BValue type, or the cast fails with a ClassCastException. Each call
    // returns a fresh instance, so the new slots never share a default value object.
    return (BValue) getSlotType().getInstance();
  }
}
