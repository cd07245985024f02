package com.sun.javacard.jcasm;

/**
  * Each instance of this class represents one implemented interface in
  * a JCClass object.
  */
public class SuperInterface
{
  protected ClassIdentifier classIdentifier = null;
  protected String className = null;
  protected JCClass resolvedTo = null;
  protected JCClass parentClass = null;

  /**
   * Exactly one of classIdentifier or className is set, depending on which constructor ran; the
   * other stays null.
   */
  SuperInterface(JCClass jcc,
               ClassIdentifier ci)
  {
    assert ci != null : "classIdentifier != null";
    this.parentClass = jcc;
    classIdentifier = ci;
  }

  /**
    * Creates an interface that is known only by its name.
    */
  SuperInterface(JCClass jcc, String cn)
  {
    assert cn != null : "className != null";
    this.parentClass = jcc;
    className = cn;
  }

  public String getName()
  {
    return className;
  }

  public ClassIdentifier getClassIdentifier()
  {
    return classIdentifier;
  }

  /**
   * Binds this interface to its class; the argument must not be null, so a second call only
   * replaces the target.
   */
  public void resolve(JCClass c)
  {
    assert c != null : "c != null";
    resolvedTo = c;
  }

  /**
   * Valid only after resolve(JCClass); check isResolved() first when resolution may not have
   * happened.
   */
  public JCClass resolve()
  {
    assert resolvedTo != null : "resolvedTo != null";
    return resolvedTo;
  }


  /**
    * Is this SuperInterface resolved.
    */
  public boolean isResolved()
  {
    return resolvedTo != null;
  }
}
