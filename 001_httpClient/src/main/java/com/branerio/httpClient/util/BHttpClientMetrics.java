package com.branerio.httpClient.util;

import com.branerio.httpClient.comm.client.BIHttpCommClientWrite;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.comm.transport.HttpRequestInstance;
import com.branerio.httpClient.datatypes.BHttpResponseHealth;

import java.nio.charset.StandardCharsets;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLong;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*

 Class: BHttpClientMetrics

 This agent consumes request and response data from the HTTP client
 and generates metrics from it
 */

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "requestsTotal",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "requestsFailed",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "responsesReceived",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "result200",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "result200to299",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "result300to399",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "result400to499",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "result500plus",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "durationTotal",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729,
    facets = {@Facet("createMillisUnitFacet()")}
  ),
  @NiagaraProperty(
    name = "slowestGoodResponse",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729,
    facets = {@Facet("createMillisUnitFacet()")}
  ),
  @NiagaraProperty(
    name = "durationAvg",
    type = "double",
    defaultValue = "BDouble.DEFAULT",
    flags = 73729,
    facets = {@Facet("createMillisUnitFacet()"), @Facet("createPrecisionFacet(2)")}
  ),
  @NiagaraProperty(
    name = "requestBodyBytes",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "requestBodyBytesAvg",
    type = "double",
    defaultValue = "BDouble.DEFAULT",
    flags = 73729,
    facets = {@Facet("createByteUnitFacet()"), @Facet("createPrecisionFacet(2)")}
  ),
  @NiagaraProperty(
    name = "responseBodyBytes",
    type = "long",
    defaultValue = "BLong.DEFAULT",
    flags = 73729
  ),
  @NiagaraProperty(
    name = "responseBodyBytesAvg",
    type = "double",
    defaultValue = "BDouble.DEFAULT",
    flags = 73729,
    facets = {@Facet("createByteUnitFacet()"), @Facet("createPrecisionFacet(2)")}
  )
})
public class BHttpClientMetrics
  extends BMetrics
  implements BIHttpConsumer
{
  /*+ ------------------------------------------------------------
      BEGIN ${NAME} LINE - DO NOT EDIT CODE HERE
      ------------------------------------------------------------ */
  
  // /////////////////////////////////////////////////////////////////////////
  // requestsTotal
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code requestsTotal} property. */
  @SuppressWarnings("unused")
  public static final Property requestsTotal = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code requestsTotal} property. */
  public long getRequestsTotal() { return getLong(requestsTotal); }
  
  /** Set the {@code requestsTotal} property. */
  public void setRequestsTotal(long v) { setLong(requestsTotal, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // requestsFailed
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code requestsFailed} property. */
  @SuppressWarnings("unused")
  public static final Property requestsFailed = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code requestsFailed} property. */
  public long getRequestsFailed() { return getLong(requestsFailed); }
  
  /** Set the {@code requestsFailed} property. */
  public void setRequestsFailed(long v) { setLong(requestsFailed, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // responsesReceived
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code responsesReceived} property. */
  @SuppressWarnings("unused")
  public static final Property responsesReceived = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code responsesReceived} property. */
  public long getResponsesReceived() { return getLong(responsesReceived); }
  
  /** Set the {@code responsesReceived} property. */
  public void setResponsesReceived(long v) { setLong(responsesReceived, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // result200
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code result200} property. */
  @SuppressWarnings("unused")
  public static final Property result200 = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code result200} property. */
  public long getResult200() { return getLong(result200); }
  
  /** Set the {@code result200} property. */
  public void setResult200(long v) { setLong(result200, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // result200to299
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code result200to299} property. */
  @SuppressWarnings("unused")
  public static final Property result200to299 = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code result200to299} property. */
  public long getResult200to299() { return getLong(result200to299); }
  
  /** Set the {@code result200to299} property. */
  public void setResult200to299(long v) { setLong(result200to299, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // result300to399
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code result300to399} property. */
  @SuppressWarnings("unused")
  public static final Property result300to399 = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code result300to399} property. */
  public long getResult300to399() { return getLong(result300to399); }
  
  /** Set the {@code result300to399} property. */
  public void setResult300to399(long v) { setLong(result300to399, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // result400to499
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code result400to499} property. */
  @SuppressWarnings("unused")
  public static final Property result400to499 = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code result400to499} property. */
  public long getResult400to499() { return getLong(result400to499); }
  
  /** Set the {@code result400to499} property. */
  public void setResult400to499(long v) { setLong(result400to499, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // result500plus
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code result500plus} property. */
  @SuppressWarnings("unused")
  public static final Property result500plus = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code result500plus} property. */
  public long getResult500plus() { return getLong(result500plus); }
  
  /** Set the {@code result500plus} property. */
  public void setResult500plus(long v) { setLong(result500plus, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // durationTotal
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code durationTotal} property. */
  @SuppressWarnings("unused")
  public static final Property durationTotal = newProperty(73729, BLong.DEFAULT, createMillisUnitFacet());
  
  /** Get the {@code durationTotal} property. */
  public long getDurationTotal() { return getLong(durationTotal); }
  
  /** Set the {@code durationTotal} property. */
  public void setDurationTotal(long v) { setLong(durationTotal, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // slowestGoodResponse
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code slowestGoodResponse} property. */
  @SuppressWarnings("unused")
  public static final Property slowestGoodResponse = newProperty(73729, BLong.DEFAULT, createMillisUnitFacet());
  
  /** Get the {@code slowestGoodResponse} property. */
  public long getSlowestGoodResponse() { return getLong(slowestGoodResponse); }
  
  /** Set the {@code slowestGoodResponse} property. */
  public void setSlowestGoodResponse(long v) { setLong(slowestGoodResponse, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // durationAvg
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code durationAvg} property. */
  @SuppressWarnings("unused")
  public static final Property durationAvg = newProperty(73729, BDouble.DEFAULT, BFacets.make(createMillisUnitFacet(), createPrecisionFacet(2)));
  
  /** Get the {@code durationAvg} property. */
  public double getDurationAvg() { return getDouble(durationAvg); }
  
  /** Set the {@code durationAvg} property. */
  public void setDurationAvg(double v) { setDouble(durationAvg, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // requestBodyBytes
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code requestBodyBytes} property. */
  @SuppressWarnings("unused")
  public static final Property requestBodyBytes = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code requestBodyBytes} property. */
  public long getRequestBodyBytes() { return getLong(requestBodyBytes); }
  
  /** Set the {@code requestBodyBytes} property. */
  public void setRequestBodyBytes(long v) { setLong(requestBodyBytes, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // requestBodyBytesAvg
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code requestBodyBytesAvg} property. */
  @SuppressWarnings("unused")
  public static final Property requestBodyBytesAvg = newProperty(73729, BDouble.DEFAULT, BFacets.make(createByteUnitFacet(), createPrecisionFacet(2)));
  
  /** Get the {@code requestBodyBytesAvg} property. */
  public double getRequestBodyBytesAvg() { return getDouble(requestBodyBytesAvg); }
  
  /** Set the {@code requestBodyBytesAvg} property. */
  public void setRequestBodyBytesAvg(double v) { setDouble(requestBodyBytesAvg, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // responseBodyBytes
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code responseBodyBytes} property. */
  @SuppressWarnings("unused")
  public static final Property responseBodyBytes = newProperty(73729, BLong.DEFAULT, null);
  
  /** Get the {@code responseBodyBytes} property. */
  public long getResponseBodyBytes() { return getLong(responseBodyBytes); }
  
  /** Set the {@code responseBodyBytes} property. */
  public void setResponseBodyBytes(long v) { setLong(responseBodyBytes, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // responseBodyBytesAvg
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code responseBodyBytesAvg} property. */
  @SuppressWarnings("unused")
  public static final Property responseBodyBytesAvg = newProperty(73729, BDouble.DEFAULT, BFacets.make(createByteUnitFacet(), createPrecisionFacet(2)));
  
  /** Get the {@code responseBodyBytesAvg} property. */
  public double getResponseBodyBytesAvg() { return getDouble(responseBodyBytesAvg); }
  
  /** Set the {@code responseBodyBytesAvg} property. */
  public void setResponseBodyBytesAvg(double v) { setDouble(responseBodyBytesAvg, v, null); }
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BHttpClientMetrics.class);
  
  //endregion Type
  
  /*+ ------------------------------------------------------------
      END ${NAME} LINE
      ------------------------------------------------------------ */
  
  //////////////////////////////////////////////////////////////////////////
  // BIHttpConsumer implementation
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public void consume(HttpConsumable metric) {
    if (metric instanceof HttpRequestInstance) {
      incrementMetric(requestsTotal);
      setLastSentTime(BAbsTime.now());
    } else if (metric instanceof HttpCommResponse) {
      consume((HttpCommResponse) metric);
    }  
  }
  
  // -------
  // Invoked when this instance is a client
  // -------
  private void consume(HttpCommResponse httpResponse) {
    // If the request failed, only the failed request metric is incremented.
    if (httpResponse.failed()) {
      incrementMetric(requestsFailed);
    } else {  // Otherwise increment the responses received
      incrementMetric(responsesReceived);
      handleResponseCode(httpResponse);
      updateDuration(httpResponse);
      updateSentBytes();
      handleResponseBody(httpResponse.getBody());
    }
    
  } // end consume(HttpCommResponse)
  
  
  private void handleResponseCode(HttpCommResponse response) {
    int resp = response.getResponseCode();
    if (response.inRange(200, 299)) {  // OK
      incrementMetric(result200to299);
      if (resp == 200) incrementMetric(result200);
    }
    else if (response.inRange(300, 399)) { incrementMetric(result300to399); }  // redirects
    else if (response.inRange(400,  499)) { incrementMetric(result400to499); } // client errors
    else if (resp > 499) { incrementMetric(result500plus); } // server errors
  } // end handleResponseCode(HttpCommResponse)
  
  
  ///////////////////////////////////////////////////////////////////////
  // Calls from consume(HttpCommResponse)
  ///////////////////////////////////////////////////////////////////////
  
  private void updateDuration(HttpCommResponse response) {
    increaseMetric(durationTotal, response.getDurationMillis());
    calculateAverage(durationAvg, durationTotal, responsesReceived);
    
    // If this response is good and the duration is larger than what is stored here, replace the stored value.
    if (response.isGood() && response.getDurationMillis() > getSlowestGoodResponse()) {
      setSlowestGoodResponse(response.getDurationMillis());
    }
  }  // end updateDuration(HttpCommResponse)
  
  
  /**
   * Tabulate the volume of request body data sent by the parent client.
   */
  private void updateSentBytes() {
    BIHttpCommClientWrite requestBean = HttpClientUtils.getParent(this, BIHttpCommClientWrite.class);
    if (requestBean != null)
    {
      long byteLen = requestBean.getRequestBody().getSource().length();
      increaseMetric(requestBodyBytes, byteLen);
      // Bytes are counted only for requests answered, so the average is over responses received.
      calculateAverage(requestBodyBytesAvg, requestBodyBytes, responsesReceived);
    }  
  } // end updateSentBytes
  
  /**
   * Calculate the length of the body text and increment the responseBodyBytes
   * metric appropriately.
   *
   * @param result the body of the response, may be null.
   *
   */
  private void handleResponseBody(String result) {
    if (result != null) {
      int respLen = result.getBytes(StandardCharsets.UTF_8).length;
      increaseMetric(responseBodyBytes, respLen);
    }
    calculateAverage(responseBodyBytesAvg, responseBodyBytes, responsesReceived);
  } 
  // end handleResponseBody
  
  //////////////////////////////////////////////////////////////////////////
  // Parent Legality
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public boolean isParentLegal(BComponent parent) {
    return ParentLegal.is(this, parent, BHttpResponseHealth.TYPE);
  }
  
  
  //////////////////////////////////////////////////////////////////////////
  // Icon
  //////////////////////////////////////////////////////////////////////////
  
  @Override
  public BIcon getIcon() { return BIcon.std("superscript.png"); }
  
  
}
