// Stand-in for Niagara's javax.baja.sys.BSimple: immutable value with a string encoding and value equality.
package javax.baja.sys;

import java.io.IOException;

public abstract class BSimple extends BValue {
  @Override
  public BValue newCopy() {
    return this;
  }

  public abstract String encodeToString();

  /** Returns a new value of this simple's type decoded from s. */
  public abstract BObject decodeFromString(String s) throws IOException;

  @Override
  public String toString(Context cx) {
    return encodeToString();
  }

  @Override
  public boolean equals(Object o) {
    return o == this || (o != null && o.getClass() == getClass() && ((BSimple) o).encodeToString().equals(encodeToString()));
  }

  @Override
  public int hashCode() {
    return encodeToString().hashCode();
  }
}
