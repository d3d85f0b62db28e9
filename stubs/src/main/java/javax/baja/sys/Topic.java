// Stand-in for Niagara's javax.baja.sys.Topic: an event slot fired to subscribers.
package javax.baja.sys;

public final class Topic extends Slot {
  Topic(Class<?> declaringClass, int flags, BFacets facets) {
    super(declaringClass, null, flags, facets);
  }
}
