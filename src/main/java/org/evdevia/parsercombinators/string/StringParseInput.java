/*
 * Holds an immutable window onto a base string, which string parsers pass along as their
 * CharSequence input. Parsers advance by creating a new instance with a larger beginIndex over the
 * same string, and getStr together with getBeginIndex lets matchers work on the base string
 * directly. Equality and hashing go by the visible text, while FURTHER_ALONG orders instances by
 * position. fromSequence turns any other CharSequence into a window starting at 0.
 */
package org.evdevia.parsercombinators.string;

import java.util.Comparator;
import java.util.Objects;

/**
 * A view on the range {@code [beginIndex, endIndex)} of a base string, so that
 * parsers can advance through the input without copying it.
 */
public final class StringParseInput implements CharSequence {

  private final String str;
  private final int beginIndex;
  private final int endIndex;

  /**
   * Enforces 0 <= beginIndex <= endIndex <= str.length(); for example ("abc", 1, 3) views "bc",
   * while ("abc", 2, 1) throws with index 2.
   */
  public StringParseInput(final String str, final int beginIndex, final int endIndex) {
    Objects.requireNonNull(str);
    this.str = str;
    this.beginIndex = beginIndex;
    this.endIndex = endIndex;

    if (beginIndex < 0) {
      throw new StringIndexOutOfBoundsException(beginIndex);
    }
    if (endIndex < 0) {
      throw new StringIndexOutOfBoundsException(endIndex);
    }
    if (beginIndex > str.length()) {
      throw new StringIndexOutOfBoundsException(beginIndex);
    }
    if (endIndex > str.length()) {
      throw new StringIndexOutOfBoundsException(endIndex);
    }
    if (beginIndex > endIndex) {
      throw new StringIndexOutOfBoundsException(beginIndex);
    }
  }

  /**
   * A null str fails on str.length() while the arguments to this(...) are evaluated, before the
   * main constructor's null check runs.
   */
  public StringParseInput(final String str) {
    this(str, 0, str.length());
  }

  /**
   * Takes an absolute index into the base string, unlike substring(int), which is relative to the
   * window; the constructor rejects values outside [0, endIndex].
   */
  public StringParseInput withBeginIndex(final int newBeginIndex) {
    return new StringParseInput(str, newBeginIndex, endIndex);
  }

  public StringParseInput withEndIndex(final int newEndIndex) {
    return new StringParseInput(str, beginIndex, newEndIndex);
  }

  @Override
  public int length() {
    return endIndex - beginIndex;
  }

  @Override
  public boolean isEmpty() {
    return endIndex == beginIndex;
  }

  /**
   * Indices are relative to the window, so characters of str outside [beginIndex, endIndex) cannot
   * be reached.
   */
  @Override
  public char charAt(final int index) {
    if (index >= length()) {
      throw new StringIndexOutOfBoundsException(index);
    }
    if (index < 0) {
      throw new StringIndexOutOfBoundsException(index);
    }
    return str.charAt(beginIndex + index);
  }

  /**
   * For a window [2, 5), substring(1) gives [3, 5), and substring(3) gives the empty window [5,
   * 5).
   */
  public StringParseInput substring(final int newBeginIndex) {
    if (newBeginIndex < 0 || newBeginIndex > length()) {
      throw new StringIndexOutOfBoundsException(newBeginIndex);
    }
    return withBeginIndex(beginIndex + newBeginIndex);
  }

  /**
   * Both bounds are relative: for a window [2, 5), substring(1, 3) gives [3, 5) of the base
   * string.
   */
  public StringParseInput substring(final int newBeginIndex, final int newEndIndex) {
    if (newBeginIndex < 0 || newBeginIndex > length()) {
      throw new StringIndexOutOfBoundsException(newBeginIndex);
    }
    if (newEndIndex < 0 || newEndIndex > length()) {
      throw new StringIndexOutOfBoundsException(newEndIndex);
    }
    if (newBeginIndex > newEndIndex) {
      throw new StringIndexOutOfBoundsException(newBeginIndex);
    }
    return new StringParseInput(str, beginIndex + newBeginIndex, beginIndex + newEndIndex);
  }

  @Override
  public CharSequence subSequence(final int start, final int end) {
    return substring(start, end);
  }

  @Override
  public String toString() {
    // Copies only the window's characters into a new String.
    return str.substring(beginIndex, endIndex);
  }

  public String getStr() {
    return str;
  }

  public int getBeginIndex() {
    return beginIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

  /**
   * Hashing the text keeps hashCode consistent with equals, at the cost of a copy on each call.
   */
  @Override
  public int hashCode() {
    return this.toString().hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final StringParseInput other = (StringParseInput) obj;
    // Windows over different base strings are equal when their visible text matches, even though
    // FURTHER_ALONG would throw when comparing them.
    return Objects.equals(this.toString(), other.toString());
  }

  /**
   * An existing window is returned unchanged and keeps its position; any other sequence becomes a
   * fresh window over its whole text.
   */
  public static final StringParseInput fromSequence(final CharSequence seq) {
    if (seq instanceof StringParseInput ret) {
      return ret;
    } else {
      return new StringParseInput(seq.toString());
    }
  }

  /**
   * Base strings are compared with equals, so two separate String objects with the same content
   * count as the same base; a beginIndex of 4 against 2 orders the first as greater.
   */
  public static final Comparator<StringParseInput> FURTHER_ALONG = (a, b) -> {
    // both inputs must be derived from the same base string
    if (!a.getStr().equals(b.getStr())) {
      throw new RuntimeException(
          "FURTHER_ALONG can only be used to compare two StringParseInputs that are derived from the same base string.");
    }
    // inputs with differing end indices are not supported
    if (a.getEndIndex() != b.getEndIndex()) {
      throw new RuntimeException(
          "FORTHER_ALONG doesn't support StringParseInputs that have an end restriction.");
    }

    // the StringParseInput that is further along will have a higher beginIndex. Therefore it is "greater" than the other.
    return Integer.compare(a.getBeginIndex(), b.getBeginIndex());
  };
}
