package app.enums;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public final class EnumEntriesKt {
  /**
   * Returns a list backed by the given array, without copying it.
   */
  public static final <E extends Enum<E>> EnumEntries<E> enumEntries(E[] entries) {
    Intrinsics.checkNotNullParameter(entries, "entries");
    return new EnumEntriesList<>(entries);
  }
}
