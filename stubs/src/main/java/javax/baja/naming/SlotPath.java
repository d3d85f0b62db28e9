// Stand-in for Niagara's javax.baja.naming.SlotPath: a "slot:/a/b" path and the slot-name escaping rules.
package javax.baja.naming;

public class SlotPath {
  private final String body;

  /** From "slot:/a/b" or the body "/a/b". */
  public SlotPath(String path) {
    this.body = path.startsWith("slot:") ? path.substring(5) : path;
  }

  public String getBody() {
    return body;
  }

  /** Names from the root down. */
  String[] getNames() {
    String b = body.startsWith("/") ? body.substring(1) : body;
    return b.isEmpty() ? new String[0] : b.split("/");
  }

  /** Characters other than [A-Za-z0-9_] (and a leading digit) become $xx (or $uxxxx above 0xff). */
  public static String escape(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      boolean plain = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || (c >= '0' && c <= '9' && i > 0);
      if (plain) {
        sb.append(c);
      } else if (c <= 0xff) {
        sb.append('$').append(String.format("%02x", (int) c));
      } else {
        sb.append("$u").append(String.format("%04x", (int) c));
      }
    }
    return sb.toString();
  }

  public static String unescape(String s) {
    if (s == null || s.indexOf('$') < 0) {
      return s;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      try {
        if (c == '$' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
          sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
          i += 5;
          continue;
        }
        if (c == '$' && i + 2 < s.length()) {
          sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
          i += 2;
          continue;
        }
      } catch (NumberFormatException e) {
        // not an escape: keep the text
      }
      sb.append(c);
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return "slot:" + body;
  }
}
