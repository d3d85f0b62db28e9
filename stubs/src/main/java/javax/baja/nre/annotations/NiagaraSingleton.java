// Stand-in for Niagara's javax.baja.nre.annotations.NiagaraSingleton: marks a type with a single INSTANCE.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface NiagaraSingleton {
}
