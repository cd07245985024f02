package com.sun.javacard.converter.util;

/**
 * This class provides methods to process a method descriptor or signature. An 
 * appropriate formal definition for method descriptors and signatures could be 
 * found in the Java Virtual Machine Specification.
 */
public class MethodDescriptor{

  /**
   * Returns the total size of the formal parameters, counting an int
   * parameter as two and every other parameter as one.
   */
  public static int getParamSize(String s){

    int[] t = MethodDescriptor.getParamTypes(s);

    if (t == null) return 0;

    int size = 0;
    // Example: "(IBLa/B;)V" gives 2 + 1 + 1 = 4.
    for (int i = 0; i < t.length; i++)
      if (t[i] == DataType._int) size += 2;
      else size += 1;

    return size;

  }
  
  /**
   * Returns the types of the formal parameters.
   */
  public static int[] getParamTypes(String s){

    String[] paramDescriptors = getParamDescriptors(s);

    int types[] = new int[paramDescriptors.length];
    for (int i=0; i<types.length; i++)
      types[i] = DataType.getType(paramDescriptors[i]);

    return types;

  }
  
  /**
   * Returns an array of strings, one for each formal parameter. 
   */
  public static String[] getParamDescriptors(String s){

    if (s==null)
      throw new ClassFormatError();
    if (!s.startsWith("("))
      throw new ClassFormatError();

    int i=1;
    // Sized to the descriptor length, which bounds the count because each parameter takes at least
    // one character; trimmed to count before returning.
    String[] paramDescriptors = new String[s.length()];
    int count=0;

    while(i!=s.length() && s.charAt(i) != ')'){

      int start = i;
      int next = i;
      // An object type runs through its terminating ';', so "La/B;" is taken whole.
      if (s.charAt(i) == 'L')
        next = s.indexOf(";", i) + 1;
      else if (s.charAt(i) == '['){
        while (s.charAt(i) == '[') i++;
        if (s.charAt(i) == 'L')
          next = s.indexOf(";", i) + 1;
        else next = i+1;
      }
      else{
        next = i+1;
      }
      String paramDescriptor = s.substring(start, next);
      i = next;
      paramDescriptors[count++] = paramDescriptor;
    }

    // Running off the end without meeting ')' throws ClassFormatError.
    if (i==s.length()){
      throw new ClassFormatError();
    }

    String[] r = new String[count];
    System.arraycopy(paramDescriptors, 0, r, 0, count);
    return r;

  }
  
  /**
   * Returns the type of the return value.
   */
  public static int getReturnType(String s){
    // Everything after the last ')' is the return descriptor, e.g. "V" from "(I)V".
    int i = s.lastIndexOf(")");
    i ++;
    return DataType.getType(s.substring(i));
  }
  
  /**
   * Returns the field descriptor of the return value.  
   */
  public static String getReturnDescriptor(String s){
    int i = s.lastIndexOf(")");
    i ++;
    return s.substring(i);
  }
  
  /**
   * Returns the method name from a method signature.
   */
  public static String getMethodNameFromSignature(String signature){
    // A signature is the name directly followed by the descriptor, e.g. "foo(I)V" gives "foo" here
    // and "(I)V" below.
    return signature.substring(0, signature.lastIndexOf("("));
  }
  
  /**
   * Returns the method descriptor from a method signature.
   */
  public static String getMethodDescriptorFromSignature(String signature){
    return signature.substring(signature.indexOf("("));
  }
  

}
