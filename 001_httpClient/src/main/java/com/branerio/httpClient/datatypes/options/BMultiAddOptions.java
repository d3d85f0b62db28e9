package com.branerio.httpClient.datatypes.options;

import com.tridium.json.JSONObject;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.CannotValidateException;

/**
 * Argument of the addMore actions: which copies of a component to add, as JSON text mapping each
 * new name to the property values that differ from the source, e.g.
 * <pre>
 * { "Client2": { "address.hostAddress": "10.0.0.2", "address.port": "8443" },
 *   "Client3": { "address.hostAddress": "10.0.0.3" } }
 * </pre>
 * Property paths are dotted slot paths below the copied component and values are encoded simple
 * values. With includeParent the parent of the source is copied too and the copies go beside it.
 */
@NiagaraType
@NiagaraProperties({
        // sourceType and includeParent are read-only because the constructors set them from the
        // source; the user edits only toCreate.
        @NiagaraProperty(
                name = "sourceType",
                type = "BTypeSpec",
                defaultValue = "BTypeSpec.DEFAULT",
                flags = Flags.READONLY
        ),
        @NiagaraProperty(
                name = "includeParent",
                type = "boolean",
                defaultValue = "false",
                flags = Flags.READONLY
        ),
        @NiagaraProperty(
                name = "toCreate",
                type = "String",
                defaultValue = "{}",
                facets = @Facet("BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE)")
        )
})
public class BMultiAddOptions
        extends BStruct
{
  //region /*+ sourceType property */
  /**
   * Slot for the {@code sourceType} property.
   * Type of the component that is copied.
   *
   */
  public static final Property sourceType = newProperty(Flags.READONLY, BTypeSpec.DEFAULT, null);

  /**
   * Get the {@code sourceType} property.
   * Type of the component that is copied.
   *
   */
  public BTypeSpec getSourceType() {
    return (BTypeSpec) get(sourceType);
  }

  /**
   * Set the {@code sourceType} property.
   * Type of the component that is copied.
   *
   */
  public void setSourceType(BTypeSpec v) {
    set(sourceType, v, null);
  }
  //endregion /*+ sourceType property */

  //region /*+ includeParent property */
  /**
   * Slot for the {@code includeParent} property.
   * Whether the parent of the source is copied with it.
   *
   */
  public static final Property includeParent = newProperty(Flags.READONLY, false, null);

  /**
   * Get the {@code includeParent} property.
   * Whether the parent of the source is copied with it.
   *
   */
  public boolean getIncludeParent() {
    return getBoolean(includeParent);
  }

  /**
   * Set the {@code includeParent} property.
   * Whether the parent of the source is copied with it.
   *
   */
  public void setIncludeParent(boolean v) {
    setBoolean(includeParent, v, null);
  }
  //endregion /*+ includeParent property */

  //region /*+ toCreate property */
  /**
   * Slot for the {@code toCreate} property.
   * JSON object: new name to an object of dotted property path to encoded value.
   *
   */
  public static final Property toCreate = newProperty(0, "{}", BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));

  /**
   * Get the {@code toCreate} property.
   * JSON object: new name to an object of dotted property path to encoded value.
   *
   */
  public String getToCreate() {
    return getString(toCreate);
  }

  /**
   * Set the {@code toCreate} property.
   * JSON object: new name to an object of dotted property path to encoded value.
   *
   */
  public void setToCreate(String v) {
    setString(toCreate, v, null);
  }
  //endregion /*+ toCreate property */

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
  public static final Type TYPE = Sys.loadType(BMultiAddOptions.class);
  //endregion /*+ Type definition */

  public BMultiAddOptions()
  {
  }

  /**
   * Options for copies of the given type, with nothing to create yet.
   *
   * @param typeSpec type spec of the copied component, e.g. "httpClient:HttpClient"
   */
  public BMultiAddOptions(String typeSpec)
  {
    setSourceType(BTypeSpec.make(typeSpec));
  }

  /**
   * Options for copies of the given component. The JSON starts with one entry, named after the
   * source (or its parent with includeParent) with the lowest numeric suffix still free where the
   * copies go, and no property changes.
   *
   * @param source the component to copy
   * @param includeParent whether the parent of the source is copied with it
   */
  public BMultiAddOptions(BComponent source, boolean includeParent)
  {
    // This is always the type of the source, even when includeParent copies its parent as well.
    setSourceType(source.getType().getTypeSpec());
    setIncludeParent(includeParent);

    // The copy takes the place of the source (or of its parent) beside it, so its name is made
    // unique among the children of that place.
    BComplex copied = includeParent ? source.getParent() : source;
    // A source without a parent leaves target null, and so does a parentless parent with
    // includeParent. The search loop is then skipped and the suffix is 1.
    BComplex target = copied == null ? null : copied.getParent();
    String name = copied == null ? null : copied.getName();
    // "Client1" continues as "Client2", not "Client11".
    String baseName = name == null ? "" : name.replaceFirst("[0-9]+$", "");
    if (baseName.isEmpty())
    {
      // This is also reached when the name is all digits: "123" becomes the type name, e.g.
      // "HttpClient1".
      baseName = source.getType().getTypeName();
    }

    // Suffixes start at 1. If Client1 and Client2 exist beside a source named Client1, the base
    // name is "Client", 1 and 2 are taken, and the entry is "Client3".
    int n = 1;
    while (target != null && target.getSlot(baseName + n) != null)
    {
      n++;
    }
    setToCreate("{\n  \"" + baseName + n + "\": {}\n}");
  }

  /**
   * Checks the JSON before any copy is made: it must be an object whose keys are valid slot names
   * and whose values are objects mapping property paths to string values.
   *
   * @throws CannotValidateException describing the first problem found
   */
  public void validateOutput()
  {
    final JSONObject json;
    try
    {
      // A parse failure surfaces as a runtime exception, and its message is passed on to the user.
      json = new JSONObject(getToCreate());
    }
    catch (RuntimeException e)
    {
      throw new CannotValidateException("Invalid JSON: " + e.getMessage());
    }

    // CannotValidateException is unchecked, which lets it be thrown from inside these lambdas. The
    // first bad entry ends the whole check.
    json.keys().forEachRemaining(name ->
    {
      // A valid slot name is non-empty and already in escaped form, so escaping its unescaped
      // text gives it back unchanged ("a$2db" is valid, "a-b" and "1a" are not).
      if (name.isEmpty() || !SlotPath.escape(SlotPath.unescape(name)).equals(name))
      {
        throw new CannotValidateException("Invalid name: \"" + name + '"');
      }

      final JSONObject properties;
      try
      {
        // This fails when the value is a string, number or array rather than an object.
        properties = json.getJSONObject(name);
      }
      catch (RuntimeException e)
      {
        throw new CannotValidateException("Value of \"" + name + "\" must be a JSON object of property paths to values");
      }

      // An empty object passes, and that copy keeps every property value of the source.
      properties.keys().forEachRemaining(path ->
      {
        try
        {
          // Values are encoded simples, so each must be a JSON string.
          properties.getString(path);
        }
        catch (RuntimeException e)
        {
          throw new CannotValidateException("Value of \"" + name + '.' + path + "\" must be a string");
        }
      });
    });
  }
}
