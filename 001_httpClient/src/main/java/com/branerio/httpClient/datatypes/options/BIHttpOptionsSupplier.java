package com.branerio.httpClient.datatypes.options;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An ancestor of HTTP clients that supplies options (BAbstractHttpOptions children that descendants
 * with the inherit merge policy take over) and the default service path of new addresses.
 */
@NiagaraType
public interface BIHttpOptionsSupplier extends BInterface
{
  // @formatter:off
  Type TYPE = Sys.loadType(BIHttpOptionsSupplier.class);
  // @formatter:on

  /**
   * @return the path an unconfigured address below this supplier starts with.
   */
  String getDefaultPath();
}
