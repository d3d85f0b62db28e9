package com.branerio.httpClient.datatypes.options;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An option whose value is calculated on every send rather than configured.
 */
@NiagaraType
public interface BICalculatedOption extends BInterface
{
  // @formatter:off
  Type TYPE = Sys.loadType(BICalculatedOption.class);
  // @formatter:on

  /**
   * Calculates the current value of the option.
   *
   * @return the value to send, or null to leave the option out
   */
  String calculate();
}
