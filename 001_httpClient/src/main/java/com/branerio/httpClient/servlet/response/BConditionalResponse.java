package com.branerio.httpClient.servlet.response;

import com.branerio.httpClient.conditions.BConditions;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.ParentLegal;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * HTTP Client Conditional Response.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "conditions",
    type = "BConditions",
    defaultValue = "new BConditions()"
  ),
  @NiagaraProperty(
    name = "response",
    type = "BResponse",
    defaultValue = "new BResponse()"
  )
})
public class BConditionalResponse
  extends BComponent
{
  /*+ ------------------------------------------------------------
      BEGIN ${NAME} LINE - DO NOT EDIT CODE HERE
      ------------------------------------------------------------ */
  
  // /////////////////////////////////////////////////////////////////////////
  // enabled
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code enabled} property. */
  @SuppressWarnings("unused")
  public static final Property enabled = newProperty(0, true, null);
  
  /** Get the {@code enabled} property. */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /** Set the {@code enabled} property. */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // conditions
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code conditions} property. */
  @SuppressWarnings("unused")
  public static final Property conditions = newProperty(0, new BConditions(), null);

  /** Get the {@code conditions} property. */
  public BConditions getConditions() { return (BConditions) get(conditions); }
  
  /** Set the {@code conditions} property. */
  public void setConditions(BConditions v) { set(conditions, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // response
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code response} property. */
  @SuppressWarnings("unused")
  public static final Property response = newProperty(0, new BResponse(), null);

  /** Get the {@code response} property. */
  public BResponse getResponse() { return (BResponse) get(response); }
  
  /** Set the {@code response} property. */
  public void setResponse(BResponse v) { set(response, v, null); }
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BConditionalResponse.class);
  
  //endregion Type
  
  /*+ ------------------------------------------------------------
      END ${NAME} LINE
      ------------------------------------------------------------ */
  
  //////////////////////////////////////////////////////////////////////////
  // Parent Legality
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public boolean isParentLegal(BComponent parent) {
    return ParentLegal.is(this, parent, BResponseFolder.TYPE);
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Icon
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public BIcon getIcon() { return HttpClientUtils.HTTP_EXP_ICON; }
  
}
