package com.branerio.httpClient.servlet;

import com.branerio.httpClient.datatypes.IHttpMessage;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;

/**
 * Simple wrapper for incoming requests.
 */
@NiagaraType
@NiagaraProperty(
  name = "body",
  type = "String",
  defaultValue = "BString.DEFAULT"
)
public class BReceivedRequest extends BComponent implements IHttpMessage {
// region Property body
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "body"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code body} property.
   * @see com.branerio.httpClient.servlet.BReceivedRequest#getBody
   * @see com.branerio.httpClient.servlet.BReceivedRequest#setBody
   */
  public static final Property body = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the {@code body} property.
   * @see com.branerio.httpClient.servlet.BReceivedRequest#body
   */
  @Override
  public String getBody() { return getString(body); }
  
  /**
   * Set the {@code body} property.
   * @see com.branerio.httpClient.servlet.BReceivedRequest#body
   */
  public void setBody(String v) { setString(body, v, null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
// endregion Property body

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReceivedRequest.class);

  //endregion Type


  private final HttpServletRequest servletRequest;

  /**
   * No-argument form used when the type system creates the component; it has no servlet request,
   * so getParameter and getHeader throw a NullPointerException on such an instance.
   */
  public BReceivedRequest() {
    this.servletRequest = null;
  }

//region Constructors
  public BReceivedRequest(HttpServletRequest request,
                   String body) {
    // The live servlet request is kept, not copied, so parameters and headers are read from it on
    // each call and are valid only while the request is still in use.
    this.servletRequest = request;
    setBody(body);
  }
//endregion Constructors

  @Override
  public Optional<String> getParameter(String param) {
    // A parameter or header that is absent comes back as Optional.empty() rather than null.
    return Optional.ofNullable(servletRequest.getParameter(param));
  }

  @Override
  public Optional<String> getHeader(String header) {
    return Optional.ofNullable(servletRequest.getHeader(header));
  }
}
