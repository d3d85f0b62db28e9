// Stand-in for Niagara's javax.baja.nre.annotations.NiagaraTopics: container of NiagaraTopic.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface NiagaraTopics {
  NiagaraTopic[] value();
}
