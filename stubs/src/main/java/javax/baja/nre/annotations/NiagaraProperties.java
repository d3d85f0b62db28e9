// Stand-in for Niagara's javax.baja.nre.annotations.NiagaraProperties: container of NiagaraProperty.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface NiagaraProperties {
  NiagaraProperty[] value();
}
