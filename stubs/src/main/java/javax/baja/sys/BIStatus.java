// Stand-in for Niagara's javax.baja.sys.BIStatus: an object with a status.
package javax.baja.sys;

import javax.baja.status.BStatus;

public interface BIStatus extends BInterface {
  BStatus getStatus();
}
