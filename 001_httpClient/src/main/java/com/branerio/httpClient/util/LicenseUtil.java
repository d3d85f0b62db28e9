package com.branerio.httpClient.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Optional;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.sys.Sys;

/**
 * Asks the station's licence manager for the httpClient feature. Every answer comes from the
 * licence manager; nothing here can make an unlicensed station pass.
 */
public final class LicenseUtil
{
  private LicenseUtil() {} // static utility

  /** Fault text used when the licence check is refused. */
  public static final String NO_LIC_MSG = "The httpClient feature is not licensed";

  /**
   * @return the licensed httpClient feature
   * @throws FeatureNotLicensedException if the licence does not grant the feature
   */
  public static Feature licenseCheck() throws FeatureNotLicensedException
  {
    // Throws rather than returning null when the feature is missing. The vendor and feature names
    // must match those in the licence exactly.
    return Sys.getLicenseManager().checkFeature("Branerio", "httpClient");
  }

  /**
   * @return the licensed feature, or null when the licence does not grant it
   */
  public static Feature getLicense()
  {
    try
    {
      return licenseCheck();
    }
    catch (FeatureNotLicensedException e)
    {
      // Only a refusal becomes null; any other exception from the licence manager still
      // propagates.
      return null;
    }
  }

  /**
   * Whether the licensed feature is exempt from software maintenance (its "sma.exempt"
   * attribute); false when the feature is not licensed.
   */
  public static boolean isSmaExempt()
  {
    final Feature feature = getLicense();
    // A missing attribute defaults to "false", and any value other than "true" (ignoring case)
    // counts as not exempt.
    return feature != null && Boolean.parseBoolean(feature.get("sma.exempt", "false"));
  }

  /**
   * The software maintenance expiration of the feature (its "sma.expiration" attribute, a date
   * such as 2027-01-31), in epoch milliseconds. Empty when the feature is not licensed or
   * carries no expiration date.
   */
  public static Optional<Long> getSmaExpiration()
  {
    final Feature feature = getLicense();
    final String date = feature == null ? null : feature.get("sma.expiration", null);
    // The date is taken as midnight in the JVM's default zone, e.g. 2027-01-31 gives the start of
    // that day there. A value not in yyyy-MM-dd form makes LocalDate.parse throw.
    return date == null ? Optional.empty()
      : Optional.of(LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }
}
