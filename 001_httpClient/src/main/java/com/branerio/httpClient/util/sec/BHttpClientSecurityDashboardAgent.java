/*
 * Builds the HTTP client section of the station security dashboard from the live state of the HTTP
 * client service, its registered clients and the devices under the station's Drivers folder.
 * setSecurityDashboardItemsSource must run first, because it stores the service and the item
 * builder that the other methods read. getSecurityDashboardItems applies one predicate per check
 * to every registered client or device, sorts the names of those that match, and folds them into a
 * single warning per check. After these checks it may add a non-driver client warning and an SMA
 * expiry item, and it returns the items in that order.
 */
package com.branerio.httpClient.util.sec;

import com.branerio.httpClient.BHttpClientService;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.BIHttpCommClientTransport;
import com.branerio.httpClient.comm.transport.okHttp.BOkHttpTransport;
import com.branerio.httpClient.datatypes.auth.BBasicHttpAuth;
import com.branerio.httpClient.datatypes.auth.BHttpAuthenticator;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.datatypes.exception.HttpClientException;
import com.branerio.httpClient.driver.BHttpClientDevice;
import com.branerio.httpClient.driver.BHttpClientNetwork;
import com.branerio.httpClient.driver.point.BHttpClientProxyExt;
import com.branerio.httpClient.util.HttpClientRegister;
import com.branerio.httpClient.util.LicenseUtil;
import com.branerio.httpClient.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.dashboard.BISecurityDashboardProviderAgent;
import javax.baja.security.dashboard.LexiconFormatInfo;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.security.dashboard.SecurityDashboardItemBuilder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Attaches this agent to the httpClient:HttpClientService type, so the dashboard asks the service
 * for it and then calls setSecurityDashboardItemsSource with the service.
 */
@NiagaraType(
  agent = @AgentOn(
    types = { "httpClient:HttpClientService" }
  )
)
public final class BHttpClientSecurityDashboardAgent extends BObject implements BISecurityDashboardProviderAgent {
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHttpClientSecurityDashboardAgent.class);
  // Both fields stay null until setSecurityDashboardItemsSource runs, so every method that reads
  // them depends on that call coming first.
  private SecurityDashboardItemBuilder builder;
  private BHttpClientService httpClientService;
  // Name of the station child that checkDevicesForWarning searches for networks.
  private static final String DRIVERS = "Drivers";
  private static final String SECTION_HEADER = "securityDashboard.httpClient.sectionHeader";
  // Fixed item version reported to the dashboard through getSecurityDashboardItemsVersion.
  private static final int SECURITY_DASHBOARD_ITEMS_VERSION = 1;
  public static final String INSECURE_SUMMARY = "securityDashboard.httpClient.tls.enabled.summary";
  public static final String INSECURE_DESCRIPTION = "securityDashboard.httpClient.tls.enabled.desc";
  public static final String BASIC_SUMMARY = "securityDashboard.httpClient.basic.summary";
  public static final String BASIC_DESCRIPTION = "securityDashboard.httpClient.basic.desc";
  public static final String COMPAT_TLS_SUMMARY = "securityDashboard.httpClient.compatible.tls.summary";
  public static final String COMPAT_TLS_DESCRIPTION = "securityDashboard.httpClient.compatible.tls.desc";
  public static final String NON_DRIVER_CLIENTS_SUMMARY = "securityDashboard.httpClient.nondriver.summary";
  public static final String NON_DRIVER_CLIENTS_DESCRIPTION = "securityDashboard.httpClient.nondriver.desc";
  // checkSmaExpiry writes out these six SMA keys as literals, so a change to any of them must also
  // be made there.
  public static final String SMA_EXPIRED_SUMMARY = "securityDashboard.httpClient.sma.expired.summary";
  public static final String SMA_EXPIRED_DESCRIPTION = "securityDashboard.httpClient.sma.expired.desc";
  public static final String SMA_EXPIRING_SUMMARY = "securityDashboard.httpClient.sma.expiring.summary";
  public static final String SMA_EXPIRING_DESCRIPTION = "securityDashboard.httpClient.sma.expiring.desc";
  public static final String SMA_OK_SUMMARY = "securityDashboard.httpClient.sma.ok.summary";
  public static final String SMA_OK_DESCRIPTION = "securityDashboard.httpClient.sma.ok.desc";

  public BHttpClientSecurityDashboardAgent() {
  }

  public void setSecurityDashboardItemsSource(BIObject object) {
    // The source object is adapted to the service type. The hyperlink ord is later taken from this
    // service.
    this.httpClientService = object.as(BHttpClientService.class);
    this.builder = new SecurityDashboardItemBuilder(this);
  }

  public LexiconFormatInfo getSecurityDashboardSectionHeader(Context cx) {
    return LexiconFormatInfo.make(TYPE, SECTION_HEADER);
  }

  public BOrd getSecurityDashboardSectionHyperlinkOrd() {
    // Relativizing the service's nav ord to the session gives a link that works from the dashboard
    // client's session.
    return this.httpClientService.getNavOrd().relativizeToSession();
  }

  public int getSecurityDashboardItemsVersion() {
    return SECURITY_DASHBOARD_ITEMS_VERSION;
  }

  public List<SecurityDashboardItem> getSecurityDashboardItems(Context cx) {
    List<SecurityDashboardItem> items = new ArrayList<>();
    // Each check adds at most one item. Client basic auth and device basic auth use the same keys,
    // so two warnings with the same summary can appear.
    this.checkClientsForWarning(items, INSECURE_SUMMARY, INSECURE_DESCRIPTION, BHttpClientSecurityDashboardAgent::isInsecure, cx);
    this.checkClientsForWarning(items, BASIC_SUMMARY, BASIC_DESCRIPTION, BHttpClientSecurityDashboardAgent::isUsingBasicAuth, cx);
    this.checkDevicesForWarning(items, BASIC_SUMMARY, BASIC_DESCRIPTION, BHttpClientSecurityDashboardAgent::isUsingBasicAuth, cx);
    this.checkClientsForWarning(items, COMPAT_TLS_SUMMARY, COMPAT_TLS_DESCRIPTION, BHttpClientSecurityDashboardAgent::isUsingCompatibleTls, cx);

    try {
      // This reads the static service instance and not the stored field. An HttpClientException
      // here drops only the non-driver check, which is logged at fine level, and the later SMA
      // check still runs.
      BHttpClientService service = BHttpClientService.getServiceInstance();
      if (service != null && service.getEnableNonDriverClients()) {
        this.checkClientsForWarning(items, NON_DRIVER_CLIENTS_SUMMARY, NON_DRIVER_CLIENTS_DESCRIPTION, BHttpClientSecurityDashboardAgent::isNonDriverClient, cx);
      }
    } catch (HttpClientException e) {
      Log.logFine(Log.MAIN_LOGGER, () -> "Skipped non driver client check", this);
    }

    // License-exempt installs get no SMA item at all, not even an OK one.
    if (!LicenseUtil.isSmaExempt()) {
      this.checkSmaExpiry(items);
    }

    return Collections.unmodifiableList(items);
  }

  private void checkClientsForWarning(List<SecurityDashboardItem> items, String summaryKey, String descriptionKey, Predicate<BIHttpCommClient> secCheck, Context cx) {
    // Matching clients named "Pump" and "Boiler" become ["Boiler", "Pump"] after the sort, and
    // createWarning renders them as "Boiler, Pump".
    List<String> warningClients = HttpClientRegister.getClients().stream().filter(secCheck).map((commClient) -> getClientName(commClient, cx)).sorted().collect(Collectors.toList());
    this.createWarning(items, summaryKey, descriptionKey, warningClients);
  }

  private void checkDevicesForWarning(List<SecurityDashboardItem> items, String summaryKey, String descriptionKey, Predicate<BHttpClientDevice> secCheck, Context cx) {
    List<BHttpClientDevice> allDevices = new ArrayList<>();
    // With no Drivers child the device check is skipped, so it adds no item and raises no error.
    BObject drivers = Sys.getStation().get(DRIVERS);
    if (drivers != null) {
      // Only networks that are direct children of Drivers, and devices that are direct children of
      // those networks, are examined.
      BHttpClientNetwork[] networks = drivers.asComponent().getChildren(BHttpClientNetwork.class);
      Arrays.stream(networks).forEach((nw) -> {
        allDevices.addAll(Arrays.asList(nw.getChildren(BHttpClientDevice.class)));
      });
      List<String> warningClients = allDevices.stream().filter(secCheck).map((commClient) -> getClientName(commClient, cx)).sorted().collect(Collectors.toList());
      this.createWarning(items, summaryKey, descriptionKey, warningClients);
    }
  }

  private void createWarning(List<SecurityDashboardItem> items, String summaryKey, String descriptionKey, List<String> warningClients) {
    if (!warningClients.isEmpty()) {
      // The whole comma-joined name list is passed as the summary's single format argument. The
      // description takes no arguments.
      items.add(this.builder.makeWarning().withSummary(summaryKey, new Object[]{String.join(", ", warningClients)}).withDescription(descriptionKey, new Object[0]));
    }

  }

  private static boolean isInsecure(BIHttpCommClient client) {
    // A client whose address is not configured is never reported, even if its mode is insecure.
    return client.getAddress().isConfigured() && client.getAddress().getMode() == BHttpMode.insecure;
  }

  private static boolean isUsingBasicAuth(BIHttpCommClient client) {
    BHttpAuthenticator[] authenticators = client.asObject().asComponent().getChildren(BHttpAuthenticator.class);
    // Only the first authenticator child is checked. A client with no authenticator children is
    // treated as not using basic auth.
    return authenticators.length > 0 && authenticators[0].getAuthType().equals(BBasicHttpAuth.TYPE.getTypeSpec());
  }

  private static boolean isUsingBasicAuth(BHttpClientDevice device) {
    BHttpAuthenticator authenticator = device.getAuthenticator();
    // The device's authenticator is read directly, with no check for an empty value as there is in
    // the client overload above.
    return authenticator.getAuthType().equals(BBasicHttpAuth.TYPE.getTypeSpec());
  }

  private static boolean isUsingCompatibleTls(BIHttpCommClient client) {
    // Only a client that exposes a transport backed by OkHttp, with compatible TLS switched on,
    // matches. Every other client returns false.
    if (client instanceof BIHttpCommClientTransport) {
      BIHttpCommClientTransport transport = client.as(BIHttpCommClientTransport.class);
      return transport.getTransport().getComm() instanceof BOkHttpTransport && ((BOkHttpTransport)transport.getTransport().getComm()).isCompatibleTls();
    } else {
      return false;
    }
  }

  private void checkSmaExpiry(List<SecurityDashboardItem> items) {
    // An empty result adds no item, so the dashboard shows nothing about SMA.
    Optional<Long> smaExpirationMillis = LicenseUtil.getSmaExpiration();
    if (smaExpirationMillis.isPresent()) {
      BAbsTime expiration = BAbsTime.make(smaExpirationMillis.get().longValue());
      // Once the expiration time has passed, the dashboard shows the expired alert without a day
      // count.
      if (BAbsTime.now().isAfter(expiration)) {
        items.add(this.builder.makeAlert().withSummary("securityDashboard.httpClient.sma.expired.summary", new Object[0]).withDescription("securityDashboard.httpClient.sma.expired.desc", new Object[0]));
      } else {
        // The absolute delta in days sets the severity. 10 days gives an alert, 15 still gives an
        // alert, 16 to 30 give a warning, and 31 or more give OK. Each of these carries the day
        // count as the description argument.
        int daysRemaining = Math.abs(expiration.delta(BAbsTime.now()).getDays());
        if (daysRemaining <= 15) {
          items.add(this.builder.makeAlert().withSummary("securityDashboard.httpClient.sma.expiring.summary", new Object[0]).withDescription("securityDashboard.httpClient.sma.expiring.desc", new Object[]{daysRemaining}));
        } else if (daysRemaining <= 30) {
          items.add(this.builder.makeWarning().withSummary("securityDashboard.httpClient.sma.expiring.summary", new Object[0]).withDescription("securityDashboard.httpClient.sma.expiring.desc", new Object[]{daysRemaining}));
        } else {
          items.add(this.builder.makeOk().withSummary("securityDashboard.httpClient.sma.ok.summary", new Object[0]).withDescription("securityDashboard.httpClient.sma.ok.desc", new Object[]{daysRemaining}));
        }
      }

    }
  }

  private static boolean isNonDriverClient(BIHttpCommClient client) {
    // Only clients that report they are not driver-based are listed, and only when the service
    // enables non-driver clients.
    return !client.isDriverBasedClient();
  }

  // A proxy extension is named after its parent point, any other complex by its display name in
  // the given context, and anything else as "Unknown".
  private static String getClientName(Object client, Context cx) {
    if (client instanceof BHttpClientProxyExt) {
      return ((BHttpClientProxyExt)client).getParentPoint().getName();
    } else {
      return client instanceof BComplex ? ((BComplex)client).getDisplayName(cx) : "Unknown";
    }
  }
}
