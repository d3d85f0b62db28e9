// Stand-in for Niagara's javax.baja.util.BTypeSpec: a "module:Type" reference, resolved through Sys.getType.
package javax.baja.util;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTypeSpec extends BSimple {
  public static final BTypeSpec NULL = new BTypeSpec("null");
  public static final BTypeSpec DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  private final String spec;

  private BTypeSpec(String spec) {
    this.spec = spec;
  }

  public static BTypeSpec make(String spec) {
    return spec == null || spec.equals("null") ? NULL : new BTypeSpec(spec.trim());
  }

  public static BTypeSpec make(String module, String typeName) {
    return new BTypeSpec(module + ':' + typeName);
  }

  public Type getResolvedType() {
    return Sys.getType(spec);
  }

  public BObject getInstance() {
    return getResolvedType().getInstance();
  }

  @Override
  public String encodeToString() {
    return spec;
  }

  @Override
  public BTypeSpec decodeFromString(String s) {
    return make(s);
  }
}
