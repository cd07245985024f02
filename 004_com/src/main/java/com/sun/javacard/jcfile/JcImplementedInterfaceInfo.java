package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.MethodDefinition;

import java.util.Arrays;

/**
 * This class is used for information about a 
 * interface that is implemented by some class in the 
 * application, and the public methods of this class
 * that implement the interface.
 */
public class JcImplementedInterfaceInfo {

    /** Name of the interface implemented.
     */
    private String interface_name;

    /** The methods of the interface.
     */
    private MethodDefinition[] interface_methods;

    /** Indexes in the public method table.
     */
    private int[] indexes;

    /** Create an inteface info from the name of the
     * interface, the interface methods and the indexes in the 
     * Method table.
     *
     * @param interface_name Name of the interfce
     * @param interface_methods Interface methods
     * @param indexes Indexes in the Public Method Table
     */
    public JcImplementedInterfaceInfo(String interface_name,
        MethodDefinition[] interface_methods,
        int[] indexes){
        this.interface_name = interface_name;
        // Both arrays are copied. indexes is expected to hold one method table index for each
        // interface method, in the same order.
        this.interface_methods = (interface_methods!=null)
            ? Arrays.copyOf(interface_methods, interface_methods.length)
            : null;
        this.indexes = (indexes!=null)
            ? Arrays.copyOf(indexes, indexes.length)
            : null;
    }

    /** Get the name of the implemented interface.
     * @return Name of the interface
     */
    public String getInterfaceName(){
        return interface_name;
    }

    /** Get the method info objects of the methods in the interface.
     * @return Array of interface method info objects
     */
    public MethodDefinition[] getInterfaceMethods(){
        // A null array comes back empty, so callers always get an array.
        return (interface_methods!=null)
           ? Arrays.copyOf(interface_methods, interface_methods.length)
           : new MethodDefinition[0];
    }

    /** Get the method table indexes of the implemented interface.
     * @return An array of method token indexes, one for each interface method
     */
    public int[] getMethodTableIndexes(){
        return (indexes!=null)
           ? Arrays.copyOf(indexes, indexes.length)
           : new int[0];
    }
}
