package app.enums;

import I1.q_2;

public final class EnumEntriesKt {
  /**
   * Returns a list backed by the given array, without copying it.
   */
  public static final <E extends Enum<E>> EnumEntries<E> enumEntries(E[] entries) {
    q_2.e(entries, "entries");
    return new EnumEntriesList<>(entries);
  }
}
