/*
 * Base component for HTTP authentication schemes that also receives responses as an HTTP consumer.
 * The header and request hooks do nothing by default. When a 401 or 403 response arrives, any
 * subclass that is session based has its session ended, so the next request must authenticate
 * again.
 */
package com.branerio.httpClient.datatypes.auth;

import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.util.BIHttpConsumer;
import com.branerio.httpClient.util.HttpConsumable;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BAbstractHttpAuth extends BComponent implements BIHttpConsumer
{

  //region type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractHttpAuth.class);

  //endregion
  
  //region methods
  

  public void appendHeaders(BHttpHeaders headers) throws HttpCommException
  {

  }

  public void apply(Object requestInstance)
  {

  }

  @Override
  public void consume(HttpConsumable httpConsumable)
  {
    // Only responses carry a status code, so any other consumable is ignored.
    if (!(httpConsumable instanceof HttpCommResponse))
    {
      return;
    }

    int responseCode = ((HttpCommResponse)httpConsumable).getResponseCode();

    // Both 401 and 403 may be used by servers to reject or ask for credentials,
    // so either one ends a session.
    if (responseCode == 403 || responseCode == 401)
    {
      // The check runs against this instance, so schemes that do not implement SessionBasedAuth
      // just ignore the rejection.
      if(this instanceof SessionBasedAuth)
      {
        ((SessionBasedAuth)this).endSession();
      }
    }
  }

  //endregion methods

}
