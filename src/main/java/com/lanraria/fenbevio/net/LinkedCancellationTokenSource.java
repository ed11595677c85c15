package com.lanraria.fenbevio.net;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Token source that is cancelled as soon as either of the linked tokens is cancelled.
 */
public class LinkedCancellationTokenSource extends CancellationTokenSource {

  /**
   * The open linked sources of each token, which the token's one registration cancels. That registration is never
   * closed: bolts' cancel() throws "Object already closed" at a registration that another thread closed meanwhile, as
   * a finished request closes its linked source while the bus stops. A closed source leaves these sets instead.
   */
  private static final Map<CancellationToken, Set<LinkedCancellationTokenSource>> linkedSources = new WeakHashMap<>();

  private List<Set<LinkedCancellationTokenSource>> linkedSets = new ArrayList<Set<LinkedCancellationTokenSource>>();
  private boolean closed;

  public static CancellationTokenSource CreateLinkedTokenSource(CancellationToken token1, CancellationToken token2) {
    LinkedCancellationTokenSource cts = new LinkedCancellationTokenSource();
    cts.link(token1);
    cts.link(token2);
    return cts;
  }

  private void link(CancellationToken token) {
    Set<LinkedCancellationTokenSource> sources;
    boolean first;
    synchronized (linkedSources) {
      sources = linkedSources.get(token);
      first = sources == null;
      if (first) {
        sources = Collections.newSetFromMap(new ConcurrentHashMap<LinkedCancellationTokenSource, Boolean>());
        linkedSources.put(token, sources);
      }
      sources.add(this);
    }
    linkedSets.add(sources);
    if (first) {
      final Set<LinkedCancellationTokenSource> tokenSources = sources;
      token.register(() -> {
        for (LinkedCancellationTokenSource source : tokenSources)
          source.linkedTokenCancelled();
      });
    } else if (token.isCancellationRequested()) {
      linkedTokenCancelled();
    }
  }

  private synchronized void linkedTokenCancelled() {
    if (!closed)
      cancel();
  }

  @Override
  public synchronized void close() {
    closed = true;
    for (Set<LinkedCancellationTokenSource> sources : linkedSets) {
      sources.remove(this);
    }
    super.close();
  }

  @Override
  public String toString() {
    return "Cancelled: " + isCancellationRequested();
  }

}
