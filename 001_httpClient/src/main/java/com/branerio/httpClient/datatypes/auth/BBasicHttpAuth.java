package com.branerio.httpClient.datatypes.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Asks for then stores a username and password.
 * This auth can be reused for multiple requests.
 *
 */
@NiagaraType
@NiagaraProperty(name = "usernameAndPassword", type = "BUsernameAndPassword", defaultValue = "new BUsernameAndPassword()")
public class BBasicHttpAuth extends BAuthorizationHeaderScheme
{
  

  //region properties

  /**
   * Slot for the {@code usernameAndPassword} property.
   * @see #setUsernameAndPassword
   * @see #getUsernameAndPassword
   */
  public static final Property usernameAndPassword = newProperty(0, new BUsernameAndPassword(), null);

  /**
   * Get the {@code usernameAndPassword} property.
   * @see #usernameAndPassword
   */
  public BUsernameAndPassword getUsernameAndPassword() { return (BUsernameAndPassword)get(usernameAndPassword); }

  /**
   * Set the {@code usernameAndPassword} property.
   * @see #usernameAndPassword
   */
  public void setUsernameAndPassword(BUsernameAndPassword v) { set(usernameAndPassword, v, null); }

  //endregion properties

  //region type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBasicHttpAuth.class);

  //endregion type

  //region methods

  @Override
  public String getAuthHeaderValue()
  {
    String username = getUsernameAndPassword().getUsername();
    // Joins the user and password with a colon and encodes the result as UTF-8. For example, user
    // "user" and password "pass" give "user:pass".
    byte[] credentials = (username + ':' + getUsernameAndPassword().getPassword().getValue()).getBytes(StandardCharsets.UTF_8);
    // Continuing the example, the result is "Basic dXNlcjpwYXNz".
    return "Basic " + Base64.getEncoder().encodeToString(credentials);
  }
  
  //endregion methods
  
  public static BHttpAuthenticator createBasicAuthenticator(String username, String password)
  {
    // Builds an authenticator whose config is already a BBasicHttpAuth holding the given
    // credentials.
    BHttpAuthenticator authenticator = new BHttpAuthenticator();
    authenticator.setAuthType(TYPE.getTypeSpec());
    // Must run after setAuthType. It replaces the default BNoHttpAuth config with a
    // BBasicHttpAuth. Without it, the cast below fails.
    authenticator.checkAuthenticator();
    BBasicHttpAuth basic = authenticator.getConfig().as(BBasicHttpAuth.class);
    basic.setUsernameAndPassword(new BUsernameAndPassword(username,BPassword.make(password)));
    return authenticator;
  }
  
}
