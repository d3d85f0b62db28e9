// Stand-in for Niagara's javax.baja.web.BWebServlet: a service answering GET/POST at /<servletName> of the stand-in web server while it runs.
package javax.baja.web;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletResponse;

public abstract class BWebServlet extends BAbstractService {
  public static final Property servletName = newProperty(0, "", null);

  public String getServletName() { return getString(servletName); }

  public void doGet(WebOp op) throws Exception { op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED); }

  public void doPost(WebOp op) throws Exception { op.getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED); }

  @Override public Type[] getServiceTypes() { return new Type[] { getType() }; }

  @Override public void started() throws Exception { BWebService.register(this); }

  @Override public void stopped() throws Exception { BWebService.unregister(this); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebServlet.class);
}
