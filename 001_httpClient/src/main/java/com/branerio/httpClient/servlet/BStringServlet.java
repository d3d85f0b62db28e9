package com.branerio.httpClient.servlet;

import com.tridium.session.NiagaraSuperSession;
import com.tridium.session.SessionManager;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.servlet.response.BResponse;
import com.branerio.httpClient.servlet.response.BResponseFolder;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.ILoggable;
import com.branerio.httpClient.util.InputStreamUtil;
import com.branerio.httpClient.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraTopics;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.report.BReport;
import javax.baja.security.BPermissions;
import javax.baja.session.CsrfException;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.user.BUser;
import javax.baja.util.Lexicon;
import javax.baja.web.BWebServlet;
import javax.baja.web.CsrfUtil;
import javax.baja.web.WebOp;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * Simple http servlet to receive data and display it as a string.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "out",
    type = "String",
    defaultValue = "BString.DEFAULT",
    facets = @Facet(name = "\"multiLine\"", value = "true"),
    flags = Flags.READONLY | Flags.SUMMARY
  ),
  @NiagaraProperty(
    name = "lastReceived",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "servletName",
    type = "baja:String",
    defaultValue = "postString",
    override = true
  ),
  @NiagaraProperty(
    name = "requireSecure",
    type = "boolean",
    defaultValue = "true",
    flags = Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "csrfProtection",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "clearBetweenDuplicateRequests",
    type = "boolean",
    defaultValue = "false"
  ),
  @NiagaraProperty(
    name = "maximumRequestBodySizeMB",
    type = "long",
    defaultValue = "10",
    flags = Flags.HIDDEN,
    facets = {
      @Facet(name = "BFacets.UNITS",
        value = "UnitDatabase.getUnit(\"megabyte\")"
      ),
      @Facet(name = "BFacets.MIN", value = "1"),
      @Facet(name = "BFacets.MAX", value = "10")
    }
  ),
  @NiagaraProperty(
    name = "responseBody",
    type = "BResponseFolder",
    defaultValue = "new BResponseFolder()"
  ),
  @NiagaraProperty(
    name = "reportName",
    type = "String",
    defaultValue = "postBodyContent"
  ),
  @NiagaraProperty(
    name = "reportFileExt",
    type = "String",
    defaultValue = "txt"
  )
})
@NiagaraTopics({
  @NiagaraTopic(
    name = "receivedRequest",
    eventType = "BReceivedRequest",
    flags = Flags.SUMMARY
  ),
  @NiagaraTopic(
    name = "report",
    eventType = "BReport",
    flags = Flags.SUMMARY
  )
})
@NiagaraAction(
  name = "reset"
)
public class BStringServlet
  extends BWebServlet
  implements ILoggable
{

  //region Properties
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "out"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code out} property.
   * default=""
   * @see com.branerio.httpClient.servlet.BStringServlet#getOut
   * @see com.branerio.httpClient.servlet.BStringServlet#setOut
   */
  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY, BString.DEFAULT, BFacets.make("multiLine", true));
  
  /** Get the {@code out} property. */
  public String getOut() { return getString(out); }
  
  /** Set the {@code out} property. */
  public void setOut(String v) { setString(out, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "lastReceived"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lastReceived} property.
   * default=BAbsTime.DEFAULT
   * @see com.branerio.httpClient.servlet.BStringServlet#getLastReceived
   * @see com.branerio.httpClient.servlet.BStringServlet#setLastReceived
   */
  public static final Property lastReceived = newProperty(Flags.READONLY, BAbsTime.DEFAULT, null);
  
  /** Get the {@code lastReceived} property. */
  public BAbsTime getLastReceived() { return (BAbsTime)get(lastReceived); }
  
  /** Set the {@code lastReceived} property. */
  public void setLastReceived(BAbsTime v) { set(lastReceived, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "servletName"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code servletName} property.
   */
  public static final Property servletName = newProperty(0, "postString", null);

  ////////////////////////////////////////////////////////////////
  // Property "requireSecure"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code requireSecure} property.
   * default=true
   * @see com.branerio.httpClient.servlet.BStringServlet#getRequireSecure
   * @see com.branerio.httpClient.servlet.BStringServlet#setRequireSecure
   */
  public static final Property requireSecure = newProperty(Flags.HIDDEN, true, null);
  
  /** Get the {@code requireSecure} property. */
  public boolean getRequireSecure() { return getBoolean(requireSecure); }
  
  /** Set the {@code requireSecure} property. */
  public void setRequireSecure(boolean v) { setBoolean(requireSecure, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "csrfProtection"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code csrfProtection} property.
   * default=false
   * @see com.branerio.httpClient.servlet.BStringServlet#getCsrfProtection
   * @see com.branerio.httpClient.servlet.BStringServlet#setCsrfProtection
   */
  public static final Property csrfProtection = newProperty(0, false, null);
  
  /** Get the {@code csrfProtection} property. */
  public boolean getCsrfProtection() { return getBoolean(csrfProtection); }
  
  /** Set the {@code csrfProtection} property. */
  public void setCsrfProtection(boolean v) { setBoolean(csrfProtection, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "clearBetweenDuplicateRequests"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code clearBetweenDuplicateRequests} property.
   * default=false
   * @see com.branerio.httpClient.servlet.BStringServlet#getClearBetweenDuplicateRequests
   * @see com.branerio.httpClient.servlet.BStringServlet#setClearBetweenDuplicateRequests
   */
  public static final Property clearBetweenDuplicateRequests = newProperty(0, false, null);
  
  /** Get the {@code clearBetweenDuplicateRequests} property. */
  public boolean getClearBetweenDuplicateRequests() { return getBoolean(clearBetweenDuplicateRequests); }
  
  /** Set the {@code clearBetweenDuplicateRequests} property. */
  public void setClearBetweenDuplicateRequests(boolean v) { setBoolean(clearBetweenDuplicateRequests, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "maximumRequestBodySizeMB"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code maximumRequestBodySizeMB} property.
   * default=10
   * @see com.branerio.httpClient.servlet.BStringServlet#getMaximumRequestBodySizeMB
   * @see com.branerio.httpClient.servlet.BStringServlet#setMaximumRequestBodySizeMB
   */
  public static final Property maximumRequestBodySizeMB = newProperty(Flags.HIDDEN, 10, BFacets.make(BFacets.make(BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("megabyte")), BFacets.make(BFacets.MIN, 1)), BFacets.make(BFacets.MAX, 10)));
  
  /** Get the {@code maximumRequestBodySizeMB} property. */
  public long getMaximumRequestBodySizeMB() { return getLong(maximumRequestBodySizeMB); }
  
  /** Set the {@code maximumRequestBodySizeMB} property. */
  public void setMaximumRequestBodySizeMB(long v) { setLong(maximumRequestBodySizeMB, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "responseBody"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code responseBody} property.
   * <br>default="new BResponseFolder()"
   * @see com.branerio.httpClient.servlet.BStringServlet#getResponseBody
   * @see com.branerio.httpClient.servlet.BStringServlet#setResponseBody
   */
  public static final Property responseBody = newProperty(0, new BResponseFolder(), null);
  
  /** Get the {@code responseBody} property. 
   * <br>default="new BResponseFolder()"
   */
  public BResponseFolder getResponseBody() { return (BResponseFolder)get(responseBody); }
  
  /** Set the {@code responseBody} property. 
   * <br>default="new BResponseFolder()"
   */
  public void setResponseBody(BResponseFolder v) { set(responseBody, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "reportName"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code reportName} property.
   * <br>default = "postBodyContent"
   * @see com.branerio.httpClient.servlet.BStringServlet#getReportName
   * @see com.branerio.httpClient.servlet.BStringServlet#setReportName
   */
  public static final Property reportName = newProperty(0, "postBodyContent", null);
  
  /** Get the {@code reportName} property. */
  public String getReportName() { return getString(reportName); }
  
  /** Set the {@code reportName} property. */
  public void setReportName(String v) { setString(reportName, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "reportFileExt"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code reportFileExt} property.
   * <br>default = "txt"
   * @see com.branerio.httpClient.servlet.BStringServlet#getReportFileExt
   * @see com.branerio.httpClient.servlet.BStringServlet#setReportFileExt
   */
  public static final Property reportFileExt = newProperty(0, "txt", null);
  
  /** Get the {@code reportFileExt} property. */
  public String getReportFileExt() { return getString(reportFileExt); }
  
  /** Set the {@code reportFileExt} property. */
  public void setReportFileExt(String v) { setString(reportFileExt, v, null); }

  ////////////////////////////////////////////////////////////////
  // Action "reset"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code reset} action.
   * @see com.branerio.httpClient.servlet.BStringServlet#reset()
   */
  public static final Action reset = newAction(0, null);
  
  /** Invoke the {@code reset} action. */
  public void reset() { invoke(reset, null, null); }

  ////////////////////////////////////////////////////////////////
  // Topic "receivedRequest"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code receivedRequest} topic.
   * @see com.branerio.httpClient.servlet.BStringServlet#fireReceivedRequest
   */
  public static final Topic receivedRequest = newTopic(Flags.SUMMARY, null);
  
  /** 
   * Fire an event for the {@code receivedRequest} topic.
   * @see com.branerio.httpClient.servlet.BStringServlet#receivedRequest
   */
  public void fireReceivedRequest(BReceivedRequest event) { fire(receivedRequest, event, null); }

  ////////////////////////////////////////////////////////////////
  // Topic "report"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code report} topic.
   * @see com.branerio.httpClient.servlet.BStringServlet#fireReport
   */
  public static final Topic report = newTopic(Flags.SUMMARY, null);
  
  /** 
   * Fire an event for the {@code report} topic.
   * @see com.branerio.httpClient.servlet.BStringServlet#report
   */
  public void fireReport(BReport event) { fire(report, event, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringServlet.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  // endregion Properties

/**
   * Handle an HTTP POST request
   */
  @Override
  public void doPost(final WebOp op) {
    handleRequest(op, true);
  }

  /**
   * Handle an HTTP GET request
   */
  @Override
  public void doGet(final WebOp op) {
    handleRequest(op, false);
  }

  public void doReset() {
    setOut("");
    setLastReceived(BAbsTime.DEFAULT);
    // Resetting restores an empty output, the default time, an empty fault cause and ok status, as
    // if nothing had been received.
    setFaultCause(BString.DEFAULT.toString());
    setStatus(BStatus.ok);
  }

  /**
   * Validates a request to the servlet.
   *
   * @param op - the Operation context passed to the servlet.
   */
  private void sanityCheck(WebOp op) throws HttpCommException {
    // A disabled servlet turns the request away, as the web service does for a disabled servlet.
    if (!getEnabled()) {
      Log.logFine(log, "Received request for disabled servlet.", this);
      throw new HttpCommException("Received request for disabled servlet.", HttpServletResponse.SC_NOT_FOUND);
    }

    // Ensure the request is secured if that was configured.
    if (getRequireSecure() && !op.getRequest().isSecure()) {
      // With requireSecure set, a plain HTTP request is turned away with 400 before any permission
      // or body handling.
      throw new HttpCommException(SECURE_CONN_REQUIRED, HttpServletResponse.SC_BAD_REQUEST);
    }
  }

  /**
   * Called by all do methods, this performs the servlet POST/GET handling.
   *
   * @param op   - the WebOp operation context.
   * @param post - Was this a POST (true) or GET request (false)?
   */
  private void handleRequest(WebOp op, boolean post) {
    try {
      // Validate the request.
      sanityCheck(op);

      final HttpServletRequest req = op.getRequest();
      final HttpServletResponse resp = op.getResponse();

      // A failed CSRF check has already written the error, or the token reply, to the response, so
      // handling stops here without a fault.
      if (getCsrfProtection() && !csrfCheck(req, resp, post)) {
        return;
      }

      final BUser user = op.getUser();
      final BPermissions permissions = user.getPermissionsFor(this);
      if (!permissions.has(BPermissions.OPERATOR_WRITE)) {
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        setFaultCause(HttpClientUtils.LEX.getText("postForbidden") + ' ' + op.getUser());
        Lexicon lex = Lexicon.make(
          TYPE.getModule().getModuleName(),
          op
        );
        throw new LocalizableException(lex, "postForbidden");
      }

      String body = "";
      if (post) {
        // The limit is given in bytes: for example the default 10 MB gives 10 * 1048576 = 10485760
        // bytes. GET requests keep an empty body.
        body = InputStreamUtil.streamToBoundedString(
          req.getInputStream(),
          getMaximumRequestBodySizeMB() * MB_BYTES
        );
        if (!body.isEmpty()) {
          // Escape the body before logging it.
          String safeBody = Encode.forJava(body);
          // Only the first 20 characters of the escaped body are logged.
          Log.logFine(log, () -> String.format("%1.20s", safeBody), this);
        }
      }

      // The out property must be updated before the topics fire, so that anyone reacting to the
      // event reads the new body.
      update(body);
      BReceivedRequest receivedRequest = new BReceivedRequest(req, body);
      // The MIME type is worked out from the body's UTF-8 bytes and goes only into the report
      // topic.
      fireTopics(receivedRequest, determineMime(body.getBytes(StandardCharsets.UTF_8)));

      //respond with the appropriate response, if available.
      BResponse responseBody = getResponseBody().matchResponse(receivedRequest);
      writeResponse(resp, responseBody);
      clearFault();
    } catch (final HttpCommException e) {
      if (e.getCause() != null) {
        Log.logStack(Level.SEVERE, log, "Failed to handle servlet request", e, this);
      }
      fault(e.getMessage());
      // Attempt to inform the caller where possible.
      final int responseCode = e.getResponseCode() > 0 ? e.getResponseCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      op.getResponse().setStatus(responseCode);
    } catch (IOException | LocalizableException ioe) {
      Log.logStack(Level.SEVERE, log, "Failed to handling incoming request", ioe, this);
      fault(ioe.getMessage());
    }
  }

  private static boolean csrfCheck(HttpServletRequest req, HttpServletResponse resp, boolean post) throws IOException {
    boolean proceed = true;
    try {
      if (post) {
        CsrfUtil.verifyCsrfToken(req);
      } else {
        // For a GET, a header value of "true" asks for the session's token. That request ends here
        // with the token, or with 403 when there is no session, and is never processed as data.
        final String head = req.getHeader("x-niagara-csrfToken");
        final boolean isClientCheckingServerToken = Boolean.parseBoolean(head);
        if (isClientCheckingServerToken) {
          proceed = false;
          NiagaraSuperSession session = SessionManager.getCurrentNiagaraSuperSession();
          if (session != null) {
            resp.setHeader("x-niagara-csrfToken", session.getCsrfToken());
            resp.setStatus(HttpServletResponse.SC_OK);
          } else {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "No valid session");
          }
        } else {
          CsrfUtil.verifyCsrfToken(req);
        }
      }
    } catch (CsrfException e) {
      // Any token failure answers 403, and the request goes no further.
      resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid CSRF token");
      // We've dealt with the error, so the rest doesn't matter anymore
      proceed = false;
    }
    return proceed;
  }

  private void update(String body) {
    // With clearBetweenDuplicateRequests set, a body equal to the last one is first blanked, so
    // watchers see a change even when the same data arrives twice.
    if (getOut().equals(body) && getClearBetweenDuplicateRequests()) {
      setOut("");
      // This waits 2 engine cycles on the request thread, which delays the reply for that request.
      HttpClientUtils.waitForEngineCycles(2); // Allow 2 engine cycles in case the watchers need a cycle to catch this.
    }
    setOut(body);
    setLastReceived(BAbsTime.now());
  }

  private void fireTopics(BReceivedRequest receivedRequest, String mime) {
    fireReceivedRequest(receivedRequest);
    fireReportTopic(receivedRequest.getBody(), mime);
  }

  private static void writeResponse(
    HttpServletResponse servletResponse,
    BResponse response
  ) throws IOException {
    // The status must be set before the writer is used, since the response may already be
    // committed once output starts.
    servletResponse.setStatus(response.getResponseCode());
    String responseBody = response.getData();
    // An empty reply body leaves the content type unset, but a content length of 0 is still sent.
    if (!responseBody.isEmpty()) {
      servletResponse.setContentType(
        HttpClientUtils.deriveTextContentType(new ByteArrayInputStream(
          responseBody.getBytes(StandardCharsets.UTF_8))
          )
      );
    }
    // The length is counted in UTF-8 bytes, not characters; for example "é" is 1 character but 2
    // bytes.
    servletResponse.setContentLength(responseBody.getBytes(
      StandardCharsets.UTF_8)
    .length);

    // The writer is taken only now, so it uses the charset of the content type set above.
    PrintWriter out = servletResponse.getWriter();
    out.print(responseBody);
    out.flush();
  }

  /**
   * Create the topic to refresh the report.
   */
  protected void fireReportTopic(String body, String mime) {
    // The current time in milliseconds keeps report names distinct, for example
    // "postBodyContent-1700000000000.txt".
    String reportName = String.format(
      "%s-%s.%s",
      getReportName(),
      System.currentTimeMillis(),
      getReportFileExt()
    );
    fireReport(new BReport(
      reportName,
      reportName,
      mime,
      body.getBytes(StandardCharsets.UTF_8)
    ));
  }

  /**
   * Determine a best-guess mime type for the supplied bytes.
   * If unknown, text/plain is the default.
   * @param bytes - Bytes to investigate.
   * @return MIME type.
   */
  private String determineMime(byte[] bytes) {
    String mime = "text/plain";
    try {
      // If detection fails, the text/plain default is kept, so a report is still produced.
      mime = HttpClientUtils.deriveTextContentType(new ByteArrayInputStream(bytes));
    } catch (IOException e) {
      Log.logFine(log, () -> "Failed to determine mime type: " + e.getMessage(), this);
    }
    return mime;
  }

  private void fault(String faultCause) {
    setStatus(BStatus.fault);
    setFaultCause(faultCause);
  }

  /**
   * Clears any previous fault and sets status to 'ok'
   */
  private void clearFault() {
    setStatus(BStatus.ok);
    setFaultCause("");
  }

  @Override
  public String identifierForLogs() {
    return "StringServlet-" + getName();
  }

  public BIcon getIcon() {
    return HttpClientUtils.HTTP_IMP_ICON;
  }

  static final Logger log = Log.child("servlet");
  private static final String SECURE_CONN_REQUIRED = HttpClientUtils.LEX.getText("servlet.secure");
  private static final String CONTENT_TYPE_REQUIRED = HttpClientUtils.LEX.getText("servlet.content");
  private static final long MB_BYTES = 1024 * 1024L;
}
