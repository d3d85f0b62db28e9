// Stand-in for Niagara's javax.baja.web.js.JsInfo: the ord of a JavaScript module and the type of the build that contains it.
package javax.baja.web.js;

import javax.baja.naming.BOrd;
import javax.baja.sys.Type;

public final class JsInfo {
  private final BOrd jsOrd;
  private final Type buildType;

  private JsInfo(BOrd jsOrd, Type buildType) {
    this.jsOrd = jsOrd;
    this.buildType = buildType;
  }

  public static JsInfo make(BOrd jsOrd, Type jsBuildType) { return new JsInfo(jsOrd, jsBuildType); }

  public BOrd getJsOrd() { return jsOrd; }
  public Type getBuildType() { return buildType; }

  @Override public String toString() { return jsOrd.encodeToString() + " (" + buildType + ")"; }
}
