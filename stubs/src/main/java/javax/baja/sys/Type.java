// Stand-in for Niagara's javax.baja.sys.Type: module + name of a B-class, instance creation and is-a checks.
package javax.baja.sys;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import javax.baja.util.BTypeSpec;

public final class Type {
  private final Class<?> cls;
  private final String module;
  private final String name;

  Type(Class<?> cls, String module, String name) {
    this.cls = cls;
    this.module = module;
    this.name = name;
  }

  public String getTypeName() {
    return name;
  }

  public BModule getModule() {
    return new BModule(module);
  }

  public BTypeSpec getTypeSpec() {
    return BTypeSpec.make(module, name);
  }

  public Class<?> getTypeClass() {
    return cls;
  }

  public boolean is(Type t) {
    return t != null && t.cls.isAssignableFrom(cls);
  }

  /** Simples give their DEFAULT constant, other types a new instance made by the no-arg constructor. */
  public BObject getInstance() {
    try {
      if (BSimple.class.isAssignableFrom(cls)) {
        Field f = cls.getField("DEFAULT");
        if (Modifier.isStatic(f.getModifiers())) {
          return (BObject) f.get(null);
        }
      }
    } catch (NoSuchFieldException | IllegalAccessException e) {
      // fall through to the constructor
    }
    try {
      Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject) c.newInstance();
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw new BajaRuntimeException("Cannot make an instance of " + this, e);
    }
  }

  @Override
  public String toString() {
    return module + ':' + name;
  }
}
