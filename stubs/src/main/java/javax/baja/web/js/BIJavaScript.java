// Stand-in for Niagara's javax.baja.web.js.BIJavaScript: an object with a browser-side JavaScript implementation.
package javax.baja.web.js;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BIJavaScript extends BInterface {
  JsInfo getJsInfo(Context cx);
}
