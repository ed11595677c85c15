package app.enums;

import I1.q_2;

import java.io.Serializable;

import w1.d_2;
import w1.j_2;

/**
 * Read-only list of enum constants, where each constant's position is expected to equal its
 * ordinal.
 */
final class EnumEntriesList<T extends Enum<T>> extends d_2<T> implements EnumEntries<T>, Serializable {
  private final T[] entries;

  public EnumEntriesList(T[] entries) {
    super();
    q_2.e(entries, "entries");
    this.entries = entries;
  }

  @Override
  public final boolean contains(Object element) {
    // Non-enum objects, including null, are never contained.
    if (!(element instanceof Enum)) return false;
    return j((T) (element));
  }

  @Override
  public int h() {
    return this.entries.length;
  }

  @Override
  public final int indexOf(Object element) {
    if (!(element instanceof Enum)) return -1;
    return l((T) (element));
  }

  public boolean j(T element) {
    q_2.e(element, "element");
    // Membership is a single lookup at the element's ordinal, compared by identity.
    return j_2.B(entries, element.ordinal()) == element;
  }

  @Override
  public T get(int index) {
    d_2.a.b(index, entries.length);
    return entries[index];
  }

  public int l(T element) {
    q_2.e(element, "element");
    int ordinal = element.ordinal();
    return j_2.B(entries, ordinal) == element ? ordinal : -1;
  }

  @Override
  public final int lastIndexOf(Object element) {
    if (!(element instanceof Enum)) return -1;
    return n((T) (element));
  }

  /**
   * Gives the same result as indexOf, since only the ordinal position is checked.
   */
  public int n(T element) {
    q_2.e(element, "element");
    return this.indexOf(element);
  }
}
