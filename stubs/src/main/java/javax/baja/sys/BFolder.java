// Stand-in for Niagara's javax.baja.sys.BFolder: a plain component to group others.
package javax.baja.sys;

public class BFolder extends BComponent {
  public static final Type TYPE = Sys.loadType(BFolder.class);
}
