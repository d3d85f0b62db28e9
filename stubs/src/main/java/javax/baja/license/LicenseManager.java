// Stand-in for Niagara's javax.baja.license.LicenseManager: there is no licence here, so every feature check is refused.
package javax.baja.license;

public final class LicenseManager {
  public LicenseManager() {
  }

  /** Always throws: the stand-in host holds no licence. */
  public Feature checkFeature(String vendor, String featureName) throws FeatureNotLicensedException {
    throw new FeatureNotLicensedException("Feature " + vendor + ':' + featureName + " is not licensed");
  }
}
