// Stand-in for Niagara's com.tridium.ndriver.poll.BNPollScheduler: a poll scheduler that polls BINPollables by calling their doPoll.
package com.tridium.ndriver.poll;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNPollScheduler extends BPollScheduler {

  @Override
  public void doPoll(BIPollable pollable) throws Exception {
    ((BINPollable) pollable).doPoll();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPollScheduler.class);
}
