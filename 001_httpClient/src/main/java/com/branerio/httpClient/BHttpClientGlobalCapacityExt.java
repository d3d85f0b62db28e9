package com.branerio.httpClient;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Hidden child of the standalone clients (the {@code proxy} slot of BHttpClient and
 * BWebsocketClient). No code reads it; it has no slots and no behaviour of its own.
 */
@NiagaraType
public class BHttpClientGlobalCapacityExt
  extends BComponent
{
  //region Type

  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Sys.loadType binds this class to its Niagara Type, and getType must return this same instance.
   */
  public static final Type TYPE = Sys.loadType(BHttpClientGlobalCapacityExt.class);

  //endregion Type
}
