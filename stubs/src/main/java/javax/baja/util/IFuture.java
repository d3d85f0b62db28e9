// Stand-in for Niagara's javax.baja.util.IFuture: result handle of a posted action (callers here always get null).
package javax.baja.util;

public interface IFuture {
}
