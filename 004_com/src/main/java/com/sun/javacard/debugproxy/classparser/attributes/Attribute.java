/*
 * Base type for parsed class-file attributes; each one renders itself against a supplied constant
 * pool.
 */
package com.sun.javacard.debugproxy.classparser.attributes;

import com.sun.javacard.debugproxy.classparser.constantpoolclasses.ConstantPoolInfo;

import java.io.Serializable;

public abstract class Attribute implements Serializable {
    public abstract String toString(ConstantPoolInfo[] cp);
}
