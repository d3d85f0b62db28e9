/*
 * Holds the mode, host, port and path of an HTTP or WebSocket endpoint as editable properties and
 * turns them into URLs. buildUrlBase assembles scheme, host, optional port and path; buildUrl
 * rejects a blank host and, for GET requests with parameters only, appends the URL-encoded query
 * from buildParameterString; getUrl wraps that string in a java.net.URL. On start, an address with
 * no host and the default path takes its path from an enclosing options supplier. Edits to any of
 * the four address properties made without a context while running are audited, and the
 * populateFromUrl action fills the fields from a URL string.
 */
package com.branerio.httpClient.datatypes;

import com.tridium.driver.util.DrUtil;
import com.tridium.ndriver.util.SfUtil;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.options.BHttpParameters;
import com.branerio.httpClient.datatypes.options.BIHttpOptionsSupplier;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.ILoggable;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.ParentLegal;
import com.branerio.httpClient.ws.BWebsocketClient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * Represents an endpoint for an HTTP or HTTPS client to communicate with. Because HTTP servers can host more than one
 * service, the path option allows for specifying the route to a specific service on the given host.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "mode",
    type = "BHttpMode",
    defaultValue = "BHttpMode.DEFAULT",
    facets = {
      @Facet("SfUtil.incl(SfUtil.MGR_EDIT)"),
      @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
    }
  ),
  @NiagaraProperty(
    name = "hostAddress",
    type = "String",
    defaultValue = "BString.DEFAULT",
    facets = {
      @Facet("SfUtil.incl(SfUtil.MGR_EDIT)"),
      @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
    }
  ),
  @NiagaraProperty(
    name = "port",
    type = "int",
    defaultValue = "Http.DEFAULT_HTTPS_PORT",
    facets = {
      @Facet(name = "BFacets.MIN", value = "-1"),
      @Facet(name = "BFacets.MAX", value = "65536"),
      @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE"),
      @Facet("SfUtil.incl(SfUtil.MGR_EDIT)")
    }
  ),
  @NiagaraProperty(
    name = "path",
    type = "String",
    defaultValue = "/",
    facets = {
      @Facet("SfUtil.incl(SfUtil.MGR_EDIT)"),
      @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")
    }
  )
})
@NiagaraAction(
  name = "populateFromUrl",
  parameterType = "BString",
  defaultValue = "BString.DEFAULT"
)
public class BHttpAddress
  extends BComponent
  implements ILoggable
{
  //region Properties

  public static final Property mode = newProperty(0, BHttpMode.DEFAULT, BFacets.make(SfUtil.incl(SfUtil.MGR_EDIT), BFacets.make(BFacets.SECURITY, BBoolean.TRUE)));

  public BHttpMode getMode()
  {
    return (BHttpMode)get(mode);
  }

  public void setMode(BHttpMode v)
  {
    set(mode, v, null);
  }

  public static final Property hostAddress = newProperty(0, BString.DEFAULT, BFacets.make(SfUtil.incl(SfUtil.MGR_EDIT), BFacets.make(BFacets.SECURITY, BBoolean.TRUE)));

  public String getHostAddress()
  {
    return getString(hostAddress);
  }

  public void setHostAddress(String v)
  {
    setString(hostAddress, v, null);
  }

  // Default is HttpClientUtils.HTTPS_DEFAULT_PORT, and the range runs from -1 to 65536; a port of
  // -1 leaves the port out of built URLs, because buildUrlBase only appends it when it is above
  // -1.
  public static final Property port = newProperty(0, HttpClientUtils.HTTPS_DEFAULT_PORT, BFacets.make(BFacets.make(BFacets.make(BFacets.make(BFacets.MIN, -1), BFacets.make(BFacets.MAX, 65536)), BFacets.make(BFacets.SECURITY, BBoolean.TRUE)), SfUtil.incl(SfUtil.MGR_EDIT)));

  public int getPort()
  {
    return getInt(port);
  }

  public void setPort(int v)
  {
    setInt(port, v, null);
  }

  // started() treats exactly this default "/" (compared ignoring case) as a path not yet chosen
  // and may replace it with a supplier's default.
  public static final Property path = newProperty(0, "/", BFacets.make(SfUtil.incl(SfUtil.MGR_EDIT), BFacets.make(BFacets.SECURITY, BBoolean.TRUE)));

  public String getPath()
  {
    return getString(path);
  }

  public void setPath(String v)
  {
    setString(path, v, null);
  }
  //endregion

  //region Actions

  public static final Action populateFromUrl = newAction(0, BString.DEFAULT, null);

  public void populateFromUrl(BString parameter)
  {
    invoke(populateFromUrl, parameter, null);
  }
  //endregion

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpAddress.class);
  //endregion

  //region Construction

  public BHttpAddress()
  {
  }

  // Sets the four address properties in order with no validation; a blank address is only rejected
  // later, when buildUrl runs.
  public BHttpAddress(BHttpMode mode, String address, int port, String path)
  {
    setMode(mode);
    setHostAddress(address);
    setPort(port);
    setPath(path);
  }
  //endregion

  //region Component Lifecycle

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return ParentLegal.is(this, parent, BIHttpCommClient.TYPE);
  }

  @Override
  public void started()
  {
    // Because "/" is not empty, isConfigured() is false here only when the host is empty, so only
    // a fresh address with no host and the default path is changed; any address with a host or a
    // custom path keeps its values.
    if (isRunning() && !isConfigured() && getPath().equalsIgnoreCase(path.getDefaultValue().toString()))
    {
      // Searches the ancestors for an options supplier; when none is found the path stays "/".
      BIHttpOptionsSupplier optionsSupplier = (BIHttpOptionsSupplier)(DrUtil.getParent(this, BIHttpOptionsSupplier.TYPE));
      if (optionsSupplier != null)
      {
        setPath(optionsSupplier.getDefaultPath());
      }
    }
  }

  @Override
  public void changed(Property property, Context context)
  {
    // The null-context check limits auditing to edits made without a context, and isRunning skips
    // changes made before the component runs; changes to other slots are never audited.
    if (isRunning()
     && context == null
     && (property.equals(mode)
      || property.equals(hostAddress)
      || property.equals(port)
      || property.equals(path)))
    {
      HttpClientUtils.auditAddressChange(this, null);
    }
  }
  //endregion

  //region Actions

  public void doPopulateFromUrl(BString urlString)
  {
    HttpClientUtils.populateFromUrl(this, urlString.toString());
  }

  //endregion

  //region Addressing

  /**
   * Determines if the address is sufficiently populated for communication
   * @return {@code true} if all mandatory fields have non-empty values.
   */
  public boolean isConfigured()
  {
    return !getHostAddress().isEmpty() && !getPath().isEmpty();
  }


  /**
   * Retrieves the URL that should be used to communicate with this HTTP address depending on the specified request
   * method and parameters.
   *
   * @param method
   *   the method to be used in the request
   * @param parameters
   *   the parameters to be used in the request
   * @return
   *   the URL that should be used with this HTTP address
   * @throws MalformedURLException
   *   if the URL cannot be built based on the address components
   */
  public URL getUrl(BHttpRequestMethod method, BHttpParameters parameters) throws MalformedURLException
  {
    return new URL(buildUrl(method, parameters));
  }

  private String buildUrl(BHttpRequestMethod method, BHttpParameters parameters) throws MalformedURLException
  {
    // Trimming first means a whitespace-only host is rejected as well as an empty one.
    if (getHostAddress().trim().length() < 1) { throw new MalformedURLException("Address too short"); }

    StringBuilder url = new StringBuilder(buildUrlBase());

    // Only GET puts parameters in the URL; for any other method, or for an empty parameter map,
    // the URL is the base alone.
    if (method == BHttpRequestMethod.get
     && !parameters.asMap()
                   .isEmpty())
    {
      url.append('?').append(buildParameterString(parameters));
    }

    Log.logFine(Log.MAIN_LOGGER, () -> "Full url: " + url, parameters);

    return url.toString();
  }

  public String buildUrlBase()
  {
    // The scheme comes from the mode and from isWebSocket(), so the same mode can give a different
    // scheme when the address sits under a WebSocket client.
    StringBuilder url = new StringBuilder(getMode().getModeString(isWebSocket()))
      .append("://")
      .append(getHostAddress().trim());

    // Example: host " h " with port 8443 and path "/api" gives "<scheme>://h:8443/api"; with port
    // -1 it gives "<scheme>://h/api".
    if (getPort() > -1)
    {
      url.append(':')
         .append(getPort());
    }

    // Ensures one leading slash: path "api" becomes "/api", an empty path becomes "/", and "/api"
    // is appended unchanged.
    if (getPath().isEmpty() || getPath().charAt(0) != '/')
    {
      url.append('/');
    }

    url.append(getPath());

    return url.toString();
  }

  public static String buildParameterString(BHttpParameters parameters)
  {
    return parameters.asMap()
      .entrySet()
      .stream()
      .map(entry -> {
        // Each entry gets its own builder, so an encoding failure affects only that entry.
        StringBuilder paramBuilder = new StringBuilder();
        try
        {
          // The key is slot-unescaped before URL-encoding, so slot-name escaping is not encoded a
          // second time; for example key "a b" with value "x&y" encodes to "a+b=x%26y".
          return paramBuilder
            .append(URLEncoder.encode(SlotPath.unescape(entry.getKey()), StandardCharsets.UTF_8.name()))
            .append('=')
            .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name()));
        }
        catch (UnsupportedEncodingException e)
        {
          Log.logStack(Level.WARNING, Log.MAIN_LOGGER, "Building URL", e, parameters);
          // On failure the entry contributes whatever had been appended before the exception, and
          // it is still joined with '&' to the others.
          return paramBuilder.toString();
        }
      })
      .collect(Collectors.joining("&"));
  }
  //endregion

  boolean isWebSocket()
  {
    // True only while running and directly under a BWebsocketClient.
    return isRunning()
        && getParent() instanceof BWebsocketClient;
  }

  @Override
  public String identifierForLogs()
  {
    // Logs identify the address by its base URL, which never contains query parameters.
    return buildUrlBase();
  }

  @Override
  public String toString(Context context)
  {
    // The display string differs from buildUrlBase: the scheme always uses the non-WebSocket form,
    // the host is not trimmed, the port is left out when it is the mode's default service port,
    // and the path is appended with no leading slash added.
    StringBuilder builder = new StringBuilder(getMode().getModeString(false))
      .append("://")
      .append(getHostAddress());

    if (!HttpClientUtils.isDefaultServicePort(this))
    {
      builder.append(':').append(getPort());
    }

    return builder
      .append(getPath())
      .toString();
  }
  
  @Override
  public BIcon getIcon() { return BIcon.std("gears.png"); }
}
