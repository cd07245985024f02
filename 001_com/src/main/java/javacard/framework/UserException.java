package javacard.framework;

/**
 * A checked exception an applet defines the reason of.
 */
public class UserException extends CardException
{
   public UserException(short reason) {
      super(reason);
   }
}
