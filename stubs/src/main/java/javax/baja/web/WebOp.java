// Stand-in for Niagara's javax.baja.web.WebOp: one web request (request, response, signed-in user), usable as a Context.
package javax.baja.web;

import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebOp implements Context {
  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final BUser user;

  public WebOp(HttpServletRequest request, HttpServletResponse response, BUser user) {
    this.request = request;
    this.response = response;
    this.user = user;
  }

  public HttpServletRequest getRequest() { return request; }
  public HttpServletResponse getResponse() { return response; }
  @Override public BUser getUser() { return user; }
}
