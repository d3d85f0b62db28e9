// Stand-in for Niagara's javax.baja.sys.BComplex: a value made of slots (static frozen constants + dynamic properties).
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import javax.baja.naming.SlotPath;
import javax.baja.util.BFormat;

public abstract class BComplex extends BValue {
  public static final Type TYPE = Sys.loadType(BComplex.class);
  static final Logger LOG = Logger.getLogger("baja.sys");
  private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
  private static final Map<Class<?>, Table> TABLES = new ConcurrentHashMap<>();

  final Object slotLock = new Object();
  private volatile BComplex parent;
  private volatile Property propInParent;
  private Map<String, BValue> values;                   // guarded by slotLock, made on first use
  private final List<Property> dynamic = new ArrayList<>(); // guarded by slotLock
  private Map<String, BFormat> displayNames;            // guarded by slotLock

  // ---------------------------------------------------------------- frozen slots

  /** Frozen slots of a class: superclass slots first, a same-named field of a subclass replaces in place. */
  static final class Table {
    final List<Slot> slots;
    final Map<String, Slot> byName = new HashMap<>();

    Table(List<Slot> slots) {
      this.slots = slots;
      for (Slot s : slots) {
        byName.put(s.name, s);
      }
    }
  }

  static Table table(Class<?> c) {
    Table t = TABLES.get(c);
    if (t != null) {
      return t;
    }
    List<Slot> list = new ArrayList<>();
    Class<?> sup = c.getSuperclass();
    if (sup != null && BComplex.class.isAssignableFrom(sup)) {
      list.addAll(table(sup).slots);
    }
    boolean complete = true;
    for (Field f : c.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers()) || !Slot.class.isAssignableFrom(f.getType())) {
        continue;
      }
      Slot s;
      try {
        f.setAccessible(true);
        s = (Slot) f.get(null);
      } catch (ReflectiveOperationException | RuntimeException e) {
        continue;
      }
      if (s == null) {
        complete = false; // class still initialising
        continue;
      }
      boolean listed = false;
      for (Slot x : list) {
        listed |= x == s;
      }
      if (listed && s.name != null && !s.name.equals(f.getName())) {
        continue; // alias of a slot already listed
      }
      if (s.name == null) {
        s.name = f.getName();
      }
      int at = -1;
      for (int i = 0; i < list.size(); i++) {
        if (list.get(i).name.equals(s.name)) {
          at = i;
        }
      }
      if (at >= 0) {
        list.set(at, s);
      } else {
        list.add(s);
      }
    }
    t = new Table(list);
    if (complete) {
      TABLES.put(c, t);
    }
    return t;
  }

  static Class<?> callerClass() {
    return WALKER.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
        .filter(c -> c != BComplex.class && c != BComponent.class).findFirst().orElse(BComplex.class));
  }

  protected static Property newProperty(int flags, boolean def, BFacets facets) {
    return new Property(callerClass(), flags, BBoolean.make(def), facets);
  }

  protected static Property newProperty(int flags, int def, BFacets facets) {
    return new Property(callerClass(), flags, BInteger.make(def), facets);
  }

  protected static Property newProperty(int flags, double def, BFacets facets) {
    return new Property(callerClass(), flags, BDouble.make(def), facets);
  }

  protected static Property newProperty(int flags, String def, BFacets facets) {
    return new Property(callerClass(), flags, BString.make(def), facets);
  }

  protected static Property newProperty(int flags, BValue def, BFacets facets) {
    if (def == null) {
      throw new NullPointerException("property default");
    }
    return new Property(callerClass(), flags, def, facets);
  }

  // ---------------------------------------------------------------- storage

  /** The value map; frozen values are made on first use (complex defaults copied per instance). Hold slotLock. */
  private Map<String, BValue> vals() {
    if (values == null) {
      Map<String, BValue> m = new HashMap<>();
      for (Slot s : table(getClass()).slots) {
        if (s instanceof Property) {
          Property p = (Property) s;
          BValue v = p.getDefaultValue();
          if (v instanceof BComplex) {
            BComplex c = (BComplex) v.newCopy();
            c.parent = this;
            c.propInParent = p;
            v = c;
          }
          m.put(p.name, v);
        }
      }
      values = m;
    }
    return values;
  }

  /** Property of this instance with that name (frozen or dynamic), null if none. */
  private Property prop(String name) {
    Slot s = table(getClass()).byName.get(name);
    if (s instanceof Property) {
      return (Property) s;
    }
    synchronized (slotLock) {
      for (Property p : dynamic) {
        if (p.name.equals(name)) {
          return p;
        }
      }
    }
    return null;
  }

  final Property need(Slot p) {
    Property q = p == null ? null : prop(p.getName());
    if (q == null) {
      throw new IllegalArgumentException("No property " + (p == null ? null : p.getName()) + " on " + getType());
    }
    return q;
  }

  final void attach(Property p, BValue v) {
    vals().put(p.name, v);
    if (p.isDynamic()) {
      dynamic.add(p);
    }
    if (v instanceof BComplex) {
      ((BComplex) v).parent = this;
      ((BComplex) v).propInParent = p;
    }
  }

  final BValue detach(Property p) {
    BValue old = vals().remove(p.name);
    dynamic.remove(p);
    if (displayNames != null) {
      displayNames.remove(p.name);
    }
    if (old instanceof BComplex && ((BComplex) old).parent == this) {
      ((BComplex) old).parent = null;
      ((BComplex) old).propInParent = null;
    }
    return old;
  }

  // ---------------------------------------------------------------- get

  public BValue get(Property p) {
    synchronized (slotLock) {
      BValue v = vals().get(p.getName());
      if (v == null) {
        throw new IllegalArgumentException("No property " + p.getName() + " on " + getType());
      }
      return v;
    }
  }

  /** Value of the named property, null when there is none. */
  public BValue get(String name) {
    synchronized (slotLock) {
      return vals().get(name);
    }
  }

  public boolean getBoolean(Property p) {
    return ((BBoolean) get(p)).getBoolean();
  }

  public int getInt(Property p) {
    return number(get(p)).intValue();
  }

  public long getLong(Property p) {
    return number(get(p)).longValue();
  }

  public double getDouble(Property p) {
    return number(get(p)).doubleValue();
  }

  public String getString(Property p) {
    BValue v = get(p);
    return v instanceof BString ? ((BString) v).getString() : v.toString(null);
  }

  private static Number number(BValue v) {
    if (v instanceof BInteger) {
      return ((BInteger) v).getInt();
    }
    if (v instanceof BLong) {
      return ((BLong) v).getLong();
    }
    if (v instanceof BDouble) {
      return ((BDouble) v).getDouble();
    }
    throw new ClassCastException(v.getType() + " is not a number");
  }

  /** A number value of the same kind as the current one (int property set with setLong stays a BInteger). */
  private BValue numberLike(Property p, Number n) {
    BValue cur = get(p);
    if (cur instanceof BInteger) {
      return BInteger.make(n.intValue());
    }
    if (cur instanceof BLong) {
      return BLong.make(n.longValue());
    }
    if (cur instanceof BDouble) {
      return BDouble.make(n.doubleValue());
    }
    return n instanceof Integer ? BInteger.make(n.intValue()) : n instanceof Long ? BLong.make(n.longValue()) : BDouble.make(n.doubleValue());
  }

  // ---------------------------------------------------------------- set

  public void set(Property p, BValue v) {
    set(p, v, null);
  }

  public void set(String name, BValue v) {
    Property p = prop(name);
    if (p == null) {
      throw new IllegalArgumentException("No property " + name + " on " + getType());
    }
    set(p, v, null);
  }

  public void setBoolean(Property p, boolean v, Context cx) {
    set(p, BBoolean.make(v), cx);
  }

  public void setInt(Property p, int v, Context cx) {
    set(p, numberLike(p, v), cx);
  }

  public void setLong(Property p, long v, Context cx) {
    set(p, numberLike(p, v), cx);
  }

  public void setDouble(Property p, double v, Context cx) {
    set(p, numberLike(p, v), cx);
  }

  public void setString(Property p, String v, Context cx) {
    set(p, BString.make(v), cx);
  }

  /**
   * Validates, stores (no-op for an equal simple), parents a complex value, starts/stops components when the
   * owner runs, then calls changed() on the owning component. Parent/child legality is checked by add only.
   */
  public void set(Property p, BValue v, Context cx) {
    if (v == null) {
      throw new NullPointerException("value of " + p.getName());
    }
    Property prop = need(p);
    IPropertyValidator validator = getPropertyValidator(prop, cx);
    if (validator != null) {
      validator.validateSet(q -> q.getName().equals(prop.getName()) ? v : get(q), cx);
    }
    if (v instanceof BComplex && ((BComplex) v).parent != null) {
      throw new IllegalArgumentException("Value is already parented: " + ((BComplex) v).getSlotPath());
    }
    BValue old;
    synchronized (slotLock) {
      old = vals().get(prop.name);
      if (old == v || (v instanceof BSimple && v.equals(old))) {
        return;
      }
      vals().put(prop.name, v);
      if (v instanceof BComplex) {
        ((BComplex) v).parent = this;
        ((BComplex) v).propInParent = prop;
      }
    }
    BComponent owner = owner();
    boolean running = owner != null && owner.isRunning();
    if (running && old instanceof BComponent) {
      BComponent.stopTree((BComponent) old);
    }
    if (old instanceof BComplex) {
      synchronized (slotLock) {
        BComplex oc = (BComplex) old;
        if (oc.parent == this && oc.propInParent == prop) {
          oc.parent = null;
          oc.propInParent = null;
        }
      }
    }
    if (running && v instanceof BComponent) {
      BComponent.startTree((BComponent) v);
    }
    propertyChanged(prop, cx);
  }

  /** Nearest component: this or an ancestor. */
  final BComponent owner() {
    BComplex c = this;
    while (c != null && !(c instanceof BComponent)) {
      c = c.parent;
    }
    return (BComponent) c;
  }

  /** Routes a change to the nearest component, with the property under which the changed value sits. */
  final void propertyChanged(Property p, Context cx) {
    BComplex c = this;
    Property q = p;
    while (c != null && !(c instanceof BComponent)) {
      q = c.propInParent;
      c = c.parent;
    }
    if (c != null && q != null) {
      ((BComponent) c).notifyChanged(q, cx);
    }
  }

  public IPropertyValidator getPropertyValidator(Property p, Context cx) {
    return null;
  }

  // ---------------------------------------------------------------- tree and slots

  public final BComplex getParent() {
    return parent;
  }

  public final Property getPropertyInParent() {
    return propInParent;
  }

  public final String getName() {
    Property p = propInParent;
    return p == null ? null : p.getName();
  }

  public final String getDisplayName(Context cx) {
    BComplex p = parent;
    Property q = propInParent;
    if (p == null || q == null) {
      return this instanceof BStation ? ((BStation) this).getStationName() : getType().getTypeName();
    }
    return p.getDisplayName(q, cx);
  }

  /** Display name of one of this object's slots: the format set by setDisplayName, else the unescaped name. */
  public String getDisplayName(Slot s, Context cx) {
    BFormat f;
    synchronized (slotLock) {
      f = displayNames == null ? null : displayNames.get(s.getName());
    }
    // Frozen slots get no lexicon lookup in this stub, unlike Niagara, which reads their display
    // names from the declaring module's lexicon.
    return f != null ? f.format(this, cx) : SlotPath.unescape(s.getName());
  }

  final void putDisplayName(Slot s, BFormat f) {
    synchronized (slotLock) {
      if (displayNames == null) {
        displayNames = new HashMap<>();
      }
      if (f == null) {
        displayNames.remove(s.getName());
      } else {
        displayNames.put(s.getName(), f);
      }
    }
  }

  public final Property getProperty(String name) {
    return prop(name);
  }

  public final Slot getSlot(String name) {
    Slot s = table(getClass()).byName.get(name);
    return s != null ? s : prop(name);
  }

  /** Frozen slots of this object's class, in order. */
  final List<Slot> frozenSlots() {
    return table(getClass()).slots;
  }

  public final Property[] getPropertiesArray() {
    List<Property> out = new ArrayList<>();
    for (Slot s : frozenSlots()) {
      if (s instanceof Property) {
        out.add((Property) s);
      }
    }
    synchronized (slotLock) {
      vals();
      out.addAll(dynamic);
    }
    return out.toArray(new Property[0]);
  }

  public final Property[] getDynamicPropertiesArray() {
    synchronized (slotLock) {
      vals();
      return dynamic.toArray(new Property[0]);
    }
  }

  public final BComplex loadSlots() {
    synchronized (slotLock) {
      vals();
    }
    return this;
  }

  /** slot:/a/b from the root (the station) down to this object. */
  public SlotPath getSlotPath() {
    LinkedList<String> names = new LinkedList<>();
    for (BComplex c = this; c.parent != null; c = c.parent) {
      names.addFirst(c.getName());
    }
    return new SlotPath("slot:/" + String.join("/", names));
  }

  // ---------------------------------------------------------------- copy and compare

  /** Deep copy of every property (frozen and dynamic); honours DEFAULT_ON_CLONE and REMOVE_ON_CLONE. */
  @Override
  public final BValue newCopy() {
    BComplex copy = (BComplex) Sys.loadType(getClass()).getInstance();
    Property[] props;
    Map<String, BValue> snap;
    Map<String, BFormat> names;
    synchronized (slotLock) {
      props = getPropertiesArray();
      snap = new HashMap<>(vals());
      names = displayNames == null ? null : new HashMap<>(displayNames);
    }
    Map<String, BValue> m = new HashMap<>();
    List<Property> dyn = new ArrayList<>();
    for (Property p : props) {
      if (p.isDynamic() && (p.getFlags() & Flags.REMOVE_ON_CLONE) != 0) {
        continue;
      }
      BValue v = (p.getFlags() & Flags.DEFAULT_ON_CLONE) != 0 ? p.getDefaultValue() : snap.get(p.name);
      v = v.newCopy();
      Property np = p.isFrozen() ? p : new Property(p.name, p.getFlags(), v, p.getFacets());
      if (v instanceof BComplex) {
        ((BComplex) v).parent = copy;
        ((BComplex) v).propInParent = np;
      }
      m.put(np.name, v);
      if (np.isDynamic()) {
        dyn.add(np);
      }
    }
    synchronized (copy.slotLock) {
      copy.values = m;
      copy.dynamic.clear();
      copy.dynamic.addAll(dyn);
      copy.displayNames = names;
    }
    return copy;
  }

  /** Same class and equivalent values for the same properties. */
  @Override
  public boolean equivalent(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    BComplex other = (BComplex) o;
    Property[] a = getPropertiesArray();
    Property[] b = other.getPropertiesArray();
    if (a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; i++) {
      if (!a[i].getName().equals(b[i].getName()) || !get(a[i]).equivalent(other.get(b[i]))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final int hashCode() {
    return System.identityHashCode(this);
  }

  @Override
  public final boolean equals(Object o) {
    return o == this;
  }
}
