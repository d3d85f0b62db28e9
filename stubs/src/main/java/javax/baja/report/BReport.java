// Stand-in for Niagara's javax.baja.report.BReport: an immutable report value (name, display name, MIME type, content bytes).
package javax.baja.report;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BReport extends BSimple {
  private final String name;
  private final String displayName;
  private final String mimeType;
  private final byte[] content;

  public BReport() {
    this("", "", "", null);
  }

  public BReport(String name, String displayName, String mimeType, byte[] content) {
    this.name = name;
    this.displayName = displayName;
    this.mimeType = mimeType;
    this.content = content;
  }

  public String getName() { return name; }
  public String getMimeType() { return mimeType; }
  /** The content bytes, or null for an empty report. */
  public byte[] getContent() { return content; }

  /** {@code name|displayName|mimeType|base64 content} (strings URL-encoded; no content part when null). */
  @Override public String encodeToString() {
    return enc(name) + "|" + enc(displayName) + "|" + enc(mimeType)
      + (content == null ? "" : "|" + Base64.getEncoder().encodeToString(content));
  }

  @Override public BReport decodeFromString(String s) throws IOException {
    String[] p = s.split("\\|", -1);
    if (p.length < 3 || p.length > 4) throw new IOException("Invalid report: " + s);
    try {
      return new BReport(dec(p[0]), dec(p[1]), dec(p[2]), p.length == 4 ? Base64.getDecoder().decode(p[3]) : null);
    } catch (IllegalArgumentException e) {
      throw new IOException("Invalid report: " + s, e);
    }
  }

  @Override public boolean equals(Object o) {
    if (!(o instanceof BReport)) return false;
    BReport r = (BReport) o;
    return name.equals(r.name) && displayName.equals(r.displayName) && mimeType.equals(r.mimeType)
      && Arrays.equals(content, r.content);
  }

  @Override public int hashCode() { return name.hashCode() * 31 + Arrays.hashCode(content); }

  @Override public String toString(Context cx) {
    return name + " (" + mimeType + ", " + (content == null ? 0 : content.length) + " bytes)";
  }

  private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
  private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

  public static final BReport DEFAULT = new BReport();

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReport.class);
}
