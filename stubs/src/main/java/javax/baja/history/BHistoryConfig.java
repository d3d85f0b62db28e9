// Stand-in for Niagara's javax.baja.history.BHistoryConfig: the id and record type of a history.
package javax.baja.history;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BHistoryConfig extends BStruct {
  public static final Property id = newProperty(0, BHistoryId.NULL, null);
  public static final Property recordType = newProperty(0, BTypeSpec.NULL, null);

  public BHistoryConfig() {
  }

  public BHistoryConfig(BHistoryId id, BTypeSpec recordType) {
    setId(id);
    setRecordType(recordType);
  }

  public void setId(BHistoryId v) { set(id, v, null); }
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);
}
