package com.branerio.httpClient.datatypes.auth;

import com.tridium.ndriver.util.SfUtil;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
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
 * Holds the selected auth type and a config whose type is kept matching it.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "authType", type = "BTypeSpec", defaultValue = "BTypeSpec.make(\"httpClient:NoHttpAuth\")", facets = {@Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"httpClient:AbstractHttpAuth\")"), @Facet("SfUtil.incl(SfUtil.MGR_EDIT_UNSEEN)")}),
  @NiagaraProperty(name = "config", type = "BAbstractHttpAuth", defaultValue = "new BNoHttpAuth()")
})
public class BHttpAuthenticator extends BComponent
{
  
  //region properties
  
  /**
   * Slot for the {@code authType} property.
   * @see #setAuthType
   * @see #getAuthType
   */
  public static final Property authType = newProperty(0, BTypeSpec.make("httpClient:NoHttpAuth"), BFacets.make(BFacets.make(BFacets.TARGET_TYPE, BString.make("httpClient:AbstractHttpAuth")), SfUtil.incl(SfUtil.MGR_EDIT_UNSEEN)));

  /**
   * Get the {@code authType} property.
   * @see #authType
   */
  public BTypeSpec getAuthType() { return (BTypeSpec)get(authType); }

  /**
   * Set the {@code authType} property.
   * @see #authType
   */
  public void setAuthType(BTypeSpec v) { set(authType, v, null); }

  /**
   * Slot for the {@code config} property.
   * @see #setConfig
   * @see #getConfig
   */
  public static final Property config = newProperty(0, new BNoHttpAuth(), null);

  /**
   * Get the {@code config} property.
   * @see #config
   */
  public BAbstractHttpAuth getConfig() { return (BAbstractHttpAuth)get(config); }

  /**
   * Set the {@code config} property.
   * @see #config
   */
  public void setConfig(BAbstractHttpAuth v) { set(config, v, null); }

  //endregion properties

  //region type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpAuthenticator.class);

  //endregion type

  //region lifecycle

  @Override
  public void started() throws Exception
  {
    // The config is reconciled only while the component runs.
    if(isRunning())
    {
      checkAuthenticator();
    }
  }

  // Changes to other properties, or any change while stopped, do not touch the config.
  @Override
  public void changed(Property property, Context context)
  {
    if(!isRunning())
    {
      return;
    }
    else if(property.equals(authType) || property.equals(config))
    {
      // Reacts to both slots. A config of the wrong type set directly is replaced as well.
      checkAuthenticator();
    }
  }

  //endregion lifecycle
  
  //region methods
  
  public void checkAuthenticator()
  {
    // replace the config when it does not match the selected auth type
    if(!getAuthType().getResolvedType().equals(getConfig().getType()))
    {
      // Creates a fresh instance of the selected type, so any settings in the old config are lost.
      setConfig((BAbstractHttpAuth)getAuthType().getInstance());
    }
  }

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // This component may only sit under a BIHttpCommClient.
    return ParentLegal.is(this, parent, BIHttpCommClient.TYPE);
  }

  @Override
  public BIcon getIcon() { return BIcon.std("keys.png"); }
  
  //endregion methods
  
}
