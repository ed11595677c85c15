/*
 * IllegalArgumentException subtype for serialization argument errors, carrying a message and
 * optionally a cause.
 */
package app.serialization;

public class SerialArgumentException extends IllegalArgumentException {
   public SerialArgumentException(String message) {
      super(message);
   }

   public SerialArgumentException(String message, Throwable cause) {
      super(message, cause);
   }
}
