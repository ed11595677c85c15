package app.enums;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;

/**
 * Read-only list of enum constants, where each constant's position is expected to equal its
 * ordinal.
 */
final class EnumEntriesList<T extends Enum<T>> extends AbstractList<T> implements EnumEntries<T>, Serializable {
  private final T[] entries;

  public EnumEntriesList(T[] entries) {
    super();
    Intrinsics.checkNotNullParameter(entries, "entries");
    this.entries = entries;
  }

  @Override
  public final boolean contains(Object element) {
    // Non-enum objects, including null, are never contained.
    if (!(element instanceof Enum)) return false;
    return containsEntry((T) (element));
  }

  @Override
  public int getSize() {
    return this.entries.length;
  }

  @Override
  public final int indexOf(Object element) {
    if (!(element instanceof Enum)) return -1;
    return indexOfEntry((T) (element));
  }

  public boolean containsEntry(T element) {
    Intrinsics.checkNotNullParameter(element, "element");
    // Membership is a single lookup at the element's ordinal, compared by identity.
    return ArraysKt.getOrNull(entries, element.ordinal()) == element;
  }

  @Override
  public T get(int index) {
    AbstractList.Companion.checkElementIndex$kotlin_stdlib(index, entries.length);
    return entries[index];
  }

  public int indexOfEntry(T element) {
    Intrinsics.checkNotNullParameter(element, "element");
    int ordinal = element.ordinal();
    return ArraysKt.getOrNull(entries, ordinal) == element ? ordinal : -1;
  }

  @Override
  public final int lastIndexOf(Object element) {
    if (!(element instanceof Enum)) return -1;
    return lastIndexOfEntry((T) (element));
  }

  /**
   * Gives the same result as indexOf, since only the ordinal position is checked.
   */
  public int lastIndexOfEntry(T element) {
    Intrinsics.checkNotNullParameter(element, "element");
    return this.indexOf(element);
  }
}
