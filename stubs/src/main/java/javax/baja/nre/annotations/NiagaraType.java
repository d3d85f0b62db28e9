// Stand-in for Niagara's javax.baja.nre.annotations.NiagaraType: marks a B-type (agent registrations optional).
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NiagaraType {
  AgentOn[] agent() default {};
}
