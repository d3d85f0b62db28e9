// Stand-in for Niagara's javax.baja.nre.annotations.NiagaraAction: declares a frozen action (source-level only).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Repeatable(NiagaraActions.class)
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface NiagaraAction {
  String name();
  String parameterType() default "";
  String returnType() default "";
  String defaultValue() default "";
  int flags() default 0;
}
