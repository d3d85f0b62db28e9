package com.branerio.httpClient.servlet.response;

import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.ParentLegal;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * HTTP Client Response.
 */

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "data",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    facets = {@Facet("BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE)")}
  ),
  @NiagaraProperty(
    name = "responseCode",
    type = "int",
    defaultValue = "200",
    facets = {@Facet("BFacets.make(BFacets.MIN, 100)"), @Facet("BFacets.make(BFacets.MAX, 599)")}
  )
})
public class BResponse
  extends BComponent
{
  /*+ ------------------------------------------------------------
      BEGIN ${NAME} LINE - DO NOT EDIT CODE HERE
      ------------------------------------------------------------ */
  
  // /////////////////////////////////////////////////////////////////////////
  // data
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code data} property. */
  @SuppressWarnings("unused")
  public static final Property data = newProperty(0, BString.DEFAULT, BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));
  
  /** Get the {@code data} property. */
  public String getData() { return getString(data); }
  
  /** Set the {@code data} property. */
  public void setData(String v) { setString(data, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // responseCode
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code responseCode} property. */
  @SuppressWarnings("unused")
  public static final Property responseCode = newProperty(0, 200, BFacets.make(BFacets.make(BFacets.MIN, 100), BFacets.make(BFacets.MAX, 599)));

  /** Get the {@code responseCode} property. */
  public int getResponseCode() { return getInt(responseCode); }
  
  /** Set the {@code responseCode} property. */
  public void setResponseCode(int v) { setInt(responseCode, v, null); }
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BResponse.class);
  
  //endregion Type
  
  /*+ ------------------------------------------------------------
      END ${NAME} LINE
      ------------------------------------------------------------ */
  
  //////////////////////////////////////////////////////////////////////////
  // Parent Legality
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public boolean isParentLegal(BComponent parent) {
    return ParentLegal.is(this, parent, BResponseFolder.TYPE, BConditionalResponse.TYPE);
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Icon
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public BIcon getIcon() { return HttpClientUtils.HTTP_EXP_ICON; }
  
}
