package com.branerio.httpClient.driver.tuning;

import com.branerio.httpClient.datatypes.BHttpTuningPolicy;

import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tuning policy map of the HttpClient network: its default policy and every added policy are
 * HTTP tuning policies, so callers may cast {@code getDefaultPolicy()} to {@link BHttpTuningPolicy}.
 */
@NiagaraType
@NiagaraProperty(
  name = "defaultPolicy",
  type = "BHttpTuningPolicy",
  defaultValue = "new BHttpTuningPolicy()",
  override = true
)
public class BHttpClientTuningPolicyMap
  extends BTuningPolicyMap
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "defaultPolicy"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defaultPolicy} property.
   * @see BTuningPolicyMap#defaultPolicy
   */
  public static final Property defaultPolicy = newProperty(0, new BHttpTuningPolicy(), null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * The override changes the default value of the inherited defaultPolicy slot to an HTTP tuning
   * policy. It is this, not isChildLegal, that makes the default policy castable to
   * BHttpTuningPolicy.
   */
  public static final Type TYPE = Sys.loadType(BHttpClientTuningPolicyMap.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Only HTTP tuning policies may be added to the map.
   */
  @Override
  public boolean isChildLegal(BComponent child)
  {
    // This rejects every child that is not a BHttpTuningPolicy, including plain tuning policies
    // and folders, which keeps the casts of added policies valid.
    return child instanceof BHttpTuningPolicy;
  }
}
