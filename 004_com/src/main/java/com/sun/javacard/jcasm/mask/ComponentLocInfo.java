/*
 * Pairs a component's location with its size as package-private fields.
 */
package com.sun.javacard.jcasm.mask;

class ComponentLocInfo{
    int compLocation;
    int compSize; 
    
    ComponentLocInfo(int compLocation, int compSize)
	{ this.compLocation = compLocation; this.compSize = compSize;}
}
