// Stand-in for Niagara's javax.baja.sys.BComponent: a complex with actions, topics, dynamic slots, lifecycle and subscribers.
package javax.baja.sys;

import com.tridium.sys.Nre;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import javax.baja.naming.BOrd;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

public class BComponent extends BComplex implements BIProtected {
  public static final Type TYPE = Sys.loadType(BComponent.class);

  private volatile boolean running;
  private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
  volatile String handle;

  public BComponent() {
  }

  protected static Action newAction(int flags, BFacets facets) {
    return new Action(callerClass(), flags, null, facets);
  }

  protected static Action newAction(int flags, BValue defaultArg, BFacets facets) {
    return new Action(callerClass(), flags, defaultArg, facets);
  }

  protected static Topic newTopic(int flags, BFacets facets) {
    return new Topic(callerClass(), flags, facets);
  }

  public final boolean isRunning() {
    return running;
  }

  // ---------------------------------------------------------------- hooks

  public void started() throws Exception {
  }

  public void stopped() throws Exception {
  }

  public void descendantsStarted() throws Exception {
  }

  public void atSteadyState() throws Exception {
  }

  public void changed(Property p, Context cx) {
  }

  public void added(Property p, Context cx) {
  }

  public void removed(Property p, BValue oldValue, Context cx) {
  }

  public void subscribed() {
  }

  public void unsubscribed() {
  }

  public boolean isParentLegal(BComponent parent) {
    return true;
  }

  public boolean isChildLegal(BComponent child) {
    return true;
  }

  public boolean isNavChild() {
    return true;
  }

  // ---------------------------------------------------------------- actions

  public final Action getAction(String name) {
    Slot s = getSlot(name);
    return s instanceof Action ? (Action) s : null;
  }

  private Action action(Action a) {
    Action own = getAction(a.getName());
    if (own == null) {
      throw new IllegalArgumentException("No action " + a.getName() + " on " + getType());
    }
    return own;
  }

  /** ASYNC actions go to post() and return null; others run doInvoke() on the calling thread. */
  public BValue invoke(Action a, BValue arg, Context cx) {
    Action own = action(a);
    if ((own.getFlags() & Flags.ASYNC) != 0) {
      post(own, arg, cx);
      return null;
    }
    return doInvoke(own, arg, cx);
  }

  /** Default: runs the invocation on the stand-in engine thread. */
  public IFuture post(Action a, BValue arg, Context cx) {
    Nre.getEngineManager().execute(new Invocation(this, a, arg, cx));
    return null;
  }

  /** Calls do<Name> trying the parameter lists (arg, Context), (arg), (Context), (). */
  public BValue doInvoke(Action a, BValue arg, Context cx) {
    String name = a.getName();
    String mname = "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    Method[] best = new Method[4];
    for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (!m.getName().equals(mname) || m.isBridge() || java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
          continue;
        }
        Class<?>[] p = m.getParameterTypes();
        int rank = -1;
        if (p.length == 2 && p[1] == Context.class && accepts(p[0], arg)) {
          rank = 0;
        } else if (p.length == 1 && p[0] != Context.class && accepts(p[0], arg)) {
          rank = 1;
        } else if (p.length == 1 && p[0] == Context.class) {
          rank = 2;
        } else if (p.length == 0) {
          rank = 3;
        }
        if (rank >= 0 && best[rank] == null) {
          best[rank] = m;
        }
      }
    }
    for (int rank = 0; rank < 4; rank++) {
      Method m = best[rank];
      if (m == null) {
        continue;
      }
      Object[] args = rank == 0 ? new Object[] {arg, cx} : rank == 1 ? new Object[] {arg} : rank == 2 ? new Object[] {cx} : new Object[0];
      try {
        m.setAccessible(true);
        Object r = m.invoke(this, args);
        return r instanceof BValue ? (BValue) r : null;
      } catch (InvocationTargetException e) {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        if (t instanceof Error) {
          throw (Error) t;
        }
        throw new BajaRuntimeException(String.valueOf(t), t);
      } catch (IllegalAccessException e) {
        throw new BajaRuntimeException("Cannot call " + mname, e);
      }
    }
    throw new BajaRuntimeException("No method " + mname + " for action " + name + " on " + getType());
  }

  private static boolean accepts(Class<?> p, Object arg) {
    return arg == null ? !p.isPrimitive() : p.isInstance(arg);
  }

  /** Default: a copy of the action's declared default argument. */
  public BValue getActionParameterDefault(Action a) {
    BValue d = action(a).getParameterDefault();
    return d == null ? null : d.newCopy();
  }

  // ---------------------------------------------------------------- topics and subscribers

  public void fire(Topic t, BValue event, Context cx) {
    // Only subscribers receive the topic in this stub. Niagara also passes fired events along
    // links to the linked slots.
    notifyEvent(new BComponentEvent(BComponentEvent.TOPIC_FIRED, this, t.getName(), event));
  }

  void addSubscriber(Subscriber s) {
    boolean first;
    synchronized (subscribers) {
      if (subscribers.contains(s)) {
        return;
      }
      first = subscribers.isEmpty();
      subscribers.add(s);
    }
    if (first) {
      hook("subscribed", this::subscribed);
    }
  }

  void removeSubscriber(Subscriber s) {
    boolean last;
    synchronized (subscribers) {
      if (!subscribers.remove(s)) {
        return;
      }
      last = subscribers.isEmpty();
    }
    if (last) {
      hook("unsubscribed", this::unsubscribed);
    }
  }

  final void notifyEvent(BComponentEvent e) {
    for (Subscriber s : subscribers) {
      try {
        s.event(e);
      } catch (RuntimeException ex) {
        LOG.log(Level.WARNING, "Subscriber failed on " + getSlotPath(), ex);
      }
    }
  }

  final void notifyChanged(Property p, Context cx) {
    hook("changed", () -> changed(p, cx));
    if (!subscribers.isEmpty()) {
      notifyEvent(new BComponentEvent(BComponentEvent.PROPERTY_CHANGED, this, p.getName(), get(p.getName())));
    }
  }

  // ---------------------------------------------------------------- dynamic slots

  public Property add(String name, BValue v) {
    return add(name, v, 0, null, null);
  }

  /** Adds a dynamic property (null name: a generated unique one); components are checked for legality first. */
  public Property add(String name, BValue v, int flags, BFacets facets, Context cx) {
    if (v == null) {
      throw new NullPointerException("value");
    }
    if (name != null && name.isEmpty()) {
      throw new IllegalArgumentException("Empty slot name");
    }
    if (v instanceof BComplex && ((BComplex) v).getParent() != null) {
      throw new IllegalArgumentException("Value is already parented: " + ((BComplex) v).getSlotPath());
    }
    if (v instanceof BComponent) {
      checkChild((BComponent) v, cx);
    }
    Property p;
    synchronized (slotLock) {
      if (name == null) {
        String base = v.getType().getTypeName();
        name = base;
        for (int i = 1; getSlot(name) != null; i++) {
          name = base + i;
        }
      } else if (getSlot(name) != null) {
        throw new DuplicateSlotException(name);
      }
      p = new Property(name, flags, v, facets);
      attach(p, v);
    }
    hook("added", () -> added(p, cx));
    if (!subscribers.isEmpty()) {
      notifyEvent(new BComponentEvent(BComponentEvent.PROPERTY_ADDED, this, p.getName(), v));
    }
    if (running && v instanceof BComponent) {
      startTree((BComponent) v);
    }
    return p;
  }

  /** The child checks made before a component is added or set under this one. */
  final void checkChild(BComponent child, Context cx) {
    if (!isChildLegal(child)) {
      throw new IllegalChildException("baja", "IllegalChildException.parentAndChild", new Object[] {getType(), child.getType()});
    }
    if (!child.isParentLegal(this)) {
      throw new IllegalParentException("baja", "IllegalParentException.parentAndChild", new Object[] {getType(), child.getType()});
    }
    if (child instanceof BIRestrictedComponent) {
      ((BIRestrictedComponent) child).checkParentForRestrictedComponent(this, cx);
    }
  }

  public void remove(String name) {
    Property p = getProperty(name);
    if (p == null) {
      throw new IllegalArgumentException("No property " + name + " on " + getType());
    }
    remove(p, null);
  }

  /** Removes a dynamic property; a running component child is stopped first. */
  public void remove(Property p, Context cx) {
    Property own = need(p);
    if (own.isFrozen()) {
      throw new IllegalArgumentException("Cannot remove frozen slot " + own.getName());
    }
    BValue old = get(own);
    if (running && old instanceof BComponent) {
      stopTree((BComponent) old);
    }
    synchronized (slotLock) {
      detach(own);
    }
    hook("removed", () -> removed(own, old, cx));
    if (!subscribers.isEmpty()) {
      notifyEvent(new BComponentEvent(BComponentEvent.PROPERTY_REMOVED, this, own.getName(), old));
    }
  }

  /** Removes every dynamic property. */
  public void removeAll() {
    for (Property p : getDynamicPropertiesArray()) {
      remove(p, null);
    }
  }

  public final void setDisplayName(Slot s, BFormat format, Context cx) {
    putDisplayName(s, format);
  }

  // ---------------------------------------------------------------- children, handles, ords, security

  /** Property values (frozen and dynamic) that are instances of c. */
  @SuppressWarnings("unchecked")
  public final <T> T[] getChildren(Class<T> c) {
    List<T> out = new ArrayList<>();
    for (Property p : getPropertiesArray()) {
      BValue v = get(p.getName());
      if (c.isInstance(v)) {
        out.add(c.cast(v));
      }
    }
    return out.toArray((T[]) Array.newInstance(c, out.size()));
  }

  public final BComponent[] getChildComponents() {
    return getChildren(BComponent.class);
  }

  /** Hex id, given on first request while the component sits in a station; null otherwise. */
  public final String getHandle() {
    String h = handle;
    if (h != null) {
      return h;
    }
    BComplex root = this;
    while (root.getParent() != null) {
      root = root.getParent();
    }
    return root instanceof BStation ? ((BStation) root).register(this) : null;
  }

  public final BOrd getHandleOrd() {
    String h = getHandle();
    return h == null ? BOrd.NULL : BOrd.make("h:" + h);
  }

  public final BOrd getNavOrd() {
    return BOrd.make("station:|" + getSlotPath());
  }

  /** The context user's permissions on this component; all permissions when there is no user. */
  @Override
  public BPermissions getPermissions(Context cx) {
    BUser user = cx == null ? null : cx.getUser();
    return user == null ? BPermissions.all : user.getPermissionsFor(this);
  }

  // ---------------------------------------------------------------- lifecycle (stand-in engine)

  interface Hook {
    void run() throws Exception;
  }

  final void hook(String what, Hook h) {
    try {
      h.run();
    } catch (Exception | LinkageError e) {
      LOG.log(Level.WARNING, what + " failed on " + getType() + " " + getSlotPath(), e);
    }
  }

  /** Starts a subtree: started(), children, descendantsStarted(); then serviceStarted() and atSteadyState(). */
  static void startTree(BComponent c) {
    List<BComponent> started = new ArrayList<>();
    start(c, started);
    for (BComponent s : started) {
      if (s instanceof BIService && s.running) {
        s.hook("serviceStarted", ((BIService) s)::serviceStarted);
      }
    }
    for (BComponent s : started) {
      if (s.running) {
        s.hook("atSteadyState", s::atSteadyState);
      }
    }
  }

  private static void start(BComponent c, List<BComponent> out) {
    synchronized (c.slotLock) {
      if (c.running) {
        return;
      }
      c.running = true;
    }
    out.add(c);
    c.hook("started", c::started);
    for (BComponent k : c.getChildComponents()) {
      start(k, out);
    }
    c.hook("descendantsStarted", c::descendantsStarted);
  }

  /** Stops a subtree depth-first: children first, then serviceStopped() (services) and stopped(). */
  static void stopTree(BComponent c) {
    if (!c.running) {
      return;
    }
    for (BComponent k : c.getChildComponents()) {
      stopTree(k);
    }
    if (c instanceof BIService) {
      c.hook("serviceStopped", ((BIService) c)::serviceStopped);
    }
    synchronized (c.slotLock) {
      c.running = false;
    }
    c.hook("stopped", c::stopped);
  }
}
