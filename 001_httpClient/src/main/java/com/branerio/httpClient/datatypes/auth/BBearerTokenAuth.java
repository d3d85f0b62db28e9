package com.branerio.httpClient.datatypes.auth;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(name = "token", type = "BPassword", defaultValue = "BPassword.DEFAULT")
public class BBearerTokenAuth extends BAuthorizationHeaderScheme
{

  //region properties

  /**
   * Slot for the {@code token} property.
   * @see #setToken
   * @see #getToken
   */
  public static final Property token = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code token} property.
   * @see #token
   */
  public BPassword getToken() { return (BPassword)get(token); }

  /**
   * Set the {@code token} property.
   * @see #token
   */
  public void setToken(BPassword v) { set(token, v, null); }

  //endregion properties

  //region type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBearerTokenAuth.class);

  //endregion

  //region methods

  @Override
  public String getAuthHeaderValue()
  {
    // The token is sent as stored, right after the "Bearer " prefix.
    return "Bearer " + getToken().getValue();
  }

  //endregion methods
  
  public static BHttpAuthenticator createBearerAuthenticator(String token)
  {
    // Same order as the basic factory. Setting the type and then checking it swaps in a
    // BBearerTokenAuth before the cast.
    BHttpAuthenticator authenticator = new BHttpAuthenticator();
    authenticator.setAuthType(TYPE.getTypeSpec());
    authenticator.checkAuthenticator();
    BBearerTokenAuth bearer  = authenticator.getConfig().as(BBearerTokenAuth.class);
    bearer.setToken(BPassword.make(token));
    return authenticator;
  }
}
