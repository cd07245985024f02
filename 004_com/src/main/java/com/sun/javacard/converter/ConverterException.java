package com.sun.javacard.converter;

/** Exception for the converter.
 * When this exception is thrown, Converter.convert() returns abnormally.
 */
public class ConverterException extends Exception {
   /**
    * Carries no detail of its own; the cause is normally reported through Notifier before it is
    * thrown.
    */
   public ConverterException(){
	   super();
   }

   public ConverterException(String message){
	   super(message);
   }
}
