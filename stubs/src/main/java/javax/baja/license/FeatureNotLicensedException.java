// Stand-in for Niagara's javax.baja.license.FeatureNotLicensedException: the licence does not grant the feature.
package javax.baja.license;

import javax.baja.sys.BajaRuntimeException;

public class FeatureNotLicensedException extends BajaRuntimeException {
  public FeatureNotLicensedException(String message) {
    super(message);
  }
}
