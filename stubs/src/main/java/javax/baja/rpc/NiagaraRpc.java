// Stand-in for Niagara's javax.baja.rpc.NiagaraRpc: marks a static method callable remotely from the browser.
package javax.baja.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NiagaraRpc {
  String permissions() default "";
  Transport[] transports() default {};
}
