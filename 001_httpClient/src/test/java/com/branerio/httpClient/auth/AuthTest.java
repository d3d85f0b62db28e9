/*
 * Checks each authenticator type of BHttpClient against loopback servers. It covers Basic and
 * Bearer headers over both transports, refusal of header schemes over plain HTTP, a Digest
 * exchange that reuses and clears its session, a SCRAM-SHA-256 login followed by bearer tokens,
 * challenges without a WWW-Authenticate header, and a cookie borrowed from another client. One
 * station serves the whole class, and each test mounts fresh clients through client(), sends with
 * BehindLicence.send and inspects what the server recorded. The digest and scram handlers are
 * instance methods whose fields keep the server side of an exchange between requests, so they
 * depend on requests arriving in order within one test.
 */
package com.branerio.httpClient.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.BHttpClient;
import com.branerio.httpClient.BehindLicence;
import com.branerio.httpClient.Loopback;
import com.branerio.httpClient.Loopback.Reply;
import com.branerio.httpClient.Loopback.Req;
import com.branerio.httpClient.TestStation;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.comm.client.ResponseHeaders;
import com.branerio.httpClient.datatypes.auth.BBasicHttpAuth;
import com.branerio.httpClient.datatypes.auth.BBearerTokenAuth;
import com.branerio.httpClient.datatypes.auth.BHttpDigestAuth;
import com.branerio.httpClient.datatypes.auth.BNiagaraScramShaDigestAuth;
import com.branerio.httpClient.datatypes.auth.BResponseCookieAuth;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.util.HttpClientUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.util.BTypeSpec;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Authenticated sends. The stand-in licence manager always refuses, so sends run from just behind
 * LicenseUtil.licenseCheck() (BehindLicence); the full send action gives the licence fault (checked once).
 */
class AuthTest
{
  /**
   * Shared by every test in the class: clients that client() mounts in one test are added to it
   * and are not removed by these tests.
   */
  private static TestStation station;

  @BeforeAll
  static void start()
  {
    station = TestStation.start();
  }

  @AfterAll
  static void stop()
  {
    station.close();
  }

  /**
   * A running client for the server at /data, its authenticator set to the given type (config made by changed).
   * No write on start: its failed (unlicensed) send would reach the auth configs and health at a random moment.
   */
  private static BHttpClient client(final Loopback server, final BHttpMode mode, final String authType)
  {
    final BHttpClient c = new BHttpClient();
    c.getHttpTuningPolicy().setWriteOnStart(false);
    c.getAddress().setMode(mode);
    c.getAddress().setHostAddress("127.0.0.1");
    c.getAddress().setPort(server.port());
    c.getAddress().setPath("/data");
    // The authenticator type is set only after the client is mounted. config() then casts whatever
    // config that produced.
    station.add(null, c);
    c.getAuthenticator().setAuthType(BTypeSpec.make("httpClient:" + authType));
    return c;
  }

  private static <T> T config(final BHttpClient c, final Class<T> type)
  {
    // Class.cast throws ClassCastException when the config is not of the requested class, so a
    // wrong type name fails the test during setup rather than at the assertion.
    return type.cast(c.getAuthenticator().getConfig());
  }

  private static String auth(final Req r)
  {
    // The scram handler wraps this in String.valueOf, so a request without the header compares as
    // the text "null" instead of failing on a null receiver.
    return r.header("Authorization");
  }

  @Test
  void basicAndBearerThroughBothTransports() throws Exception
  {
    try (HttpsLoopback server = new HttpsLoopback())
    {
      // Each pass mounts two new clients and switches their transport after mounting. The
      // assertion below confirms the comm really changed, so the header checks apply to that
      // transport.
      for (final String transport : new String[] { "OkHttpTransport", "UrlConnectionHttpTransport" })
      {
        final BHttpClient basic = client(server, BHttpMode.secure, "BasicHttpAuth");
        basic.getTransport().setTransportType(BTypeSpec.make("httpClient:" + transport));
        assertEquals(transport, basic.getTransport().getComm().getType().getTypeName());
        config(basic, BBasicHttpAuth.class).setUsernameAndPassword(new BUsernameAndPassword("user", "pa:ss"));
        assertEquals("hello", BehindLicence.send(basic), transport + " " + basic.getHealth().getFaultCause());
        // The password holds a colon. The expected value is the Base64 of username, colon and
        // password taken as they are, which is the Basic scheme's format.
        assertEquals("Basic dXNlcjpwYTpzcw==", auth(server.last()), transport);

        final BHttpClient bearer = client(server, BHttpMode.secure, "BearerTokenAuth");
        bearer.getTransport().setTransportType(BTypeSpec.make("httpClient:" + transport));
        config(bearer, BBearerTokenAuth.class).setToken(BPassword.make("tok-1"));
        assertEquals("hello", BehindLicence.send(bearer), transport);
        assertEquals("Bearer tok-1", auth(server.last()), transport);
      }

      // the full action stops at the licence check
      final int before = server.requests.size();
      // A request count equal to the one taken before this send shows the action was stopped
      // before any connection was made.
      final BHttpClient full = client(server, BHttpMode.secure, "BearerTokenAuth");
      full.send();
      assertTrue(TestStation.await(() -> full.getHealth().getFaultCause().contains("not licensed")));
      assertEquals(before, server.requests.size());
    }
  }

  @Test
  void headerSchemesRefusedOverHttp() throws Exception
  {
    try (Loopback server = new Loopback())
    {
      // Every header-based scheme must be refused when the client's mode is insecure.
      for (final String type : new String[] { "BasicHttpAuth", "BearerTokenAuth", "HttpDigestAuth", "NiagaraScramShaDigestAuth" })
      {
        final BHttpClient c = client(server, BHttpMode.insecure, type);
        // A refused send returns an empty body. The empty request list checked after the loop
        // shows the refusal happens before connecting.
        assertEquals("", BehindLicence.send(c));
        assertTrue(c.getHealth().getFaultCause().contains(type + " requires HTTPS"), c.getHealth().getFaultCause());
      }
      assertTrue(server.requests.isEmpty());
    }
  }

  // Digest server: challenges with nonce n<k> (algorithm as set), checks the response digest, hands out nextnonce.
  private int nonces;
  /**
   * The nonce the server currently accepts, replaced on every challenge and every success, so a
   * request carrying an older nonce gets "bad digest".
   */
  private String nonce;
  /**
   * Null means the challenge names no algorithm and MD5 is used to check responses. The digest
   * test sets SHA-256 partway through.
   */
  private String algorithm;

  private Reply digest(final Req r)
  {
    // params yields an empty map when there is no Authorization header or it is not Digest, and
    // that case is answered with a fresh challenge.
    final Map<String, String> p = params(auth(r));
    if (p.isEmpty())
    {
      // Pre-increment numbers nonces from 1. In the digest test, the first challenge hands out n1,
      // the authorized retry gets nextnonce n2, and the next send carries n2 unchallenged.
      nonce = "n" + ++nonces;
      return new Reply(401, "", "WWW-Authenticate", "Digest realm=\"test\", nonce=\"" + nonce + "\", qop=\"auth\""
        + (algorithm == null ? "" : ", algorithm=" + algorithm));
    }
    // With qop=auth, the digest standard takes HA1 over user:realm:password and HA2 over
    // method:uri, then hashes HA1:nonce:nc:cnonce:auth:HA2. The realm "test" and password "secret"
    // here must match the challenge and the test's credentials.
    final String h = algorithm == null ? "MD5" : algorithm;
    final String ha1 = hex(h, "user:test:secret");
    final String ha2 = hex(h, r.method + ":" + p.get("uri"));
    final String expect = hex(h, ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
    if (!expect.equals(p.get("response")) || !"/data".equals(p.get("uri")))
    {
      return new Reply(401, "bad digest");
    }
    // A fresh nonce goes back as nextnonce in Authentication-Info, which lets the client's next
    // send skip the challenge.
    nonce = "n" + ++nonces;
    return new Reply(200, "in", "Authentication-Info", "nextnonce=\"" + nonce + "\"");
  }

  private static Map<String, String> params(final String header)
  {
    final Map<String, String> p = new HashMap<>();
    if (header != null && header.startsWith("Digest "))
    {
      // Group 2 takes a quoted value, which may hold commas and spaces; group 3 takes an unquoted
      // value up to a comma or whitespace. For example, nonce="n1", nc=00000001 gives nonce→n1 and
      // nc→00000001, and the bare word Digest matches nothing.
      final Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
      while (m.find())
      {
        p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
      }
    }
    return p;
  }

  private static String hex(final String algorithm, final String s)
  {
    try
    {
      final StringBuilder b = new StringBuilder();
      for (final byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
      {
        // For a byte argument, %02x prints the unsigned value as two lowercase digits, so a digest
        // of 16 bytes becomes 32 hex characters.
        b.append(String.format("%02x", x));
      }
      return b.toString();
    }
    catch (Exception e)
    {
      // Checked failures, such as an unknown algorithm name, are rethrown unchecked so the handler
      // can call this without declaring them.
      throw new IllegalStateException(e);
    }
  }

  @Test
  void digestChallengeThenAuthorizedUntilClearSession() throws Exception
  {
    try (HttpsLoopback server = new HttpsLoopback())
    {
      server.handler = this::digest;
      final BHttpClient c = client(server, BHttpMode.secure, "HttpDigestAuth");
      final BHttpDigestAuth d = config(c, BHttpDigestAuth.class);
      d.setCredentials(new BUsernameAndPassword("user", "secret"));
      final List<Req> seen = server.requests;

      // The first send takes two requests: an unauthorized one that draws the challenge, then the
      // authorized retry.
      assertEquals("in", BehindLicence.send(c), c.getHealth().getFaultCause());
      assertEquals(2, seen.size());
      assertEquals(null, auth(seen.get(0)));
      // the session holds: the next send takes the nextnonce, unchallenged
      assertEquals("in", BehindLicence.send(c));
      assertEquals(3, seen.size());
      assertTrue(auth(seen.get(2)).contains("nonce=\"n2\""));

      // Clearing the session drops the nonce, so the next send starts over with a challenge, which
      // now advertises SHA-256; the authorized request must echo that algorithm.
      d.clearSession();
      algorithm = "SHA-256";
      assertEquals("in", BehindLicence.send(c), c.getHealth().getFaultCause());
      assertEquals(5, seen.size());
      assertEquals(null, auth(seen.get(3)));
      assertTrue(auth(seen.get(4)).contains("algorithm=SHA-256"));

      // a good response with Authentication-Info that arrives after the session was cleared
      d.clearSession();
      // Feeds the consumers a response carrying a nextnonce after the session was cleared. The
      // assertion that follows requires the next request to go out without Authorization, so such
      // a late header must not revive the session.
      HttpClientUtils.updateConsumers(c, HttpCommResponse.makeGood("in", 200,
        new ResponseHeaders(Map.of("Authentication-Info", List.of("nextnonce=\"n9\"")))));
      assertEquals("in", BehindLicence.send(c), c.getHealth().getFaultCause());
      assertEquals(null, auth(seen.get(5)));
    }
  }

  // SCRAM-SHA-256 server: the station's side of the exchange on /ord/station:%7Cslot:/, then bearer tokens.
  private static final byte[] SALT = "salt-of-station".getBytes(StandardCharsets.UTF_8);
  /**
   * The client-first message without its "n,," prefix. It is kept with serverFirst because both
   * are part of the AuthMessage that the client's proof is checked against.
   */
  private String clientFirstBare;
  private String serverFirst;
  /**
   * The reply to a valid bearer request. The SCRAM test switches it to 401 to end the client's
   * session.
   */
  private Reply onBearer = new Reply(200, "in");

  private Reply scram(final Req r)
  {
    final String a = String.valueOf(auth(r));
    final String hs = ", handshakeToken=hs1";
    // The first step: a HELLO with the username encoded as url-safe Base64 is answered with the
    // hash name and a handshake token.
    if (a.startsWith("HELLO username=" + b64("user")))
    {
      return new Reply(401, "", "WWW-Authenticate", "SCRAM hash=SHA-256" + hs);
    }
    if (a.startsWith("SCRAM data=") && a.endsWith(",handshakeToken=hs1"))
    {
      // The index 11 skips the eleven characters of "SCRAM data=", and the first comma ends the
      // data value, which is url-safe Base64.
      final String data = new String(Base64.getUrlDecoder().decode(a.substring(11, a.indexOf(','))), StandardCharsets.UTF_8);
      if (data.startsWith("n,,"))
      {
        // A message starting with "n,," is the client-first message. The server nonce is the
        // client nonce plus "srv", taken from after ",r=", which assumes r is the last attribute.
        // For example, "n=...,r=abc" gives "r=abcsrv,s=<salt>,i=4096".
        clientFirstBare = data.substring(3);
        serverFirst = "r=" + data.substring(data.indexOf(",r=") + 3) + "srv,s="
          + Base64.getEncoder().encodeToString(SALT) + ",i=4096";
        return new Reply(401, "", "WWW-Authenticate", "SCRAM data=" + b64(serverFirst) + hs);
      }
      // The client-final message ends in ",p=" followed by the proof. Per RFC 5802, AuthMessage
      // joins client-first-bare, server-first and client-final without the proof.
      final int p = data.indexOf(",p=");
      final String authMessage = clientFirstBare + "," + serverFirst + "," + data.substring(0, p);
      final byte[] salted = salted("secret");
      final byte[] clientKey = hmac(salted, "Client Key");
      // StoredKey is SHA-256 of ClientKey, and the HMAC over AuthMessage is the ClientSignature.
      // The loop below XORs it with ClientKey in place, turning the array into the expected proof.
      final byte[] proof = hmac(sha256(clientKey), authMessage);
      for (int i = 0; i < proof.length; i++)
      {
        proof[i] ^= clientKey[i];
      }
      if (!Base64.getEncoder().encodeToString(proof).equals(data.substring(p + 3)))
      {
        return new Reply(403, "");
      }
      // On success the client gets its bearer token and the server signature v, an HMAC over
      // AuthMessage keyed with HMAC(salted, "Server Key"), which lets the client verify the
      // server.
      return new Reply(200, "", "Authentication-Info",
        "authToken=tok1, data=" + b64("v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage))));
    }
    // Any other request passes only as the exact bearer header with the issued token; anything
    // else gets 401.
    return a.equals("BEARER authToken=tok1") ? onBearer : new Reply(401, "");
  }

  private static String b64(final String s)
  {
    // Url-safe without padding, matching the url decoder used on incoming data.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] salted(final String password)
  {
    try
    {
      // Uses the same salt and 4096 iterations advertised in serverFirst, with a 256-bit key. Any
      // mismatch would make every proof check fail.
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password.toCharArray(), SALT, 4096, 256)).getEncoded();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] hmac(final byte[] key, final String message)
  {
    try
    {
      final Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] sha256(final byte[] b)
  {
    try
    {
      return MessageDigest.getInstance("SHA-256").digest(b);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void scramLoginOnceThenBearerUntil401() throws Exception
  {
    try (HttpsLoopback server = new HttpsLoopback())
    {
      server.handler = this::scram;
      final BHttpClient c = client(server, BHttpMode.secure, "NiagaraScramShaDigestAuth");
      final BNiagaraScramShaDigestAuth s = config(c, BNiagaraScramShaDigestAuth.class);
      s.setCredentials(new BUsernameAndPassword("user", "secret"));

      // One send performs the whole login, three requests to the station path, then the real
      // request to /data with the bearer token.
      assertEquals("in", BehindLicence.send(c), c.getHealth().getFaultCause());
      assertTrue(s.getHasSession());
      assertEquals(4, server.requests.size());
      for (int i = 0; i < 3; i++)
      {
        // The handler sees the decoded path, so the %7C the client sends shows up as "|".
        assertEquals("/ord/station:|slot:/", server.requests.get(i).path);
      }
      assertEquals("/data", server.last().path);

      // A 401 to the bearer request must drop the session, and the count of five shows the client
      // does not log in again within that send.
      onBearer = new Reply(401, "");
      BehindLicence.send(c);
      assertEquals(5, server.requests.size());
      assertFalse(s.getHasSession());
    }
  }

  @Test
  void challengeWithoutWwwAuthenticate() throws Exception
  {
    try (HttpsLoopback server = new HttpsLoopback())
    {
      // Every request gets 401 without any WWW-Authenticate header.
      server.handler = r -> new Reply(401, "");
      final BHttpClient digest = client(server, BHttpMode.secure, "HttpDigestAuth");
      // no challenge: the send fails after the challenge request, nothing authorized goes out
      assertEquals("", BehindLicence.send(digest));
      assertEquals(1, server.requests.size());
      assertTrue(digest.getHealth().getStatus().isFault());

      final BHttpClient scram = client(server, BHttpMode.secure, "NiagaraScramShaDigestAuth");
      BehindLicence.send(scram);
      // With no challenge to answer, the SCRAM client never gets a session and its health faults.
      assertFalse(config(scram, BNiagaraScramShaDigestAuth.class).getHasSession());
      assertTrue(scram.getHealth().getStatus().isFault());
    }
  }

  @Test
  void cookieFromAnotherClient() throws Exception
  {
    try (Loopback server = new Loopback())
    {
      // the value holds '=' (base64 padding): the whole value is copied
      server.handler = r -> new Reply(200, "in", "Set-Cookie", "SID=abc==; Path=/");
      // Client a, which has no authenticator, receives the Set-Cookie; b then copies that cookie
      // by name by pointing at a through its handle ord.
      final BHttpClient a = client(server, BHttpMode.insecure, "NoHttpAuth");
      BehindLicence.send(a);
      final BHttpClient b = client(server, BHttpMode.insecure, "ResponseCookieAuth");
      final BResponseCookieAuth cookie = config(b, BResponseCookieAuth.class);
      cookie.setClient(a.getHandleOrd().toString());
      cookie.setCookieName("SID");
      assertEquals("in", BehindLicence.send(b));
      // Only name=value is sent on; the Path attribute is dropped.
      assertEquals("SID=abc==", server.last().header("Cookie"));

      // A handle that resolves to no client makes b's send fail before connecting. The total of
      // two requests is a's send plus b's first send.
      cookie.setClient("h:fffff");
      assertEquals("", BehindLicence.send(b));
      assertTrue(b.getHealth().getFaultCause().contains("Cookie authenticator unable to find source client"));
      assertEquals(2, server.requests.size());
    }
  }
}
