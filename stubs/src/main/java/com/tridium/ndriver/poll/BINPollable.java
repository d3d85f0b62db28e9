// Stand-in for Niagara's com.tridium.ndriver.poll.BINPollable: a pollable that polls itself.
package com.tridium.ndriver.poll;

import javax.baja.driver.util.BIPollable;

public interface BINPollable extends BIPollable {
  void doPoll();
}
