// Stand-in for Niagara's javax.baja.sys.BStation: root component of the station; starts/stops the tree and keeps handles.
package javax.baja.sys;

import com.tridium.sys.Nre;
import java.util.HashMap;
import java.util.Map;

public class BStation extends BComponent {
  public static final Type TYPE = Sys.loadType(BStation.class);

  private final String stationName;
  private final Map<String, BComponent> handles = new HashMap<>();
  private int nextHandle = 1;

  public BStation() {
    this("station");
  }

  /** Stand-in entry point: a station with that name. */
  public BStation(String stationName) {
    this.stationName = stationName;
  }

  public String getStationName() {
    return stationName;
  }

  /** Stand-in entry point: makes this THE running station, starts the engine cycles and the component tree. */
  public void startStation() {
    Sys.setStation(this);
    Nre.getEngineManager().startCycles();
    startTree(this);
  }

  /** Stand-in entry point: stops the tree depth-first, then the engine cycles. */
  public void stopStation() {
    try {
      stopTree(this);
    } finally {
      Nre.getEngineManager().stopCycles();
      Sys.setStation(null);
    }
  }

  synchronized String register(BComponent c) {
    if (c.handle == null) {
      c.handle = Integer.toHexString(nextHandle++);
      handles.put(c.handle, c);
    }
    return c.handle;
  }

  /** Component with that handle while it is still in this station; null otherwise. */
  public synchronized BComponent lookupHandle(String handle) {
    BComponent c = handles.get(handle);
    if (c == null) {
      return null;
    }
    BComplex root = c;
    while (root.getParent() != null) {
      root = root.getParent();
    }
    return root == this ? c : null;
  }
}
