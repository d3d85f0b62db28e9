package com.branerio.httpClient.datatypes.payload;

import com.tridium.ndriver.util.SfUtil;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.datatypes.options.autoheaders.BContentTypeHeader;
import com.branerio.httpClient.util.ParentLegal;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Request Body exposes the source and format of content to be
 * written to the web server
 */
@NiagaraType
@NiagaraProperties( {
  // sourceType selects the payload class; checkConfig() replaces source whenever its type differs
  // from this spec.
  @NiagaraProperty(
    name = "sourceType",
    type = "BTypeSpec",
    defaultValue = "BTypeSpec.make(\"httpClient:SlotSource\")",
    facets = {
        @Facet( name  = "BFacets.TARGET_TYPE", value = "BString.make(\"httpClient:AbstractPayloadSource\")" ),
        @Facet( "SfUtil.incl(SfUtil.MGR_EDIT_UNSEEN)")
    }
  ),
  @NiagaraProperty(
    name = "source",
    type = "BAbstractPayloadSource",
    defaultValue = "new BSlotSource()"
  ),
  @NiagaraProperty(
    name = "sendOnSourceCov",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "writeBufferSize",
    type = "int",
    defaultValue = "8192",
    facets = {
        @Facet( name  = "BFacets.MIN", value = "1" )
    }
  ),
  @NiagaraProperty(
    name = "ContentTypeHeader",
    type = "httpClient:ContentTypeHeader",
    defaultValue = "new BContentTypeHeader()"
  )
} )
public class BRequestBody
extends BComponent
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BRequestBody.class );

  //region Lifecycle
  @Override
  public void started()
  {
    if( isRunning() )
    {
      // Brings source in line with sourceType on start, for a station saved with mismatched
      // values.
      checkConfig();
    }
  }

  @Override
  public void changed( Property property, Context context )
  {
    if( !isRunning() )
    {
      return;
    }

    // Both properties are watched: setting source to another type is undone back to sourceType,
    // and changing sourceType swaps source.
    if( property.equals( sourceType ) || property.equals( source ) )
    {
      checkConfig();
    }
  }
  //endregion

  //region Public Methods
  public void checkConfig()
  {
    // Compares exact types, so a subclass of the chosen type is still replaced by a fresh
    // instance.
    if( !getSourceType().getResolvedType().equals( getSource().getType() ) )
    {
      // The new instance starts with default slots, so data held by the old source is lost.
      this.setSource( (BAbstractPayloadSource)getSourceType().getInstance() );
    }
  }

  @Override
  public boolean isParentLegal( BComponent parent )
  {
    // Only a BIHttpCommClient may hold a request body.
    return ParentLegal.is( this, parent, BIHttpCommClient.TYPE );
  }
  //endregion

  //region Friendly Getter/Setter
  public String getLatestContentType()
  {
    // The header's current value, which a source such as BParameterStringSource may have
    // overridden at start.
    return getContentTypeHeader().getValue();
  }

  @Override
  public BIcon getIcon() { return BIcon.std( "upload.png" ); }
  //endregion

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE -------------- +*/

  //region Property "sourceType"

  /**
   * Slot for the {@code sourceType} property.
   * @see #getSourceType
   * @see #setSourceType
   */
  public static final Property sourceType = newProperty(0, BTypeSpec.make("httpClient:SlotSource"), BFacets.make(BFacets.make(BFacets.TARGET_TYPE, BString.make("httpClient:AbstractPayloadSource")), SfUtil.incl(SfUtil.MGR_EDIT_UNSEEN)));

  /**
   * Get the {@code sourceType} property.
   * @see #sourceType
   */
  public BTypeSpec getSourceType() { return (BTypeSpec)get(sourceType); }

  /**
   * Set the {@code sourceType} property.
   * @see #sourceType
   */
  public void setSourceType(BTypeSpec v) { set(sourceType, v, null); }

  //endregion

  //region Property "source"

  /**
   * Slot for the {@code source} property.
   * @see #getSource
   * @see #setSource
   */
  public static final Property source = newProperty(0, new BSlotSource(), null);

  /**
   * Get the {@code source} property.
   * @see #source
   */
  public BAbstractPayloadSource getSource() { return (BAbstractPayloadSource)get(source); }

  /**
   * Set the {@code source} property.
   * @see #source
   */
  public void setSource(BAbstractPayloadSource v) { set(source, v, null); }

  //endregion

  //region Property "sendOnSourceCov"

  /**
   * Slot for the {@code sendOnSourceCov} property.
   * @see #getSendOnSourceCov
   * @see #setSendOnSourceCov
   */
  public static final Property sendOnSourceCov = newProperty(0, true, null);

  /**
   * Get the {@code sendOnSourceCov} property.
   * @see #sendOnSourceCov
   */
  public boolean getSendOnSourceCov() { return getBoolean(sendOnSourceCov); }

  /**
   * Set the {@code sendOnSourceCov} property.
   * @see #sendOnSourceCov
   */
  public void setSendOnSourceCov(boolean v) { setBoolean(sendOnSourceCov, v, null); }

  //endregion

  //region Property "writeBufferSize"

  /**
   * Slot for the {@code writeBufferSize} property.
   * @see #getWriteBufferSize
   * @see #setWriteBufferSize
   */
  public static final Property writeBufferSize = newProperty(0, 8192, BFacets.make(BFacets.MIN, 1));

  /**
   * Get the {@code writeBufferSize} property.
   * @see #writeBufferSize
   */
  public int getWriteBufferSize() { return getInt(writeBufferSize); }

  /**
   * Set the {@code writeBufferSize} property.
   * @see #writeBufferSize
   */
  public void setWriteBufferSize(int v) { setInt(writeBufferSize, v, null); }

  //endregion

  //region Property "ContentTypeHeader"

  /**
   * Slot for the {@code ContentTypeHeader} property.
   * @see #getContentTypeHeader
   * @see #setContentTypeHeader
   */
  public static final Property ContentTypeHeader = newProperty(0, new BContentTypeHeader(), null);

  /**
   * Get the {@code ContentTypeHeader} property.
   * @see #ContentTypeHeader
   */
  public BContentTypeHeader getContentTypeHeader() { return (BContentTypeHeader)get(ContentTypeHeader); }

  /**
   * Set the {@code ContentTypeHeader} property.
   * @see #ContentTypeHeader
   */
  public void setContentTypeHeader(BContentTypeHeader v) { set(ContentTypeHeader, v, null); }

  //endregion

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
