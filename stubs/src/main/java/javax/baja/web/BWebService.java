// Stand-in for Niagara's javax.baja.web.BWebService: the stand-in web server, a Jetty server on 127.0.0.1 that routes /<servletName>/* to running BWebServlets.
package javax.baja.web;

import com.tridium.session.NiagaraSuperSession;
import com.tridium.session.SessionManager;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.security.BPermissions;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class BWebService extends BAbstractService {
  private static final Logger log = Logger.getLogger("web");
  private static final Set<BWebServlet> servlets = ConcurrentHashMap.newKeySet();

  private Server server;
  private ServerConnector connector;
  /**
   * Every request runs as this one session's user with no sign-in, whereas Niagara's web service
   * authenticates each request and uses that user's own session.
   */
  private final NiagaraSuperSession session = new NiagaraSuperSession(new BUser("admin", BPermissions.all));

  static void register(BWebServlet servlet) { servlets.add(servlet); }

  static void unregister(BWebServlet servlet) { servlets.remove(servlet); }

  /** Starts Jetty on 127.0.0.1 at the port of system property niagara.web.port (default 8080, 0 = any free port). */
  @Override public synchronized void serviceStarted() throws Exception {
    QueuedThreadPool pool = new QueuedThreadPool();
    pool.setDaemon(true);
    pool.setName("web");
    Server s = new Server(pool);
    ServerConnector c = new ServerConnector(s);
    // Binds only to the loopback address and takes its port from a system property, whereas
    // Niagara's web service takes its HTTP and HTTPS ports from its own properties.
    c.setHost("127.0.0.1");
    c.setPort(Integer.getInteger("niagara.web.port", 8080));
    s.addConnector(c);
    ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/");
    handler.addServlet(new ServletHolder(new Dispatcher()), "/*");
    s.setHandler(handler);
    s.start();
    server = s;
    connector = c;
    log.info("web server listening on http://127.0.0.1:" + c.getLocalPort());
  }

  @Override public synchronized void serviceStopped() throws Exception {
    if (server != null) server.stop();
    server = null;
    connector = null;
  }

  @Override public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  // Stand-in members (not Niagara API).

  /** The port the server listens on, or -1 when it is not running. */
  public synchronized int getPort() { return connector == null ? -1 : connector.getLocalPort(); }

  /** The one signed-in user ("admin", all permissions) every request runs as; BUser.setPermissions gives it fewer. */
  public BUser getSignedInUser() { return session.getUser(); }

  /** The signed-in user's session. */
  public NiagaraSuperSession getSession() { return session; }

  private BWebServlet find(String name) {
    for (BWebServlet s : servlets) {
      if (s.isRunning() && s.getServletName().equals(name)) return s;
    }
    return null;
  }

  private class Dispatcher extends HttpServlet {
    @Override protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
      int slash = path.indexOf('/');
      BWebServlet servlet = find(slash < 0 ? path : path.substring(0, slash));
      if (servlet == null || !servlet.getEnabled()) {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      boolean post = "POST".equals(req.getMethod());
      if (!post && !"GET".equals(req.getMethod())) {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return;
      }
      WebOp op = new WebOp(req, resp, session.getUser());
      SessionManager.setCurrentNiagaraSuperSession(session);
      try {
        if (post) servlet.doPost(op);
        else servlet.doGet(op);
      } catch (Exception e) {
        log.log(Level.WARNING, "servlet " + servlet.getServletName() + " failed", e);
        if (!resp.isCommitted()) resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } finally {
        SessionManager.setCurrentNiagaraSuperSession(null);
      }
    }
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebService.class);
}
