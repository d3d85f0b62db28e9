package com.branerio.httpClient;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.BIHttpCommClientTransport;
import com.branerio.httpClient.comm.client.BIHttpCommClientWrite;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.comm.transport.BAbstractHttpTransport;
import com.branerio.httpClient.comm.transport.HttpRequestInstance;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.util.HttpClientUtils;

import javax.baja.sys.BComponent;
import javax.baja.sys.Clock;

/**
 * The stand-in licence manager always refuses, so the exchange of a test is run from just behind
 * LicenseUtil.licenseCheck(): the rest of BIHttpCommClientTransport.send, line for line, and for a
 * standalone client the rest of BHttpClient.commonPoll around it.
 */
public final class BehindLicence
{
  private BehindLicence() {}

  /** BIHttpCommClientTransport.send after the licence check. */
  public static HttpCommResponse send(final BIHttpCommClientTransport transport, final BIHttpCommClient client,
                                      final BIHttpCommClientWrite clientWrap)
  {
    final BAbstractHttpTransport<HttpRequestInstance> comm = transport.getTransport().getComm();
    HttpCommResponse response;
    try
    {
      HttpRequestInstance request;
      try
      {
        // Any failure while building the request, checked or not, becomes an HttpCommException. It
        // is then reported as a failed response below.
        request = comm.createNewRequest(client).apply(transport, clientWrap);
      }
      catch (Exception e)
      {
        throw new HttpCommException("Failed to build request", e);
      }
      // Consumers see the request before it is sent and the response afterwards, even when sending
      // failed.
      HttpClientUtils.updateConsumers((BComponent) client, request);
      final long start = Clock.millis();
      response = comm.send(client, request, transport.getAuthenticator().getConfig());
      // The duration covers only comm.send. A failed send leaves it unset.
      response.setDurationMillis(Clock.millis() - start);
    }
    catch (Exception e)
    {
      // Every exception ends as a failed response, so a failed exchange never makes this method
      // throw.
      response = HttpCommResponse.makeFailed(e);
    }
    HttpClientUtils.updateConsumers((BComponent) client, response);
    return response;
  }

  /** BHttpClient.commonPoll with the send above: enabled, permitted by the service, out = body. */
  public static String send(final BHttpClient client)
  {
    // A disabled client, or one the service does not permit, sends nothing. It leaves out
    // unchanged and returns the empty string.
    if (client.getEnabled() && BHttpClientService.permittedByService(client, null))
    {
      final HttpCommResponse response = send(client, client, client);
      client.setOut(response.getBody());
      return response.getBody();
    }
    return "";
  }
}
