/*
 * Declares the Niagara interface for an HTTP client component: its request settings (method,
 * address, headers, parameters, tuning policy), its response health, a void send, and a sendSync
 * that returns a String and may throw.
 */
package com.branerio.httpClient.comm.client;

import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.BHttpResponseHealth;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.util.ILoggable;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The NiagaraType annotation and the TYPE constant below let Niagara resolve this interface as a
 * Baja type.
 */
@NiagaraType
public interface BIHttpCommClient extends BInterface, ILoggable
{
  // @formatter:off
  Type TYPE = Sys.loadType(BIHttpCommClient.class);
  // @formatter:on

  BHttpResponseHealth getHealth();

  void setHealth(BHttpResponseHealth health);

  BHttpRequestMethod getMethod();

  void setMethod(BHttpRequestMethod method);

  BHttpAddress getAddress();

  void setAddress(BHttpAddress address);

  BHttpHeaders getHeaders();

  void setHeaders(BHttpHeaders headers);

  BHttpParameters getParameters();

  void setParameters(BHttpParameters parameters);

  /**
   * Unlike the other settings, the tuning policy has only a getter here.
   */
  BHttpTuningPolicy getHttpTuningPolicy();

  void send();

  /**
   * Unlike send, this declares a String result and a checked Exception, so callers must handle
   * failure.
   */
  String sendSync() throws Exception;

  String getLastResponseBody();

  boolean isDriverBasedClient();
}
