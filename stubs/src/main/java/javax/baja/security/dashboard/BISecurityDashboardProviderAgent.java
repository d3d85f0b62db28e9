// Stand-in for Niagara's javax.baja.security.dashboard.BISecurityDashboardProviderAgent: an agent that lists security dashboard items for an object.
package javax.baja.security.dashboard;

import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BISecurityDashboardProviderAgent extends BInterface {
  void setSecurityDashboardItemsSource(BIObject source);
  LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx);
  BOrd getSecurityDashboardSectionHyperlinkOrd();
  int getSecurityDashboardItemsVersion();
  List<SecurityDashboardItem> getSecurityDashboardItems(Context cx);
}
