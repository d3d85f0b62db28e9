// Stand-in for Niagara's javax.baja.nre.annotations.NiagaraEnum: declares the range of a frozen enum (source-level only).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface NiagaraEnum {
  Range[] range();
  String defaultValue() default "";
}
