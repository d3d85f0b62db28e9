package com.branerio.httpClient.servlet.response;

import com.branerio.httpClient.servlet.BReceivedRequest;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * HTTP Client Response Folder: a default response plus any number of conditional responses.
 */
@NiagaraType
@NiagaraProperty(
  name = "defaultResponse",
  type = "BResponse",
  defaultValue = "new BResponse()"
)
public class BResponseFolder
  extends BComponent
{
  /*+ ------------------------------------------------------------
      BEGIN ${NAME} LINE - DO NOT EDIT CODE HERE
      ------------------------------------------------------------ */
  
  // /////////////////////////////////////////////////////////////////////////
  // defaultResponse
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code defaultResponse} property. */
  @SuppressWarnings("unused")
  public static final Property defaultResponse = newProperty(0, new BResponse(), null);

  /** Get the {@code defaultResponse} property. */
  public BResponse getDefaultResponse() { return (BResponse) get(defaultResponse); }
  
  /** Set the {@code defaultResponse} property. */
  public void setDefaultResponse(BResponse v) { set(defaultResponse, v, null); }
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BResponseFolder.class);
  
  //endregion Type
  
  /*+ ------------------------------------------------------------
      END ${NAME} LINE
      ------------------------------------------------------------ */
  
  //////////////////////////////////////////////////////////////////////////
  // Matching
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Picks the response for a received request: the response of the first enabled conditional
   * response, in slot order, whose conditions accept the request; otherwise the default response.
   * Never null.
   */
  public BResponse matchResponse(BReceivedRequest request) {
    for (BConditionalResponse conditional : getChildren(BConditionalResponse.class)) {
      if (conditional.getEnabled() && conditional.getConditions().accept(request)) {
        return conditional.getResponse();
      }
    }
    return getDefaultResponse();
  }
  
}
