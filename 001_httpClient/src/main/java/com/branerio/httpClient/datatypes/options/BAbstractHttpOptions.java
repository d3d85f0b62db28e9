package com.branerio.httpClient.datatypes.options;

import com.tridium.driver.util.DrUtil;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.datatypes.enums.BOptionMergePolicy;
import com.branerio.httpClient.driver.BHttpClientDeviceFolder;
import com.branerio.httpClient.driver.point.BHttpClientPointFolder;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.ParentLegal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Base class for HTTP Options and Headers
 *
 */
@NiagaraType
@NiagaraProperty(
        name = "inherit",
        type = "BOptionMergePolicy",
        defaultValue = "BOptionMergePolicy.DEFAULT"
)
@NiagaraAction(
        name = "add",
        parameterType = "BAddOptionDetail",
        defaultValue = "new BAddOptionDetail()"
)
public abstract class BAbstractHttpOptions
        extends BComponent
{
  //region /*+ inherit property */
  /**
   * Slot for the {@code inherit} property.
   *
   */
  public static final Property inherit = newProperty(0, BOptionMergePolicy.DEFAULT, null);

  /**
   * Get the {@code inherit} property.
   *
   */
  public BOptionMergePolicy getInherit() {
    return (BOptionMergePolicy) get(inherit);
  }

  /**
   * Set the {@code inherit} property.
   *
   */
  public void setInherit(BOptionMergePolicy v) {
    set(inherit, v, null);
  }
  //endregion /*+ inherit property */

  //region /*+ add action */
  /**
   * Slot for the {@code add} action.
   *
   */
  public static final Action add = newAction(0, new BAddOptionDetail(), null);

  /**
   * Invoke the {@code add} action.
   *
   */
  public void add(BAddOptionDetail parameter) {
    invoke(add, parameter, null);
  }
  //endregion /*+ add action */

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
  public static final Type TYPE = Sys.loadType(BAbstractHttpOptions.class);
  //endregion /*+ Type definition */

  /**
   * this method is used to indicate if a sub class wants to capitalize only the first char
   *
   * @return true if the first char of option names should be capitalized
   */
  boolean shouldCapitalizeFirstChar()
  {
    return false;
  }

  /**
   * On startup, populate {@link #propertyMap} with the properties owned by this component.
   */
  public void started() throws Exception
  {
    // Only dynamic properties are loaded here; subclasses add any frozen properties they want sent
    // themselves.
    if (isRunning())
    { // Only going to look at dynamic properties
      Arrays.stream(getDynamicPropertiesArray()).forEach(property -> addPropertyToMap(property));
    }
  }

  /**
   * Adding a property to the map at runtime.
   */
  public void added(Property property, Context context)
  {
    if (isRunning())
    {
      addPropertyToMap(property);
    }
  }

  /**
   * If the value of one of the properties owned by this component changes at runtime, update {@link #propertyMap}.
   */
  @Override
  public void changed(Property property, Context context)
  {
    if (isRunning())
    {
      addPropertyToMap(property);
    }
  }

  /**
   * Property was removed from this component's slot sheet - remove associated entry from {@link #propertyMap}.
   */
  public void removed(Property property, BValue oldValue, Context context)
  {
    if (isRunning())
    {
      // The key is formatted the same way as on insert, otherwise the entry would not be found.
      propertyMap.remove(format(property.getName()));
    }
  }

  /**
   * Calculates this component's options and merges in inherited ones where configured.
   *
   * @return merged options
   */
  public BAbstractHttpOptions prepareForSend()
  {
    // Order matters: calculated options are resolved before merging, so inherited values only fill
    // names this component left unset or resolved to null.
    final BAbstractHttpOptions merged = prepare().merge();

    if (Log.MAIN_LOGGER.isLoggable(Level.FINE))
    {
      merged.asMap()
            .forEach((k, v) -> Log.logFine(Log.MAIN_LOGGER, () -> String.format("outgoing user defined option: [%s]:[%s]", k, v), this));
    }
    return merged;
  }

  /**
   * Prepares options for merge by hard-calculating all calculated options.
   *
   * @return this
   */
  private BAbstractHttpOptions prepare()
  {
    Arrays.stream(getPropertiesArray())
          .forEach(property -> {
            final BValue option = get(property);

            // Calculated options are recomputed on every send; a null result drops the name from
            // the map instead of sending a stale value.
            if (option.getType().is(BICalculatedOption.TYPE))
            { // Calculate this option ...
              final String val = option.as(BICalculatedOption.class).calculate();

              if (val != null)
              { // ... and add value to the map
                addPropertyToMap(property.getName(), val);
              }
              else
              { // ... or remove it from the map
                removePropertyFromMap(property);
              }
            }
          });

    return this;
  }

  /**
   * Perform merge logic if this BHttpOptions is configured to do so.
   *
   * @return this
   */
  private BAbstractHttpOptions merge()
  {
    // Inherited values are gathered anew on every send, apart from this component's own ones, so a
    // parent's later change reaches the next send.
    final Map<String, String> inherited = new HashMap<>();
    if (getInherit().equals(BOptionMergePolicy.inherit))
    {
      // Only the nearest ancestor supplying options is consulted; if none is a component, nothing
      // is inherited.
      final BIHttpOptionsSupplier papa = (BIHttpOptionsSupplier) DrUtil.getParent(this, BIHttpOptionsSupplier.TYPE);
      if (papa != null && papa.asObject().isComponent())
      {
        final BAbstractHttpOptions[] papaOptions = papa.asObject().asComponent().getChildren(BAbstractHttpOptions.class);

        Arrays.stream(papaOptions)
              .forEach(options -> {
                // Only sibling option sets of exactly the same type are merged, so headers never
                // pick up entries from another option subclass.
                if (options.getType().equals(this.getType()))
                {
                  options.prepare();
                  // putIfAbsent keeps the first option set's value; asMap lets local values win
                  // over inherited ones of the same formatted name.
                  options.asMap().forEach(inherited::putIfAbsent);
                }
              });
      }
    }
    inheritedMap = inherited;

    return this;
  }

  /**
   * Returns {@link #propertyMap}, over the options inherited at the last send, as an immutable map.
   */
  public Map<String, String> asMap()
  {
    final Map<String, String> all = new HashMap<>(inheritedMap);
    all.putAll(propertyMap);
    return Collections.unmodifiableMap(all);
  }

  private void addPropertyToMap(Property property)
  {
    // The inherit policy and the ignored names are settings, not options, and must never reach the
    // outgoing map.
    if (property != inherit && property != null && !ignoreProperty(property))
    {
      final BValue value = get(property);

      // Complex values such as nested components are skipped; only simple values are sent, as
      // their string form.
      if (ignoreType(value))
        return;

      if (value != null)
      {
        addPropertyToMap(format(property.getName()), value.toString(Context.NULL));
      }
      else
      {
        Log.logFine(Log.MAIN_LOGGER, "Ignoring null value for property " + property.getName(), this);
      }
    }
  }

  private static boolean ignoreProperty(Property property)
  {
    return ignoredProperties.contains(property.getName());
  }

  private static boolean ignoreType(BValue value)
  {
    return value.getType().is(BComplex.TYPE);
  }

  private void removePropertyFromMap(Property property)
  {
    propertyMap.remove(format(property.getName()));
  }

  boolean contains(String name)
  {
    return propertyMap.containsKey(format(name));
  }

  public void addPropertyToMap(String name, String value)
  {
    if (value != null)
    {
      propertyMap.put(format(name), value);
    }
    else
    {
      Log.logFine(Log.MAIN_LOGGER, () -> "Ignoring null value for field " + name, this);
    }
  }

  /**
   * Slot names are stored escaped, so "user$2dAgent" becomes "user-Agent", and a subclass may then
   * capitalize the first character.
   */
  String format(String name)
  {
    final String unescaped = SlotPath.unescape(name);
    return shouldCapitalizeFirstChar() ? HttpClientUtils.capitalizeFirstChar(unescaped) : unescaped;
  }

  /**
   * Adds a new dynamic slot for the described option.
   *
   * @param detail configuration for the new header
   */
  public void doAdd(BAddOptionDetail detail)
  {
    Log.logFine(Log.MAIN_LOGGER, () -> "Adding " + detail.getSlotName() + ' ' + detail.getSlotType(), this);
    // The name is escaped so characters not allowed in slot names, such as '-', survive as a slot
    // and are unescaped again by format.
    add(SlotPath.escape(detail.getSlotName()), detail.getSlotDefaultValue());
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return ParentLegal.is(this, parent, BIHttpCommClient.TYPE, BHttpClientPointFolder.TYPE, BHttpClientDeviceFolder.TYPE);
  }

  @Override
  public BIcon getIcon()
  {
    return BIcon.std("newFolder.png");
  }

  // stores property names and values for this component
  private final ConcurrentHashMap<String, String> propertyMap = new ConcurrentHashMap<>();
  // options inherited from the nearest supplier at the last send
  private volatile Map<String, String> inheritedMap = Collections.emptyMap();

  /**
   * Property names excluded from the option map.
   */
  private static final List<String> ignoredProperties = Arrays.asList("displayNames",
                                                                      "wsAnnotation");
}
