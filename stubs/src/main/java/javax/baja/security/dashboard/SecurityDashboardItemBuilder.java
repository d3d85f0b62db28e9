// Stand-in for Niagara's javax.baja.security.dashboard.SecurityDashboardItemBuilder: makes items that read the provider module's lexicon.
package javax.baja.security.dashboard;

public class SecurityDashboardItemBuilder {
  private final String module;

  public SecurityDashboardItemBuilder(BISecurityDashboardProviderAgent provider) {
    this.module = provider.getType().getModule().getModuleName();
  }

  public SecurityDashboardItem makeOk() { return new SecurityDashboardItem(SecurityDashboardItem.Kind.ok, module); }
  public SecurityDashboardItem makeWarning() { return new SecurityDashboardItem(SecurityDashboardItem.Kind.warning, module); }
  public SecurityDashboardItem makeAlert() { return new SecurityDashboardItem(SecurityDashboardItem.Kind.alert, module); }
}
