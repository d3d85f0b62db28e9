// Stand-in for Niagara's javax.baja.security.dashboard.SecurityDashboardItem: one ok/warning/alert line with lexicon summary and description.
package javax.baja.security.dashboard;

import javax.baja.sys.Context;

public class SecurityDashboardItem {
  public enum Kind { ok, warning, alert }

  private final Kind kind;
  private final String module;
  private LexiconFormatInfo summary;

  SecurityDashboardItem(Kind kind, String module) {
    this.kind = kind;
    this.module = module;
  }

  public SecurityDashboardItem withSummary(String lexKey, Object[] args) {
    summary = new LexiconFormatInfo(module, lexKey, args);
    return this;
  }

  /**
   * Arguments are ignored in this stub, unlike Niagara, whose item keeps the description.
   */
  public SecurityDashboardItem withDescription(String lexKey, Object[] args) {
    return this;
  }

  public String getSummaryText(Context cx) { return summary == null ? "" : summary.format(cx); }

  @Override public String toString() { return kind + ": " + getSummaryText(null); }
}
