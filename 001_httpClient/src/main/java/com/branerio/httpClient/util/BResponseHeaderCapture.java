package com.branerio.httpClient.util;

import com.branerio.httpClient.BHttpClient;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.datatypes.options.BAddOptionDetail;
import com.branerio.httpClient.driver.point.BHttpClientProxyExt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This component is a consumer of the HTTP response model.
 * It can be added as a child of {@link BHttpClient} or {@link BHttpClientProxyExt}.
 * <p>
 * Headers of each consumed response are captured into dynamic string slots. Only headers
 * with a matching slot are captured, unless captureAll is set, in which case a slot is
 * added for every header received.
 */
@NiagaraType
@NiagaraProperty(
  name = "captureAll",
  type = "boolean",
  defaultValue = "false"
)
@NiagaraProperty(
  name = "concatDuplicates",
  type = "boolean",
  defaultValue = "true"
)
@NiagaraActions(
  {
    @NiagaraAction(
      name = "add",
      parameterType = "BAddOptionDetail",
      defaultValue = "new BAddOptionDetail()"
    ),
    @NiagaraAction(
      name = "clearAll"
    ),
    @NiagaraAction(
      name = "reset"
    )
  }
)
public class BResponseHeaderCapture
  extends BComponent
  implements BIHttpConsumer
{

  public boolean getCaptureAll() { return getBoolean(captureAll); }
  public void setCaptureAll(boolean v) { setBoolean(captureAll, v, null); }

  /**
   * If true then any header received in a response will be captured in a slot.
   */
  //@formatter:off
  /*+ 
    <p>
    If true then any header received in a response will be captured in a slot.
  +*/
  //@formatter:on
  public static final Property captureAll = newProperty(0, false, null);

  public boolean getConcatDuplicates() { return getBoolean(concatDuplicates); }
  public void setConcatDuplicates(boolean v) { setBoolean(concatDuplicates, v, null); }
  
  /**
   * If true, then if the header appears more than once in a response, they will be comma separated.
   */
  //@formatter:off
  /*+ 
    <p>
    If true, then if the header appears more than once in a response, they will be comma separated.
  +*/
  //@formatter:on
  public static final Property concatDuplicates = newProperty(0, true, null);

  /**
   * Add a capture response slot option.
   */
  //@formatter:off
  /*+ 
    <p>
    Add a capture response slot option.
  +*/
  //@formatter:on
  public static final Action add = newAction(0, new BAddOptionDetail(), null);

  /**
   * Adds a capture slot.
   *
   * @param detail Detail of the slot that gets added
   */
  public void doAdd(BAddOptionDetail detail)
  {
    Log.logFine(Log.MAIN_LOGGER, () -> "Adding " + detail.getSlotName() + ' ' + detail.getSlotType(), this);
    // The slot name is escaped the same way header names are in processHeader, so a slot added
    // here matches the escaped header name.
    add(SlotPath.escape(detail.getSlotName()), detail.getSlotDefaultValue());
  }

  public void add(BAddOptionDetail parameter) { invoke(add, parameter, null); }

  /**
   * Clear all captured values.
   */
  //@formatter:off
  /*+ 
    <p>
    Clear all captured values.
  +*/
  //@formatter:on
  public static final Action clearAll = newAction(0, null);

  /**
   * Clear all captured values.
   */
  public void doClearAll()
  {
    // Resets every dynamic property to its default, not only those that were filled from headers.
    Arrays.stream(getDynamicPropertiesArray()).forEach(property -> set(property, property.getDefaultValue()));
  }
  public void clearAll() { invoke(clearAll, null, null); }
  
  /**
   * Remove all capture options.
   */
  //@formatter:off
  /*+ 
    <p>
    Remove all capture options.
  +*/
  //@formatter:on
  public static final Action reset = newAction(0, null);

  /**
   * Remove all capture options.
   */
  public void doReset()
  {
    removeAll();
  }
  public void reset() { invoke(reset, null, null); }
  

  

  /////////////////////////////////////////////////////////////////
  // Consumable
  /////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BResponseHeaderCapture.class);

  /**
   * Accepts parents if they are instances of {@link BHttpClient} or {@link BHttpClientProxyExt}
   */
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return (parent instanceof BHttpClient)
      || (parent instanceof BHttpClientProxyExt);
  }

  public void consume(HttpConsumable consumable)
  {
    if (consumable instanceof HttpCommResponse)
    {
      HttpCommResponse response = (HttpCommResponse) consumable;
      // Locks the shared map so concurrent responses cannot interleave their clear, collect and
      // apply steps.
      synchronized (captureValues)
      {
        // The map is cleared for each response, so nothing carries over from the previous one.
        // Slots whose header is absent from this response keep their earlier value.
        captureValues.clear();
        response.getHeaders().forEach((headerName, headerValues) ->
        {
          if (acceptHeader(headerName))
          {
            processHeader(headerName, headerValues);
          }
        });
        // Slots are written only after every header has been collected, so case-variant duplicates
        // are merged before anything is set.
        captureValues.forEach(this::captureHeader);
        Log.logFine(Log.MAIN_LOGGER, "Captured: " + captureValues, this);
      }
    }
  }

  /** If true then the header will be processed, if false then the header will be ignored */
  protected boolean acceptHeader(String name)
  {
    // Null header names are skipped. Subclasses may override this to narrow which headers are
    // captured.
    return name != null;
  }

  /**
   * Stores the value that will be assigned to the dynamic property matching the header name.
   * With concatDuplicates all values are joined, otherwise the last value is used.
   * <p>
   * The value is null if the http consumable provides no values.
   */
  protected void processHeader(String headerName, List<String> headerValues)
  {
    // An escaped name that comes out empty cannot name a slot, so that header is dropped.
    String slotName = SlotPath.escape(headerName);
    if (slotName.isEmpty())
      return;

    // Existing slots are checked first, then names already collected from this response. Because
    // matching ignores case by default, "Set-Cookie" and "set-cookie" fold into one entry.
    String propertyName = findMatchingProperty(slotName, isCaseSensitive());
    propertyName = propertyName != null ? propertyName : slotName;
    // Seeding with an empty string gives getSlotValue a non-null prior value, so the first value
    // gets no leading separator.
    captureValues.putIfAbsent(propertyName, "");

    String valueToSet = getSlotValue(propertyName, headerValues);

    captureValues.put(propertyName, valueToSet);
  }

  /** Indicates whether property name matching is case sensitive. */
  protected boolean isCaseSensitive()
  {
    return false;
  }

  /**
   * Determine the value that should be set for this slot.  If concatDuplicates is true, then
   * they will be comma separated.
   */
  private String getSlotValue(String propertyName, List<String> headerValues)
  {
    // An empty value list stores null and replaces anything already collected under this name.
    if (headerValues.isEmpty())
    {
      // no values to capture
      return null;
    }

    if (getConcatDuplicates())
    {
      String valueToSet = String.join(", ", headerValues);
      String existingValue = captureValues.get(propertyName);
      if (!existingValue.isEmpty())
      {
        // Joins values across case-variant headers. For example, "X-A: [1, 2]" followed by "x-a:
        // [3]" gives "1, 2, 3".
        valueToSet = String.join(", ", existingValue, valueToSet);
      }
      return valueToSet;
    }
    else
    {
      // Without concatenation the last value wins, and a later case-variant header overwrites an
      // earlier one.
      return headerValues.get(headerValues.size() - 1);
    }
  }

  private void captureHeader(String propertyName, String value)
  {
    Property property = this.getProperty(propertyName);

    // A new slot is created only when captureAll is set. Otherwise headers without a matching slot
    // are discarded.
    if (property == null && getCaptureAll())
    {
      add(propertyName, BString.make(value));
    }
    else if (property != null)
    {
      set(property, BString.make(value));
    }
  }

  private String findMatchingProperty(String name, boolean caseSensitive)
  {
    for (Property property : getDynamicPropertiesArray())
    {
      if (namesMatch(property.getName(), name, caseSensitive))
      {
        return property.getName();
      }
    }

    for (String captureName : captureValues.keySet())
    {
      if (namesMatch(captureName, name, caseSensitive))
      {
        return captureName;
      }
    }


    return null;
  }

  private static boolean namesMatch(String name, String other, boolean caseSensitive)
  {
    return name.equals(other) || (!caseSensitive && name.equalsIgnoreCase(other));
  }


  @Override
  public BIcon getIcon() { return ICON; }

  /** Holds the captured values before they are set. */
  protected final Map<String, String> captureValues = new HashMap<>();

  private static final BIcon ICON = BIcon.std("control/control.png");
}
