// Stand-in for Niagara's javax.baja.sys.BComponentEvent: what a Subscriber is told about a component.
package javax.baja.sys;

public final class BComponentEvent {
  public static final int PROPERTY_CHANGED = 0;
  public static final int PROPERTY_ADDED = 1;
  public static final int PROPERTY_REMOVED = 2;
  /**
   * Niagara defines further event ids, such as property renamed; this stub has only these four.
   */
  public static final int TOPIC_FIRED = 5;

  private final int id;
  private final BComponent source;
  private final String slotName;
  private final BValue value;

  BComponentEvent(int id, BComponent source, String slotName, BValue value) {
    this.id = id;
    this.source = source;
    this.slotName = slotName;
    this.value = value;
  }

  public int getId() { return id; }
  public BComponent getSourceComponent() { return source; }
  public String getSlotName() { return slotName; }
  public BValue getValue() { return value; }
}
