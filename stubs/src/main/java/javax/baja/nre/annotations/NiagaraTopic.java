// Stand-in for Niagara's javax.baja.nre.annotations.NiagaraTopic: declares a frozen topic (source-level only).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Repeatable(NiagaraTopics.class)
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface NiagaraTopic {
  String name();
  String eventType() default "";
  int flags() default 0;
}
