// Stand-in for Niagara's com.tridium.session.SessionManager: the session of the web request running on the current thread.
package com.tridium.session;

public final class SessionManager {
  private static final ThreadLocal<NiagaraSuperSession> CURRENT = new ThreadLocal<>();

  private SessionManager() {
  }

  /** The session of the request being handled on this thread, or null. */
  public static NiagaraSuperSession getCurrentNiagaraSuperSession() { return CURRENT.get(); }

  /** Stand-in (not Niagara API): the web server sets the request's session for its thread, null clears it. */
  public static void setCurrentNiagaraSuperSession(NiagaraSuperSession session) {
    if (session == null) CURRENT.remove();
    else CURRENT.set(session);
  }
}
