package com.branerio.httpClient.datatypes.options;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Request parameters, held as dynamic string slots. For a GET they go into the query string; a
 * parameter string source sends them as a form body.
 */
@NiagaraType
public class BHttpParameters
        extends BAbstractHttpOptions
{
  //region /*+ Type definition */
  /**
   * Get the type definition.
   *
   */
  @Override
  public Type getType() {
    // Inheritance matches on this type, so a supplier's parameters merge only into parameters and
    // never into headers.
    return TYPE;
  }

  /**
   * The type definition constant.
   *
   */
  public static final Type TYPE = Sys.loadType(BHttpParameters.class);
  //endregion /*+ Type definition */
}
