package com.lanraria.fenbevio.net;

import bolts.CancellationToken;
import bolts.CancellationTokenRegistration;
import bolts.CancellationTokenSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Token source that is cancelled as soon as either of the linked tokens is cancelled.
 */
public class LinkedCancellationTokenSource extends CancellationTokenSource {

  private List<CancellationTokenRegistration> linkingRegistrations = new ArrayList<CancellationTokenRegistration>();

  public static CancellationTokenSource CreateLinkedTokenSource(CancellationToken token1, CancellationToken token2) {
    LinkedCancellationTokenSource cts = new LinkedCancellationTokenSource();
    cts.linkingRegistrations.add(token1.register(cts.linkedTokenCancelDelegate));
    cts.linkingRegistrations.add(token2.register(cts.linkedTokenCancelDelegate));
    return cts;
  }
  private Runnable linkedTokenCancelDelegate = new Runnable() {
    @Override
    public void run() {
      cancel();
    }
  };

  @Override
  public void close() {
    for (CancellationTokenRegistration d: linkingRegistrations) {
      d.close();
    }
    super.close();
  }

  @Override
  public String toString() {
    return "Cancelled: " + isCancellationRequested();
  }

}
