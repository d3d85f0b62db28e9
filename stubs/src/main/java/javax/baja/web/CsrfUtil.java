// Stand-in for Niagara's javax.baja.web.CsrfUtil: checks a request's CSRF token against the current session's.
package javax.baja.web;

import com.tridium.session.NiagaraSuperSession;
import com.tridium.session.SessionManager;

import javax.baja.session.CsrfException;
import javax.servlet.http.HttpServletRequest;

public final class CsrfUtil {
  private CsrfUtil() {
  }

  /** Passes when header {@code x-niagara-csrfToken}, or else parameter {@code csrfToken}, equals the session's token. */
  public static void verifyCsrfToken(HttpServletRequest req) {
    NiagaraSuperSession session = SessionManager.getCurrentNiagaraSuperSession();
    if (session == null) throw new CsrfException("No session");
    String token = req.getHeader("x-niagara-csrfToken");
    if (token == null) token = req.getParameter("csrfToken");
    if (!session.getCsrfToken().equals(token)) throw new CsrfException("Invalid CSRF token");
  }
}
