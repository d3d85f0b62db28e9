package com.branerio.httpClient.util;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.TrustManagerBuilder;
import com.tridium.sys.Nre;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.auth.HttpClientAuthMessage;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.exception.HttpCommRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.baja.naming.SlotPath;
import javax.baja.net.Http;
import javax.baja.security.BIProtected;
import javax.baja.security.SecurityAuditEvent;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.InvalidEnumException;
import javax.baja.util.Lexicon;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * A Utilities class for the HttpClient.
 *
 */
public final class HttpClientUtils
{
  private HttpClientUtils() { }

  /**
   * Maximum length of the path hint added to a duplicate client display name;
   * longer hints are abbreviated.
   */
  public static final int MAX_CLIENT_HINT = 40;
  
  /**
   * The default media type fallback value.
   */
  public static final String DEFAULT_MIME_TYPE = "text/plain";

  /**
   * Transforms the headers to a map of headers with comma-joined values.
   */
  public static Map<String, String> headerMultiMapToMap(Map<String, List<String>> headers)
  {
    if (headers == null || headers.isEmpty())
    {
      return Collections.emptyMap();
    }
    // Collectors.toMap throws on a duplicate key and on a null value, so a header whose value list
    // is null fails here rather than being skipped.
    return headers.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, (entry) -> String.join(",", entry.getValue())));
  }
  
  /**
   * Renders headers for logs with every value masked after its third character, so secrets in auth
   * or cookie headers never reach the log in full; a null map gives "[]".
   */
  public static String safeHeadersForLogging(Map<String, List<String>> headers)
  {
    StringBuilder loggable = new StringBuilder("[");
    if(headers != null) 
    {
      // Each value ends with ", ", so the output keeps a trailing separator, e.g. {Auth=[Bearer
      // xyz]} gives "[Auth: Bea*******, ]".
      headers.forEach((key, values) -> {
        loggable.append(key).append(": ");
        values.forEach((value) -> {
          obfuscate(loggable, value);
          loggable.append(", ");
        });
      });
    }
    loggable.append(']');
    return loggable.toString();
  } 

  /**
   * Keeps the first three characters and replaces every later one with '*', so the masked value
   * keeps its length; values of three characters or fewer are written unmasked.
   */
  private static void obfuscate(StringBuilder stringBuilder, String value)
  {
    for (int i = 0; i < value.length(); i++)
    {
      if (i < 3)
      {
        stringBuilder.append(value.charAt(i));
      }
      else
      {
        stringBuilder.append('*');
      }
    }
  }

  /**
   * Splits the header value into key={value} pairs.
   * @param pairs The value of the header.
   * @return The pairs.
   */
  public static List<String> getHeaderTokens(final String pairs)
  {
    // A null argument throws here; an empty string gives an empty list instead of the single empty
    // token split would return.
    if (!pairs.isEmpty())
    {
      return Arrays.asList(pairs.split(";"));
    }
    return Collections.emptyList();
  }

  /**
   * Splits the first key=value pair of the header value into its parts.
   * @param headerVal the header value containing all the key value pairs.
   * @return The parts of the first pair, or empty if it has no value.
   */
  public static Optional<String[]> getFirstHeaderTokenPair(final String headerVal)
  {
    List<String> tokens = getHeaderTokens(headerVal);
    String firstTokenPair = tokens.isEmpty() ? "" : tokens.get(0);
    // Only the first "=" splits, so "a=b=c" gives "a" and "b=c"; "a=" has no value.
    String[] firstTokenArr = firstTokenPair.split("=", 2);
    if (firstTokenArr.length > 1 && !firstTokenArr[1].isEmpty())
    {
      return Optional.of(firstTokenArr);
    }
    return Optional.empty();
  }

  /**
   * Upper-cases the first character of a name.
   * e.g. i -> I
   *
   */
  public static String capitalizeFirstChar(String name)
  {
    // Throws on an empty string, since substring(0, 1) needs at least one character.
    return name.substring(0, 1).toUpperCase() + name.substring(1);
  }
  
  public static final int HTTP_DEFAULT_PORT = 80;
  public static final int HTTPS_DEFAULT_PORT = 443;

  /**
   * Checks whether the port is the "default" for the mode.
   * Default service port varies by communication mode.
   */
  public static boolean isDefaultServicePort(BHttpAddress address)
  {
    return address.getPort() == address.getMode().getDefaultServicePort();
  }

  /**
   * Populates a BHttpAddress from a url string.
   *
   *
   * @param urlString the url string
   */
  public static void populateFromUrl(BHttpAddress address, String urlString)
  {
    // Addresses not yet running are left untouched, so parsing only changes a live component.
    if (!address.isRunning())
    {
      return;
    }
    try
    {
      URL url = new URL(urlString);
      String protocol = url.getProtocol();

      try
      {
        address.setMode(BHttpMode.makeForScheme(protocol));
      }
      catch (InvalidEnumException e)
      {
        throw new BajaRuntimeException("Unsupported url protocol: " + protocol);
      }

      address.setHostAddress(url.getHost());

      int port = url.getPort();
      // URL reports -1 when the string has no explicit port, so the mode's default port is stored
      // instead, e.g. 443 for an https url.
      if (port == -1)
      {
        port = address.getMode().getDefaultServicePort();
      }
      address.setPort(port);
      address.setPath(url.getPath());

      populateParameters(address, url.getQuery());
    }
    catch (MalformedURLException e)
    {
      // java.net.URL has no handler for ws or wss, so those schemes fall back to URI parsing; any
      // other malformed string is an error.
      if (urlString.toLowerCase().startsWith("ws"))
      {
        populateFromUri(address, urlString);

      }
      else
      {
        throw new BajaRuntimeException(String.format(
          "Invalid url string: %s, error: %s",
          urlString, e.getMessage()));
      }

    }
  }

  /**
   * Populates a BHttpAddress from a uri string.
   *
   *
   * @param uriString the uri string
   */
  public static void populateFromUri(BHttpAddress address, String uriString)
  {
    try
    {
      URI uri = new URI(uriString);

      String scheme = uri.getScheme();

      try
      {
        address.setMode(BHttpMode.makeForScheme(scheme));
      }
      catch (InvalidEnumException e)
      {
        throw new BajaRuntimeException("Unsupported uri scheme: " + scheme);
      }
      address.setHostAddress(uri.getHost());

      int port = uri.getPort();
      if (port == -1)
      {
        port = address.getMode().getDefaultServicePort();
      }
      address.setPort(port);
      address.setPath(uri.getPath());

      populateParameters(address, uri.getQuery());

    }
    catch (URISyntaxException e)
    {
      throw new BajaRuntimeException(String.format(
        "Invalid uri string: %s, error: %s", uriString, e.getMessage()));
    }
  }

  /**
   * Replaces the parameters of the parent client with those of the query.
   *
   * @param address the address
   * @param query the query input string
   */
  private static void populateParameters(BHttpAddress address, String query)
  {
    if (query != null && !query.isEmpty())
    {
      BIHttpCommClient client = getParent(address, BIHttpCommClient.class);
      if (client != null)
      {
        // All existing client parameters are cleared before the query is applied, so the query
        // fully replaces them; without a parent client the query is ignored.
        client.getParameters().removeAll();
        // k1=v1&k2=v2
        Pattern.compile("&").splitAsStream(query)
          .map(paramPair -> Arrays.copyOf(paramPair.split("=", 2), 2))
          .forEach(
            (paramArray) -> client.getParameters().add(
              SlotPath.escape(
                decodeUrl(
                  paramArray[0])),
              BString.make(
                decodeUrl(
                  paramArray[1]))));
      }
    }
  }

  /**
   * Decode a URL.
   * This should really never fail as charset passed is UTF-8.
   *
   * @param encoded encoded URL part.
   * @return decoded URL part.
   */
  private static String decodeUrl(String encoded)
  {
    try
    {
      return encoded == null ? "" : URLDecoder.decode(encoded, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new BajaRuntimeException("UTF-8 is a required encoding", e);
    }
  }

  public static final Pattern JSON_PATTERN = Pattern.compile("[{\\[].*", Pattern.DOTALL);
  private static final Pattern TEXT_PATTERN = Pattern.compile(".*\\p{ASCII}+.*");
  public static final Lexicon LEX = Lexicon.make(HttpClientUtils.class);

  /**
   * Reads 16 bytes of the stream to make a quick guess at the content type.
   *
   * @param is the input stream.
   * @return a content type in the cases of JSON, HTML and Text (ASCII) only.
   * @throws IOException if there is an issue reading the stream.
   */
  public static String deriveTextContentType(InputStream is) throws IOException
  {
    String contentType = null;
    // Only up to 16 bytes are sampled, and read may return fewer, so the guess rests on that first
    // chunk; those bytes are consumed from the stream.
    byte[] data = new byte[16];
    int read = is.read(data);
    if (read != -1) {
      // A multi-byte UTF-8 character cut at the 16-byte edge decodes to a replacement character,
      // which does not stop the patterns below from matching.
      String content = new String(data, 0, read, StandardCharsets.UTF_8);
      // JSON is checked first because text starting with '{' or '[' would also match the
      // plain-text pattern.
      if (JSON_PATTERN.matcher(content).matches())
      {
        contentType = "application/json";
      }
      else if (isHtml(content))
      {
        contentType = "text/html";
      }
      else if (TEXT_PATTERN.matcher(content).matches())
      {
        contentType = "text/plain";
      }
    }
    if (contentType != null)
    {
      // A detected type always gets the UTF-8 charset suffix, e.g. "application/json;
      // charset=UTF-8"; an empty stream or no match gives "".
      contentType += HttpSpec.UTF8_CHARSET;
    }
    else
    {
      contentType = "";
    }
    return contentType;
  }

  /**
   * Updates the current fault string with the messages of the exception chain.
   * Messages of HttpComm exceptions are appended, followed by the type and message of the first other cause.
   *
   * @param fault the current fault string.
   * @param exception the exception.
   * @return the updated fault.
   */
  public static String updateFaultWithException(String fault, Exception exception)
  {
    if (exception != null && exception.getMessage() != null)
    {
      StringBuilder faultBuilder = new StringBuilder(fault);
      if (faultBuilder.length() > 0)
      {
        faultBuilder.append(", ");
      }
      Throwable cause;
      // Walks down the cause chain while the cause is an HttpComm exception, appending each
      // message, and stops at the first cause of any other type.
      for (cause = exception; cause instanceof HttpCommException || cause instanceof HttpCommRuntimeException; cause = cause.getCause())
      {
        faultBuilder.append(cause.getMessage()).append(' ');
      }
      // Null here means the chain ended inside HttpComm exceptions, so no foreign cause is added.
      if (cause != null)
      {
        faultBuilder.append(cause.getClass().getSimpleName()).append(" - ").append(cause.getMessage());
      }
      return faultBuilder.toString().trim();
    }
    return fault;

  }

  /**
   * Is this data a basic html document?
   * Identifies only the most basic properties.
   *
   * @param data the document start
   * @return Whether it is a html document or not.
   */
  private static boolean isHtml(String data)
  {
    // Fifteen characters is exactly the length of "<!doctype html>", the longer of the two
    // markers.
    int samplelength = Integer.min(15, data.length());
    String sample = data.substring(0, samplelength).toLowerCase();
    return sample.startsWith("<!doctype html>") || sample.startsWith("<html>");
  }

  /**
   * Get the reason phrase for a response code.
   *
   * @return the reason phrase associated with this request.
   */
  public static String getReasonPhrase(int responseCode)
  {
    // Codes below 1000 are taken as HTTP status codes; 1000 and above as WebSocket close codes,
    // where 1000 is the normal closure.
    if (responseCode < 1000)
    {
      return Http.getReasonPhrase(responseCode);
    }
    else if (responseCode == 1000)
    {
      return LEX.getText("ws.normal.closure");
    }
    else
    {
      return LEX.getText("ws.status") + ' ' + responseCode;
    }
  }

  /**
   * Read the token from the auth header.
   *
   * @param authHeaderValue the auth header value.
   * @param token the token to read.
   * @param decode need to base64 decode the token value?
   * @return the token value, or empty if it could not be read.
   */
  public static Optional<String> readOptionalTokenFromAuthHeader(String authHeaderValue, String token, boolean decode)
  {
    try
    {
      // Any failure, including a missing token or bad base64, becomes an empty Optional.
      return Optional.of(readTokenFromAuthHeader(authHeaderValue, token, decode));
    }
    catch (Exception e)
    {
      return Optional.empty();
    }
  }


  /**
   * Read the token from the auth header.
   *
   * @param authHeaderValue the auth header value.
   * @param token the token to read.
   * @param decode need to base64 decode the token value?
   * @return the token value.
   */
  public static String readTokenFromAuthHeader(String authHeaderValue, String token, boolean decode)
  {
    HttpClientAuthMessage authMessage = HttpClientAuthMessage.decodeMessageFromString(authHeaderValue);
    String val = authMessage.getParameter(token);
    if (val == null)
    {
      throw new BajaRuntimeException("Missing token: " + token);
    }
    if(decode) 
    {
      val = fromBase64(val);
    }
    return val;
  }

  /**
   * Adds a security audit event for a changed address.
   *
   * @param address the address changed.
   * @param context the user context for the change, may be null.
   */
  public static void auditAddressChange(BHttpAddress address, @Nullable Context context)
  {
    String auditMessage = String.format("The http client address %s has been changed to %s", address.getSlotPath(), address);
    // The user is read from the context without a null check, so a context must carry a user.
    String auditUser = context != null ? context.getUser().toString() : "unknown";
    Nre.getSecurityAuditor().audit(new SecurityAuditEvent("Changed", auditUser, auditMessage));
  }

  /**
   * Obtains the complex (if found) that matches the parent type to seek.
   * This is helpful for retrieving a parent of a particular type i.e. if an
   * implementation of a class must access it.
   *
   * @param <T> the type to seek.
   * @param complex the child to look up.
   * @param parentTypeToSeek the parent type to obtain.
   * @return the parent or null.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getParent(BComplex complex, Class<T> parentTypeToSeek)
  {
    // Climbs from the complex's direct parent upward; the complex itself is never matched, and
    // null means the root was reached without a match.
    while (true)
    {
      BComplex parent = complex.getParent();
      if (parent == null)
      {
        return null;
      }
      if (parentTypeToSeek.isAssignableFrom(parent.getType().getTypeClass()))
      {
        return (T) parent;
      }
      complex = parent;
    }
  }

  /**
   * Convenience method to update all the consumers with the consumable at the specified component
   * and, recursively, its child components.
   *
   */
  public static void updateConsumers(BComponent component, HttpConsumable consumable)
  {
    // Consumers directly under this component are updated before recursing into its child
    // components, so updates run depth-first from the top.
    BIHttpConsumer[] consumers = component.getChildren(BIHttpConsumer.class);
    Arrays.stream(consumers).forEach((consumer) -> consumer.consume(consumable));
    Arrays.stream(component.getChildComponents()).forEach((child) -> updateConsumers(child, consumable));
  }

  /**
   * Constructs the {@link X509TrustManager} that niagara uses to validate the certificate chain.
   *
   * @return the trust manager.
   * @throws IOException if there is problem with the certificate database.
   */
  public static X509TrustManager getTrustManager() throws IOException
  {
    CoreCryptoManager coreCryptoManager = CoreCryptoManager.get();
    CertificateChainValidator certificateChainValidator = new CertificateChainValidator();
    // Trust anchors are rebuilt from the crypto manager on every call, so each trust manager
    // reflects the current certificate database.
    certificateChainValidator.rebuildTrustAnchors(coreCryptoManager);
    Set<TrustAnchor> trustAnchors = certificateChainValidator.getTrustAnchors();
    TrustManager[] managers = TrustManagerBuilder.getTrustManagers(trustAnchors);
    if(managers.length > 0 && managers[0] instanceof X509TrustManager) 
    {
      return (X509TrustManager)managers[0];
    }
    else 
    {
      throw new IOException("Failed to construct trust manager");
    }
  }

  public static String fromBase64(String val) 
  {
    // Uses the URL-safe alphabet; input with '+' or '/' from standard base64 throws
    // IllegalArgumentException.
    return new String(Base64.getUrlDecoder().decode(val), StandardCharsets.UTF_8);
  }
  
  public static String toBase64(String val) 
  {
    // Output is URL-safe and unpadded, e.g. "a" encodes to "YQ" rather than "YQ==".
    return Base64.getUrlEncoder().withoutPadding().encodeToString(val.getBytes(StandardCharsets.UTF_8));
  }

  public static final BIcon HTTP_EXP_ICON = BIcon.make(BIcon.std("web.png"),
    BIcon.make("module://icons/x16/badges/export.png"));
  public static final BIcon HTTP_IMP_ICON = BIcon.make(BIcon.std("web.png"),
    BIcon.make("module://icons/x16/badges/import.png"));

  /**
   * Finds all client handles and their display names.
   * Their names need to be unique,
   * if a client shares a name with another a path component is added.
   *
   * @param context cx to use in determining user access rights.
   * @return the map of handle to display name.
   */
  public static Map<String, String> findAllClients(Context context)
  {
    // The list is shared through the stream, so whichever client is handled first keeps the plain
    // name and later duplicates get a path hint.
    List<String> clientNames = new ArrayList<>();
    return HttpClientRegister
      .getClients()
      .stream()
      .map(BComponent.class::cast)
      .filter((client) -> hasReadPermission(client, context))
      .collect(Collectors.toMap(
      (comp) -> comp.getHandleOrd().toString(),
      (comp) -> getUniqueClientDisplayName(comp, clientNames, context)));
  }

  private static String getUniqueClientDisplayName(BComponent component, List<String> clientNames, Context cx)
  {

    String displayName = component.getDisplayName(cx);
    if (clientNames.contains(displayName))
    {
      String slotPath = component.getSlotPath().getBody();
      // The hint is the slot path with its last segment removed, i.e. the parent's path; a client
      // at the root gives "" and becomes "/".
      String hint = slotPath.substring(0, slotPath.lastIndexOf('/'));
      hint = StringUtils.abbreviate(hint, hint.length(), MAX_CLIENT_HINT);
      hint = hint.isEmpty() ? "/" : hint;
      // A hint is added only on a clash, and the hinted name is itself recorded, so a third
      // identical client can clash with it too.
      displayName += '(' + hint + ')';
    }
    clientNames.add(displayName);
    return displayName;
  }

  private static boolean hasReadPermission(Object obj, Context cx)
  {
    if (obj instanceof BIProtected)
    {
      return ((BIProtected) obj).getPermissions(cx).hasOperatorRead();
    }
    // Objects that are not protected are always treated as readable.
    return true;
  }
  
  /**
   * Wait for a set number of engine cycles.
   * 
   * DO NOT CALL THIS FROM THE ENGINE THREAD AS THE ENGINE WONT CYCLE.
   * 
   * @param cycles to wait for
   */
  public static void waitForEngineCycles(int cycles)
  {
    int cyclesBefore = Nre.getEngineManager().getCycles();
    // Counts cycles relative to the start, so it waits for that many new cycles; zero or negative
    // returns at once.
    while (Nre.getEngineManager().getCycles() - cyclesBefore < cycles)
    {
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        Log.logWarning(Log.MAIN_LOGGER, "Waiting for engine cycles", e);
        // The interrupt is kept for the caller, and the wait ends.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
