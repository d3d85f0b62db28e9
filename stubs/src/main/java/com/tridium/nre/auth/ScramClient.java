// Stand-in for Niagara's com.tridium.nre.auth.ScramClient: a thin adapter over the ongres SCRAM client (RFC 5802 messages).
package com.tridium.nre.auth;

import java.util.Collections;

public class ScramClient {
  private final com.ongres.scram.client.ScramClient client;

  public ScramClient(NiagaraStationAlgorithmBundle bundle, String user, String password) {
    client = com.ongres.scram.client.ScramClient.builder()
      .advertisedMechanisms(Collections.singletonList(bundle.getMechanismName()))
      .username(user)
      .password(password.toCharArray())
      .build();
  }

  /** {@code n,,n=<user>,r=<client nonce>} */
  public String createClientFirstMessage() { return client.clientFirstMessage().toString(); }

  /** Reads the server-first message and answers with {@code c=biws,r=<nonce>,p=<proof>}. */
  public String createClientFinalMessage(String serverFirstMessage) throws Exception {
    client.serverFirstMessage(serverFirstMessage);
    return client.clientFinalMessage().toString();
  }

  /** Checks the server signature ({@code v=...}); throws on a server error or a wrong signature. */
  public void processServerFinalMessage(String serverFinalMessage) throws Exception {
    client.serverFinalMessage(serverFinalMessage);
  }
}
