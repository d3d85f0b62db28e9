package com.branerio.httpClient.datatypes.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;

import javax.baja.security.BUsernameAndPassword;

/**
 * HTTP Digest access authentication (RFC 7616) for one challenge.
 * <p>
 * The helper takes the server's WWW-Authenticate value, picks the first Digest challenge with a
 * supported algorithm (MD5, which applies when none is named, SHA-256, and their -sess forms) and
 * then builds an Authorization value for each request. Every value uses a fresh random cnonce and
 * the next nonce count; a {@code nextnonce} from Authentication-Info replaces the nonce and starts
 * the count again. Only the "auth" quality of protection is used; a challenge without qop gets the
 * RFC 2069 form without nc and cnonce.
 */
public final class HttpDigestHelper
{
  /**
   * @param challenge the WWW-Authenticate header value
   * @param host the challenged host, used in error messages
   * @param port the challenged port, used in error messages
   * @param path the request path, sent as the digest uri
   * @param method the request method in upper case, e.g. "GET"
   * @throws IllegalArgumentException if the value holds no usable Digest challenge
   */
  public HttpDigestHelper(String challenge, String host, int port, String path, String method)
  {
    HttpClientAuthMessage digest = null;
    // Challenges are tried in header order. One without a nonce or with an unsupported algorithm
    // is passed over: in "Digest algorithm=SHA-512-256, nonce=a, Digest nonce=b" the second is
    // picked.
    for (HttpClientAuthMessage message : HttpClientAuthMessage.decodeAll(challenge))
    {
      if ("Digest".equalsIgnoreCase(message.getScheme())
          && message.getParameter("nonce") != null
          && hashName(algorithmOf(message)) != null)
      {
        digest = message;
        break;
      }
    }
    if (digest == null)
    {
      throw new IllegalArgumentException("No supported Digest challenge from " + host + ':' + port + ": " + challenge);
    }

    // A missing realm is hashed and sent as an empty string.
    realm = Objects.toString(digest.getParameter("realm"), "");
    nonce = digest.getParameter("nonce");
    opaque = digest.getParameter("opaque");
    // The algorithm parameter is echoed only when the server named one.
    algorithmParam = digest.getParameter("algorithm");
    final String algorithm = algorithmOf(digest);
    hashName = hashName(algorithm);
    // Case is ignored, so MD5-sess and md5-SESS both select the session form.
    session = algorithm.toUpperCase(Locale.ROOT).endsWith("-SESS");

    // The decoder has already unquoted the list, so qop="auth,auth-int" arrives as auth,auth-int
    // and is split here.
    final String qopOptions = digest.getParameter("qop");
    if (qopOptions == null)
    {
      // Without qop, the request digest and the header leave out nc, cnonce and qop.
      qop = null;
    }
    else if (Arrays.stream(qopOptions.split(",")).anyMatch(q -> "auth".equalsIgnoreCase(q.trim())))
    {
      qop = "auth";
    }
    else
    {
      // auth-int would need the entity body, which is not known here.
      throw new IllegalArgumentException("Unsupported qop \"" + qopOptions + "\" from " + host + ':' + port);
    }

    // The digest uri must match the request target, which always starts with a slash.
    this.uri = path.startsWith("/") ? path : '/' + path;
    // The method enters HA2 as given, so it must match the request line, hence the upper case.
    this.method = method;
  }

  /**
   * Builds the Authorization header value for the next request.
   *
   * @param credentials the user name and password to answer the challenge with
   * @return the value, starting with "Digest "
   */
  public synchronized String createAuthString(BUsernameAndPassword credentials)
  {
    final String username = credentials.getUsername();
    final String password = credentials.getPassword().getValue();
    final String cnonce = newCnonce();
    // The count rises before use, so the first value after a challenge or a nextnonce carries
    // nc=00000001. A count of 26 gives 0000001a.
    nonceCount++;
    final String nc = String.format("%08x", nonceCount);

    final String ha1;
    if (session)
    {
      // For the -sess algorithms the session key is made once, from the first request after the
      // challenge, and kept for later requests.
      if (sessionKey == null)
      {
        // H(H(user:realm:password):nonce:cnonce), using the cnonce of that first request.
        sessionKey = hash(hashName, hash(hashName, username + ':' + realm + ':' + password) + ':' + nonce + ':' + cnonce);
      }
      ha1 = sessionKey;
    }
    else
    {
      ha1 = hash(hashName, username + ':' + realm + ':' + password);
    }
    // The request digest: KD(HA1, nonce:nc:cnonce:qop:HA2), or KD(HA1, nonce:HA2) without qop,
    // where HA2 = H(method:uri).
    final String ha2 = hash(hashName, method + ':' + uri);
    final String response = hash(hashName, ha1 + ':' + nonce + ':' + (qop == null ? "" : nc + ':' + cnonce + ':' + qop + ':') + ha2);

    final StringBuilder value = new StringBuilder("Digest ");
    value.append("username=").append(quote(username))
         .append(", realm=").append(quote(realm))
         .append(", nonce=").append(quote(nonce))
         .append(", uri=").append(quote(uri));
    if (algorithmParam != null)
    {
      // Echoed unquoted, in the spelling the server used.
      value.append(", algorithm=").append(algorithmParam);
    }
    if (qop != null)
    {
      // qop and nc go unquoted; the other values are quoted.
      value.append(", qop=").append(qop)
           .append(", nc=").append(nc)
           .append(", cnonce=").append(quote(cnonce));
    }
    value.append(", response=").append(quote(response));
    // opaque is returned unchanged whenever the server sent one.
    if (opaque != null)
    {
      value.append(", opaque=").append(quote(opaque));
    }
    return value.toString();
  }

  /**
   * Takes the next nonce from an Authentication-Info header value, when it names one; the nonce
   * count then starts again.
   *
   * @param authenticationInfo the Authentication-Info header value
   */
  public synchronized void update(String authenticationInfo)
  {
    // A null or blank value throws IllegalArgumentException from the decoder, so the header must
    // be present.
    final String nextNonce = HttpClientAuthMessage.decodeMessageFromString(authenticationInfo).getParameter("nextnonce");
    if (nextNonce != null && !nextNonce.isEmpty())
    {
      nonce = nextNonce;
      // nc restarts at 00000001 with the new nonce.
      nonceCount = 0;
    }
  }

  private static String algorithmOf(HttpClientAuthMessage challenge)
  {
    final String algorithm = challenge.getParameter("algorithm");
    // An absent or empty algorithm means MD5.
    return algorithm == null || algorithm.isEmpty() ? "MD5" : algorithm;
  }

  /**
   * @return the JDK digest name of a Digest algorithm, or null when it is not supported
   */
  private static String hashName(String algorithm)
  {
    // "sha-256-sess" becomes SHA-256. Any base other than MD5 or SHA-256 gives null.
    final String base = algorithm.toUpperCase(Locale.ROOT).replaceFirst("-SESS$", "");
    return base.equals("MD5") || base.equals("SHA-256") ? base : null;
  }

  private static String hash(String hashName, String data)
  {
    try
    {
      // HexFormat.of() writes lower-case hex: 32 characters for MD5 and 64 for SHA-256.
      return HEX.formatHex(MessageDigest.getInstance(hashName).digest(data.getBytes(StandardCharsets.UTF_8)));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException("Digest algorithm not available: " + hashName, e);
    }
  }

  private static String newCnonce()
  {
    // 16 random bytes give a 32-character hex cnonce.
    final byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    return HEX.formatHex(bytes);
  }

  private static String quote(String value)
  {
    // Backslashes are escaped before quotes, because the other order would double the backslash
    // added for each quote. a"b becomes "a\"b".
    return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  private static final HexFormat HEX = HexFormat.of();
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String realm;
  private final String opaque;
  private final String algorithmParam;
  private final String hashName;
  private final boolean session;
  private final String qop;
  private final String uri;
  private final String method;

  /**
   * nonce and nonceCount change after construction, and only the synchronized methods read and
   * write them.
   */
  private String nonce;
  private int nonceCount;
  /**
   * Null until the first request of a -sess algorithm.
   */
  private String sessionKey;
}
