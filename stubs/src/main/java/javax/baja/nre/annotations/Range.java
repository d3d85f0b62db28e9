// Stand-in for Niagara's javax.baja.nre.annotations.Range: one tag of a NiagaraEnum range.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.SOURCE)
@Target({})
public @interface Range {
  String value();
}
