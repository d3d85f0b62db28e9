// Stand-in for Niagara's javax.baja.rpc.Transport: one transport an RPC method accepts.
package javax.baja.rpc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Transport {
  TransportType type();
}
