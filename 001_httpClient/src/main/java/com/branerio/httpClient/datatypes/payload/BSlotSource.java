package com.branerio.httpClient.datatypes.payload;

import com.tridium.driver.util.DrUtil;
import com.branerio.httpClient.comm.client.BIHttpCommClientWrite;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.datatypes.enums.BHttpPayloadResetPolicy;
import com.branerio.httpClient.util.BIHttpConsumer;
import com.branerio.httpClient.util.HttpConsumable;
import com.branerio.httpClient.ws.WsMessageEvent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Provides a source of data. The payload is held in the single String
 * data slot.
 */
@NiagaraType
@NiagaraProperties( {
  @NiagaraProperty(
    name = "data",
    type = "BString",
    defaultValue = "BString.DEFAULT",
    facets = @Facet( "BFacets.make( BFacets.MULTI_LINE, BBoolean.TRUE )" )
  ),
  @NiagaraProperty(
    name = "clearPayloadAfter",
    type = "BHttpPayloadResetPolicy",
    defaultValue = "BHttpPayloadResetPolicy.DEFAULT"
  )
} )
public class BSlotSource
extends BAbstractPayloadSource
implements BIHttpConsumer
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BSlotSource.class );

  // Convenience for building a source in code; the clear policy keeps its default.
  public static BSlotSource make( String data )
  {
    BSlotSource payloadConfig = new BSlotSource();
    payloadConfig.setData( data );
    return payloadConfig;
  }

  @Override
  public void consume( HttpConsumable consumable )
  {
    if( consumable instanceof HttpCommResponse )
    {
      // Responses and WebSocket events both carry a success flag, which feeds the clear policy;
      // other consumables leave data unchanged.
      clearData( ( (HttpCommResponse)consumable ).isSuccessResponse() );
    }
    else if( consumable instanceof WsMessageEvent )
    {
      clearData( ( (WsMessageEvent)consumable ).isSuccess() );
    }
  }

  private void clearData( boolean sendSuccess )
  {
    // Clears on a failed send only under the failure policy, on a successful one only under
    // success, and on either under both.
    boolean failure   = getClearPayloadAfter() == BHttpPayloadResetPolicy.failure && !sendSuccess;
    boolean onSuccess = getClearPayloadAfter() == BHttpPayloadResetPolicy.success && sendSuccess;
    if( failure || onSuccess || getClearPayloadAfter() == BHttpPayloadResetPolicy.both )
    {
      // Clearing to empty does not trigger a new send, because changed() skips empty data.
      setData( "" );
    }
  }

  //region Lifecycle
  @Override
  public void changed( Property prop, Context cx )
  {
    if( isRunning() )
    {
      // Assumes the parent is a BRequestBody; any other parent makes this cast fail.
      BRequestBody requestBody = getParent().as( BRequestBody.class );

      // A send is requested only for a non-empty new value, and only when the request body has
      // send on change enabled.
      boolean sendNewPayload = prop.equals( data ) && !getData().isEmpty() && requestBody.getSendOnSourceCov();
      if( sendNewPayload )
      {
        // ask the parent writer, if there is one, to write the new payload
        BComplex parentWriter = DrUtil.getParent( this, BIHttpCommClientWrite.TYPE );
        // Without a writer ancestor the new value is stored but not sent.
        if( parentWriter instanceof BIHttpCommClientWrite )
        {
          ( (BIHttpCommClientWrite)parentWriter ).writeRequested();
        }
      }
    }
  }
  //endregion

  //region Public Methods
  @Override
  public void prepareToSend() {}

  @Override
  public InputStream getStream()
  {
    // Encoded as UTF-8; length() uses the same encoding so the two agree, e.g. "é" is 2 bytes
    // though 1 char.
    return new ByteArrayInputStream( getData().getBytes( StandardCharsets.UTF_8 ) );
  }

  @Override
  public long length()
  {
    // Re-encodes on every call, and data may change between this and getStream().
    return getData().getBytes( StandardCharsets.UTF_8 ).length;
  }
  //endregion

  //region String Encoder
  @Override
  public String identifierForLogs() { return String.format( "%1.20s", getData() ); }
  //endregion

  @Override
  public BIcon getIcon() { return BIcon.std( "upload.png" ); }

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE -------------- +*/

  //region Property "data"

  /**
   * Slot for the {@code data} property.
   * @see #getData
   * @see #setData
   */
  public static final Property data = newProperty(0, BString.DEFAULT, BFacets.make(BFacets.MULTI_LINE, BBoolean.TRUE));

  /**
   * Get the {@code data} property.
   * @see #data
   */
  public String getData() { return getString(data); }

  /**
   * Set the {@code data} property.
   * @see #data
   */
  public void setData(String v) { setString(data, v, null); }

  //endregion

  //region Property "clearPayloadAfter"

  /**
   * Slot for the {@code clearPayloadAfter} property.
   * @see #getClearPayloadAfter
   * @see #setClearPayloadAfter
   */
  public static final Property clearPayloadAfter = newProperty(0, BHttpPayloadResetPolicy.DEFAULT, null);

  /**
   * Get the {@code clearPayloadAfter} property.
   * @see #clearPayloadAfter
   */
  public BHttpPayloadResetPolicy getClearPayloadAfter() { return (BHttpPayloadResetPolicy)get(clearPayloadAfter); }

  /**
   * Set the {@code clearPayloadAfter} property.
   * @see #clearPayloadAfter
   */
  public void setClearPayloadAfter(BHttpPayloadResetPolicy v) { set(clearPayloadAfter, v, null); }

  //endregion

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
