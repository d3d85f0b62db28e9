// Stand-in for Niagara's com.tridium.session.NiagaraSuperSession: a signed-in user's web session with its random CSRF token.
package com.tridium.session;

import java.security.SecureRandom;
import java.util.Base64;

import javax.baja.user.BUser;

public class NiagaraSuperSession {
  private static final SecureRandom RANDOM = new SecureRandom();

  private final BUser user;
  private final String csrfToken;

  public NiagaraSuperSession(BUser user) {
    this.user = user;
    byte[] b = new byte[24];
    RANDOM.nextBytes(b);
    this.csrfToken = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  public BUser getUser() { return user; }

  public String getCsrfToken() { return csrfToken; }
}
