package com.branerio.httpClient.util.trigger;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The list of clients a {@link BResponseChain} sends, kept as the clients' handle ord strings (the
 * keys that {@code HttpClientUtils.findAllClients} returns, e.g. {@code h:1a}).
 * <p>
 * String encoding (what {@link #encodeToString()} writes and {@link #decodeFromString(String)}
 * reads, and what the web editor writes): the handle ords joined by {@code ;}, in order, e.g.
 * {@code h:1a;h:2f}. The empty string is the empty list. Blank entries are dropped when decoding and
 * the ords are trimmed.
 */
@NiagaraType
public final class BTargetClientList extends BSimple {

  /**
   * The empty list.
   */
  public BTargetClientList() {
    // List.of() cannot be modified, and neither can the lists decodeFromString builds. An instance
    // therefore never changes after construction.
    this(List.of());
  }

  private BTargetClientList(List<String> handleOrds) {
    this.handleOrds = handleOrds;
  }

  public static final BTargetClientList DEFAULT = new BTargetClientList();

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() {return TYPE;}

  public static final Type TYPE = Sys.loadType(BTargetClientList.class);

  /**
   * Resolves each handle ord in the running station, in list order. Entries that no longer resolve,
   * or that are not HTTP clients, are left out; outside a running station the result is empty.
   */
  public List<BIHttpCommClient> toList() {
    List<BIHttpCommClient> clients = new ArrayList<>();
    BStation station = Sys.getStation();
    // Outside a running station nothing can be resolved. The stored ords are kept, but none are
    // returned.
    if (station == null) {
      return clients;
    }
    for (String handleOrd : handleOrds) {
      try {
        // An ord that no longer resolves or cannot be parsed throws one of the exceptions caught
        // below and is skipped. Any other exception propagates.
        BObject target = BOrd.make(handleOrd).get(station);
        if (target instanceof BIHttpCommClient) {
          clients.add((BIHttpCommClient) target);
        } else {
          Log.logFine(Log.MAIN_LOGGER, () -> "Target is not an http client: " + handleOrd, this);
        }
      } catch (UnresolvedException | NullOrdException | SyntaxException e) {
        Log.logFine(Log.MAIN_LOGGER, () -> "Target client not found: " + handleOrd, this);
      }
    }
    return clients;
  }

  ////////////////////////////////////////////////////////////////
  // BSimple
  ////////////////////////////////////////////////////////////////

  @Override
  public String encodeToString() {
    // The empty list encodes as the empty string.
    return String.join(SEPARATOR, handleOrds);
  }

  @Override
  public BSimple decodeFromString(String s) {
    // split drops trailing empty strings and the filter drops the rest. So " h:1a;;h:2f;" decodes
    // to [h:1a, h:2f], and "" decodes to the empty list.
    return new BTargetClientList(Arrays.stream(s.split(SEPARATOR))
      .map(String::trim)
      .filter(h -> !h.isEmpty())
      .toList());
  }

  @Override
  public boolean equals(Object o) {
    // Order matters: h:1a;h:2f does not equal h:2f;h:1a.
    return o instanceof BTargetClientList && handleOrds.equals(((BTargetClientList) o).handleOrds);
  }

  @Override
  public int hashCode() {
    return handleOrds.hashCode();
  }

  private static final String SEPARATOR = ";";

  private final List<String> handleOrds;
}
