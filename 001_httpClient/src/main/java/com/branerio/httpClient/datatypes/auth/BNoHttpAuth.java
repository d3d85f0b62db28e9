package com.branerio.httpClient.datatypes.auth;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * No authorization: requests are sent without credentials. This is the default auth config, and it
 * is not an authorization header scheme, so it is allowed over insecure connections.
 */
@NiagaraType
public class BNoHttpAuth extends BAbstractHttpAuth
{

  //region type

  @Override
  public Type getType() { return TYPE; }
  /**
   * The class declares no slots of its own; choosing this type is itself the setting.
   */
  public static final Type TYPE = Sys.loadType(BNoHttpAuth.class);

  //endregion

}
