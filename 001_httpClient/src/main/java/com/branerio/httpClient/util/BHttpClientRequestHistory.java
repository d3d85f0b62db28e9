package com.branerio.httpClient.util;

import com.tridium.history.audit.BAbstractAuditHistorySource;
import com.tridium.history.audit.BAuditRecord;
import com.branerio.httpClient.BHttpClientService;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BTypeSpec;

@NiagaraType
@NiagaraProperty(
  name = "historyConfig",
  type = "BHistoryConfig",
  defaultValue = "new BHistoryConfig(BHistoryId.make(\"station\", \"HttpClientRequestHistory\"), BTypeSpec.make(\"history\", \"AuditRecord\"))",
  override = true
)
public class BHttpClientRequestHistory
  extends BAbstractAuditHistorySource
  implements Auditor, BIRestrictedComponent
{
  /*+ ------------------------------------------------------------
      BEGIN ${NAME} LINE - DO NOT EDIT CODE HERE
      ------------------------------------------------------------ */
  
  // /////////////////////////////////////////////////////////////////////////
  // historyConfig
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code historyConfig} property. */
  public static final Property historyConfig = newProperty(0, new BHistoryConfig(BHistoryId.make("station", "HttpClientRequestHistory"), BTypeSpec.make("history", "AuditRecord")), null);
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BHttpClientRequestHistory.class);
  
  //endregion Type
  
  /*+ ------------------------------------------------------------
      END ${NAME} LINE
      ------------------------------------------------------------ */
  
  /**
   * Implementation for HTTP Client Request History Source AuditRecord
   */
  
  @Override
  protected BTypeSpec getRecordType()
  {
    return BTypeSpec.make("history", "AuditRecord");
  }
  
  @Override
  protected BHistoryId getHistoryId()
  {
    return BHistoryId.make(Sys.getStation().getStationName(), "HttpClientRequestHistory");
  }
  
  @Override
  protected void auditStarted()
  {
  }
  
  @Override
  protected void auditStopped()
  {
  }
  
  @Override
  public void audit(AuditEvent event)
  {
    audit(BAuditRecord.fromEvent(event));
  }
  
  @Override
  public final void checkParentForRestrictedComponent(BComponent parent, Context cx)
  {
    if (!parent.getType().is(BHttpClientService.TYPE)) {
      throw new IllegalChildException("baja", "IllegalChildException.parentAndChild", new Object[] {parent.getType(), this.getType()});
    }
    BIRestrictedComponent.checkForDuplicates(parent, this, false);
  } // end checkParentForRestrictedComponent(BComponent, Context)
  
} // end com.branerio.httpClient.util.BHttpClientRequestHistory
