// Stand-in for Niagara's javax.baja.nre.annotations.AgentOn: the types an agent registers on.
package javax.baja.nre.annotations;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface AgentOn {
  String[] types();
}
