// Stand-in for Niagara's javax.baja.web.BIFormFactorMini: marker for web widgets of the small (field editor) form factor.
package javax.baja.web;

import javax.baja.sys.BInterface;

public interface BIFormFactorMini extends BInterface {
}
