// Stand-in for Niagara's com.tridium.nre.auth.NiagaraStationAlgorithmBundle: the SCRAM mechanism a station login uses (SCRAM-SHA-256).
package com.tridium.nre.auth;

public final class NiagaraStationAlgorithmBundle {
  private static final NiagaraStationAlgorithmBundle INSTANCE = new NiagaraStationAlgorithmBundle();

  private NiagaraStationAlgorithmBundle() {
  }

  public static NiagaraStationAlgorithmBundle getInstance() { return INSTANCE; }

  /** The SASL mechanism name. */
  public String getMechanismName() { return "SCRAM-SHA-256"; }
}
