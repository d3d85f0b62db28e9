// Stand-in for Niagara's javax.baja.security.BUsernameAndPassword: a struct of a username and a password.
package javax.baja.security;

import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUsernameAndPassword extends BStruct {
  public static final Property username = newProperty(0, "", null);
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public static final Type TYPE = Sys.loadType(BUsernameAndPassword.class);

  public BUsernameAndPassword() {
  }

  public BUsernameAndPassword(String user, BPassword pass) {
    set(username, BString.make(user), null);
    set(password, pass, null);
  }

  public BUsernameAndPassword(String user, String pass) {
    this(user, BPassword.make(pass));
  }

  public String getUsername() { return getString(username); }
  public BPassword getPassword() { return (BPassword) get(password); }
}
