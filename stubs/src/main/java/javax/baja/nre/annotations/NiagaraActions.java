// Stand-in for Niagara's javax.baja.nre.annotations.NiagaraActions: container of NiagaraAction.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface NiagaraActions {
  NiagaraAction[] value();
}
