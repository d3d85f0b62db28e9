// Stand-in for Niagara's com.tridium.history.audit.BAbstractAuditHistorySource: an audit history kept in memory, in order.
package com.tridium.history.audit;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public abstract class BAbstractAuditHistorySource extends BComponent {
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);

  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig) get(historyConfig); }

  private final List<BAuditRecord> records = new ArrayList<>();

  protected abstract BTypeSpec getRecordType();
  protected abstract BHistoryId getHistoryId();
  protected abstract void auditStarted();
  protected abstract void auditStopped();

  /** On start the history config takes the source's id and record type. */
  @Override public void started() throws Exception {
    getHistoryConfig().setId(getHistoryId());
    getHistoryConfig().setRecordType(getRecordType());
    auditStarted();
  }

  @Override public void stopped() throws Exception { auditStopped(); }

  public void audit(BAuditRecord record) {
    synchronized (records) {
      records.add(record);
    }
  }

  /** Stand-in accessor (not Niagara API): the records audited so far, oldest first. */
  public List<BAuditRecord> getAuditRecords() {
    synchronized (records) {
      return new ArrayList<>(records);
    }
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractAuditHistorySource.class);
}
