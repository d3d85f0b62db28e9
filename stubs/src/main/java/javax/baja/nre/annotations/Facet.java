// Stand-in for Niagara's javax.baja.nre.annotations.Facet: a facet of a declared slot (Java expression strings).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
@Target({})
public @interface Facet {
  String name() default "";
  String value() default "";
}
