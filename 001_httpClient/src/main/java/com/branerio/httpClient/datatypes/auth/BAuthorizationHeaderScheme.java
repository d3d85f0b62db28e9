/*
 * Base for schemes that authenticate through one header; subclasses supply its value.
 */
package com.branerio.httpClient.datatypes.auth;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BAuthorizationHeaderScheme extends BAbstractHttpAuth
{

  //region type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthorizationHeaderScheme.class);

  //endregion

  //region methods

  public abstract String getAuthHeaderValue();

  /**
   * Header name under which that value is sent.
   */
  public static final String AUTH_HEADER_NAME = "Authorization";

  //endregion methods

}
