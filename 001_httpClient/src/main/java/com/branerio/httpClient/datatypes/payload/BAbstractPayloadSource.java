package com.branerio.httpClient.datatypes.payload;

import com.branerio.httpClient.util.ILoggable;

import java.io.IOException;
import java.io.InputStream;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Provides a source of data for the request body. It writes whatever is in
 * its current state as data.
 * BAbstractPayloadSource is ILoggable to help with debugging.
 */
@NiagaraType
public abstract class BAbstractPayloadSource
extends BComponent
implements ILoggable
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BAbstractPayloadSource.class );

  //region Public Method
  abstract public void prepareToSend();
  /**
   * The returned stream and length() must describe the same bytes, so callers can size the body
   * before writing it.
   */
  abstract public InputStream getStream() throws IOException;
  /**
   * Length in bytes of what getStream() yields; 0 means an empty body.
   */
  abstract public long length();
  //endregion

}
