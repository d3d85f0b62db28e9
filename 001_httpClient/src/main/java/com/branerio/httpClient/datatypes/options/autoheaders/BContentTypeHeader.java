package com.branerio.httpClient.datatypes.options.autoheaders;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.BIHttpCommClientWrite;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.payload.BAbstractPayloadSource;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.logging.Level;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(name = "userContentType",
  type = "String",
  defaultValue = "BString.DEFAULT",
  facets = @Facet(value = "BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"httpClient:MediaTypeFieldEditor\"))")
)
public class BContentTypeHeader extends BAutoHeader {
  //region /*+ userContentType property */
  /**
   * Slot for the {@code userContentType} property.
   * Allows a user to enter a Content-Type manually. If this property is configured, this setting is used
   * rather than the automatically detected Content Type.
   *
   */
  public static final Property userContentType = newProperty(0, BString.DEFAULT, BFacets.make(BFacets.FIELD_EDITOR, BString.make("httpClient:MediaTypeFieldEditor")));

  /**
   * Get the {@code userContentType} property.
   * Allows a user to enter a Content-Type manually. If this property is configured, this setting is used
   * rather than the automatically detected Content Type.
   *
   */
  public String getUserContentType() {
    return getString(userContentType);
  }

  /**
   * Set the {@code userContentType} property.
   * Allows a user to enter a Content-Type manually. If this property is configured, this setting is used
   * rather than the automatically detected Content Type.
   *
   */
  public void setUserContentType(String v) {
    setString(userContentType, v, null);
  }
  //endregion /*+ userContentType property */

  //region /*+ Type definition */
  /**
   * Get the type definition.
   *
   */
  @Override
  public Type getType() {
    return TYPE;
  }

  /**
   * The type definition constant.
   *
   */
  public static final Type TYPE = Sys.loadType(BContentTypeHeader.class);
  //endregion /*+ Type definition */

  @Override
  protected String calculateNewValue() {
    // An empty string, not null, is returned when no type can be derived.
    String contentType = "";

    final String usersContentType = this.getUserContentType();
    // A user-entered Content-Type always overrides detection.
    if (usersContentType != null && !usersContentType.isEmpty()) {
      return usersContentType;
    }

    final BIHttpCommClientWrite write = HttpClientUtils.getParent(this, BIHttpCommClientWrite.class);
    final BIHttpCommClient client = HttpClientUtils.getParent(this, BIHttpCommClient.class);
    // Detection is skipped for GET requests and when the component is not under both a write
    // client and a comm client.
    if (write != null && client != null && client.getMethod() != BHttpRequestMethod.get) {
      contentType = deriveContentType(write.getPayloadSource());
    }

    return contentType;
  }

  private String deriveContentType(BAbstractPayloadSource payloadSource) {
    String contentType = "";

    try (InputStream is = payloadSource.getStream()) {
      // guessContentTypeFromStream inspects only leading bytes and needs a stream supporting mark
      // and reset; it returns null when the bytes are not recognised.
      contentType = URLConnection.guessContentTypeFromStream(is);
      if (contentType == null) {
        // The fallback reads from the same stream the first guess already used, so it sees
        // whatever position that guess left it at.
        contentType = HttpClientUtils.deriveTextContentType(is);
      }
    } catch (IOException e) {
      // On an I/O failure the warning is logged and whatever value was reached so far is returned
      // rather than failing the send; none is an empty string.
      Log.logStack(Level.WARNING, Log.MAIN_LOGGER, "Error guessing content type", e, this);
    }

    return contentType != null ? contentType : "";
  }
}
