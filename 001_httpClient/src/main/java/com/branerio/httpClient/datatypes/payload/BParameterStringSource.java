package com.branerio.httpClient.datatypes.payload;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.util.HttpClientUtils;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Slot source that populates the request body with the parameters
 * from the parent IHttpCommClient. The data is only prepared when sending.
 */
@NiagaraType
@NiagaraProperty(
  name = "data",
  type = "BString",
  defaultValue = "BString.DEFAULT",
  override = true,
  facets = @Facet( "BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE)" ),
  flags  = Flags.READONLY
)
public class BParameterStringSource
extends BSlotSource
{

  /**
   * Read-only here because prepareToSend() rebuilds the value from the client's parameters before
   * every send, overwriting any edit.
   */
  public static final Property data = newProperty( Flags.READONLY, BString.DEFAULT, BFacets.make( BFacets.MULTI_LINE, BBoolean.TRUE ) );

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BParameterStringSource.class );

  //region Lifecycle
  @Override
  public void started()
  {
    // Only a running component sets the content type, so a copy being built or loaded does not
    // touch its parent's header.
    if( isRunning() )
    {
      // Assumes the parent is a BRequestBody; any other parent makes this cast fail.
      BRequestBody requestBody = getParent().as( BRequestBody.class );
      // The body is a form-encoded parameter string, so the header is forced to match it whenever
      // this source starts.
      requestBody.getContentTypeHeader().setUserContentType( "application/x-www-form-urlencoded; charset=UTF-8" );
    }
  }

  // prepareToSend() sets data during a send, so that change must not request another send.
  @Override
  public void changed( Property prop, Context cx )
  {
  }
  //endregion

  //region Public Methods
  @Override
  public void prepareToSend()
  {
    // With no enclosing client the data slot keeps its previous value and is sent unchanged.
    BIHttpCommClient client = HttpClientUtils.getParent( this, BIHttpCommClient.class );
    if( client != null )
    {
      setData( BHttpAddress.buildParameterString( client.getParameters() ) );
    }
  }
  //endregion

}
