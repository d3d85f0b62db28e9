// Stand-in for Niagara's javax.baja.rpc.TransportType: RPC transports.
package javax.baja.rpc;

public enum TransportType {
  box,
  fox
}
