// Stand-in for Niagara's javax.baja.sys.BComponentEvent: what a Subscriber is told about a component.
package javax.baja.sys;

public final class BComponentEvent {
  public static final int PROPERTY_CHANGED = 0;
  public static final int PROPERTY_ADDED = 1;
  public static final int PROPERTY_REMOVED = 2;
  public static final int PROPERTY_RENAMED = 3;
  public static final int TOPIC_FIRED = 5;

  private final int id;
  private final BComponent source;
  private final String slotName;
  private final BValue value;
  private final Context cx;

  BComponentEvent(int id, BComponent source, String slotName, BValue value, Context cx) {
    this.id = id;
    this.source = source;
    this.slotName = slotName;
    this.value = value;
    this.cx = cx;
  }

  public int getId() { return id; }
  public BComponent getSourceComponent() { return source; }
  public String getSlotName() { return slotName; }
  public BValue getValue() { return value; }
  public Context getContext() { return cx; }

  @Override
  public String toString() {
    return "BComponentEvent[" + id + ' ' + slotName + ']';
  }
}
