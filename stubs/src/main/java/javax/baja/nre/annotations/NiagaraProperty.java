// Stand-in for Niagara's javax.baja.nre.annotations.NiagaraProperty: declares a frozen property (source-level only).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Repeatable(NiagaraProperties.class)
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface NiagaraProperty {
  String name();
  String type() default "";
  String defaultValue() default "";
  int flags() default 0;
  Facet[] facets() default {};
  boolean override() default false;
}
