/*
 * Argument error for an unrecognized element index, with a message built from that index.
 */
package app.serialization;

public final class UnknownFieldException extends SerialArgumentException {
   public UnknownFieldException(String message) {
      super(message);
   }

   public UnknownFieldException(int index) {
      this("An unknown field for index " + index);
   }
}
