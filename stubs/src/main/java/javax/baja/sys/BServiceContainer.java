// Stand-in for Niagara's javax.baja.sys.BServiceContainer: the station's "Services" folder.
package javax.baja.sys;

public class BServiceContainer extends BComponent {
  public static final Type TYPE = Sys.loadType(BServiceContainer.class);
}
