// Stand-in for Niagara's javax.baja.web.js.JsInfo: the ord of a JavaScript module and the type of the build that contains it.
package javax.baja.web.js;

import javax.baja.naming.BOrd;
import javax.baja.sys.Type;

public final class JsInfo {
  private JsInfo() {
  }

  /**
   * Drops both arguments in this stub, unlike Niagara, which keeps them.
   */
  public static JsInfo make(BOrd jsOrd, Type jsBuildType) { return new JsInfo(); }
}
