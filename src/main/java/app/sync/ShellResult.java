/*
 * Immutable value holding an exit code together with two non-null strings, out and err. equals,
 * hashCode and toString are built from those three fields, so two results are equal only when the
 * code and both strings match.
 */
package app.sync;

import kotlin.jvm.internal.Intrinsics;

public final class ShellResult {
  private final int exitCode;
  private final String out;
  private final String err;

  public ShellResult(int exitCode, String out, String err) {
    Intrinsics.checkNotNullParameter(out, "out");
    Intrinsics.checkNotNullParameter(err, "err");
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  public final String getErr() {
    return this.err;
  }

  public final int getExitCode() {
    return this.exitCode;
  }

  public final String getOut() {
    return this.out;
  }

  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } else if(!(o instanceof ShellResult)) {
      return false;
    } else {
      ShellResult other = (ShellResult)o;
      // Compares the int first because it is the cheapest check, then the two strings.
      if(this.exitCode != other.exitCode) {
        return false;
      } else if(!Intrinsics.areEqual(this.out, other.out)) {
        return false;
      }

      return Intrinsics.areEqual(this.err, other.err);
    }
  }

  public int hashCode() {
    // Mixes the three fields with the multiplier 31, so results that are equal under equals always
    // give the same hash.
    return (Integer.hashCode(this.exitCode) * 31 + this.out.hashCode()) * 31 + this.err.hashCode();
  }

  public String toString() {
    return "ShellExectuorResult(exitCode=" + this.exitCode + ", out=" + this.out + ", err=" + this.err + ")";
  }
}
