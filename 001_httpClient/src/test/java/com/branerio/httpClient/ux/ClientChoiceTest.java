/*
 * Checks the two data paths behind the client editors. findAllClients maps each HttpClient's
 * handle ord to a display name, adds a path hint to repeated names and filters by the caller's
 * permissions. A TargetClientList decoded from handle ords joined by ";" resolves to those clients
 * in order and encodes back. Each test starts its own station and mounts clients with client.
 */
package com.branerio.httpClient.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.BHttpClient;
import com.branerio.httpClient.TestStation;
import com.branerio.httpClient.datatypes.auth.BResponseCookieAuth;
import com.branerio.httpClient.util.trigger.BResponseChain;
import com.branerio.httpClient.util.trigger.BTargetClientList;

import java.util.List;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BasicContext;
import javax.baja.user.BUser;

import org.junit.jupiter.api.Test;

/**
 * The client list the web editors get from the findAllClients RPC (handle ord -> display
 * name), and the TargetClientList value the selection editor writes (handle ords joined by ";").
 */
class ClientChoiceTest
{
  /**
   * 41 characters; with "/c/" in front the hint is 44, too long to show whole.
   */
  private static final String DEEP = "aFolderWithAVeryLongNameThatRunsPastForty";

  @Test
  void findAllClientsNamesEachClientOnceForReaders() throws Exception
  {
    try (TestStation t = TestStation.start())
    {
      final BHttpClient a = client(t.add("a", new BComponent()), "twin");
      final BHttpClient b = client(t.add("b", new BComponent()), "twin");
      final BComponent deep = new BComponent();
      t.add("c", new BComponent()).add(DEEP, deep);
      final BHttpClient c = client(deep, "twin");

      // With a null context every client is listed.
      final Map<String, String> all = BResponseCookieAuth.findAllClients(null);
      // Of three clients all named twin, a shows the bare name while b and c carry a path hint in
      // parentheses.
      assertEquals("twin", all.get(key(a)));
      assertEquals("twin(/b)", all.get(key(b)));
      final String hint = "/c/" + DEEP;
      // The hint "/c/" + DEEP is 44 characters, so only its last 37 are kept after "...", which
      // keeps the tail of the path.
      assertEquals("twin(..." + hint.substring(hint.length() - 37) + ")", all.get(key(c)));
      // The key is what the chooser writes into ResponseCookieAuth.client; it resolves to the client.
      assertSame(b, BOrd.make(key(b)).get(t.station));

      // A user with no permissions sees none of the clients; operator read is enough to see all
      // three.
      assertFalse(BResponseCookieAuth.findAllClients(as(BPermissions.none)).containsKey(key(a)));
      assertTrue(BResponseCookieAuth.findAllClients(as(BPermissions.make(BPermissions.OPERATOR_READ)))
        .keySet().containsAll(List.of(key(a), key(b), key(c))));
    }
  }

  @Test
  void targetClientListFromSelectionResolvesToThoseClients() throws Exception
  {
    try (TestStation t = TestStation.start())
    {
      final BHttpClient a = client(t.station, "first");
      final BHttpClient b = client(t.station, "second");
      final BResponseChain chain = new BResponseChain();
      a.add("chain", chain);
      // What the editor writes for the selection [b, a]: handle ords in order, joined by ";".
      final String written = key(b) + ";" + key(a);
      // The selection order b, a is kept both by toList and by encodeToString.
      chain.setTargets((BTargetClientList) BTargetClientList.DEFAULT.decodeFromString(written));
      assertEquals(List.of(b, a), chain.getTargets().toList());
      assertEquals(written, chain.getTargets().encodeToString());
      // Blanks are dropped and ords trimmed; an entry that no longer resolves is left out.
      final BTargetClientList loose =
        (BTargetClientList) BTargetClientList.DEFAULT.decodeFromString(" " + key(a) + " ;;h:ffff;");
      assertEquals(List.of(a), loose.toList());
      assertEquals(key(a) + ";h:ffff", loose.encodeToString());
      // An empty list encodes to "", and "" decodes back to a value equal to DEFAULT.
      assertEquals("", BTargetClientList.DEFAULT.encodeToString());
      assertTrue(BTargetClientList.DEFAULT.decodeFromString("").equals(BTargetClientList.DEFAULT));
    }
  }

  /**
   * Mounts a new client under parent by name and returns it.
   */
  private static BHttpClient client(final BComponent parent, final String name)
  {
    final BHttpClient client = new BHttpClient();
    parent.add(name, client);
    return client;
  }

  /**
   * Handle ords are the keys findAllClients returns and the entries a TargetClientList stores.
   */
  private static String key(final BComponent c)
  {
    return c.getHandleOrd().toString();
  }

  /**
   * A context whose user, named "op", has exactly the given permissions.
   */
  private static BasicContext as(final BPermissions permissions)
  {
    return new BasicContext(new BUser("op", permissions));
  }
}
