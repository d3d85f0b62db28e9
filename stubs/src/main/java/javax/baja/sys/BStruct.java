// Stand-in for Niagara's javax.baja.sys.BStruct: a plain complex holding properties only.
package javax.baja.sys;

public abstract class BStruct extends BComplex {
  public static final Type TYPE = Sys.loadType(BStruct.class);
}
