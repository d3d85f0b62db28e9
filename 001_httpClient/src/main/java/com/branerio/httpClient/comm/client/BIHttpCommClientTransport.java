package com.branerio.httpClient.comm.client;

import com.branerio.httpClient.comm.transport.BAbstractHttpTransport;
import com.branerio.httpClient.comm.transport.BHttpTransport;
import com.branerio.httpClient.comm.transport.HttpRequestInstance;
import com.branerio.httpClient.datatypes.auth.BHttpAuthenticator;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.LicenseUtil;
import com.branerio.httpClient.util.Log;

import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BIHttpCommClientTransport interface establishes a common network
 * communication abstraction between the http-stack and the communication
 * layer.
 */
@NiagaraType
public interface BIHttpCommClientTransport extends BInterface
{
  // @formatter:off
  Type TYPE = Sys.loadType(BIHttpCommClientTransport.class);
  // @formatter:on

  /**
   * Send the given communication client to the network. This send method is blocking and therefore needs a
   * worker thread to be sent.
   *
   * @param client     A non-null BIHttpCommClient instance to use in this communication.
   * @return A non-null HttpCommResponse wrapper instance.
   */
  default HttpCommResponse send(BIHttpCommClient client)
  {
    return send(client, null);
  }

  /**
   * Send the given communication client to the network. This send method is blocking and therefore needs a
   * worker thread to be sent.
   *
   * @param client     A non-null BIHttpCommClient instance to use in this communication.
   * @param clientWrap The http artifact holding long-lived state and write values.
   * @return A non-null HttpCommResponse wrapper instance.
   */
  default HttpCommResponse send(BIHttpCommClient client, BIHttpCommClientWrite clientWrap)
  {
    // Resolved before the try block, so a failure here is thrown to the caller rather than wrapped
    // as a failed response.
    BAbstractHttpTransport<HttpRequestInstance> comm = getTransport().getComm();

    HttpCommResponse response;
    try
    {
      // The license is checked before any request is built; a failure becomes a failed response
      // like any other send error.
      LicenseUtil.licenseCheck();

      HttpRequestInstance request;
      try
      {
        // Build errors are wrapped so the failed response and log say the request could not be
        // built, as distinct from a network failure.
        request = comm.createNewRequest(client).apply(this, clientWrap);
      }
      catch (Exception e)
      {
        throw new HttpCommException("Failed to build request", e);
      }

      // Consumers see the outgoing request before it is sent; the cast assumes every client is a
      // BComponent.
      HttpClientUtils.updateConsumers((BComponent) client, request);
      Log.logFine(BAbstractHttpTransport.TRANSPORT_LOG, () -> String.format("Sending request: [%s]", request.identifierForLogs()), client);
      long start = Clock.millis();
      // Duration covers only the transport send, not license checks or request building.
      response = comm.send(client, request, getAuthenticator().getConfig());
      // duration from the start of sending until the result is complete
      response.setDurationMillis(Clock.millis() - start);
    }
    catch(Exception e)
    {
      // Every exception becomes a response with code -1 and no headers, so this method never
      // throws and never returns null.
      response = HttpCommResponse.makeFailed(e);
      Log.logStack(Level.SEVERE, BAbstractHttpTransport.TRANSPORT_LOG, "Send Fail", e, client);
    }

    // Runs on both success and failure, so consumers always receive the final response.
    HttpClientUtils.updateConsumers((BComponent)client,response);

    return response;
  }

  BHttpAuthenticator getAuthenticator();

  void setAuthenticator(BHttpAuthenticator authenticator);

  BHttpTransport getTransport();

  void setTransport(BHttpTransport transport);

}
