package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.util.MethodDescriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A proxy combining several interfaces and the method signatures they declare.
 */
public class ProxySI {
    /*A flag to denote whether this ProxySI is spare*/
    public boolean spare;
    /*List of SIs*/
    Vector<String> sis= new Vector <String>();
    /*Set of all method signatures*/
    Set<String> m_sigs= new HashSet <String>();
    /*A hashtable of interface to newly added method signatures mappings*/
    Hashtable <String,Vector <String>> si_msigs= new Hashtable <String,Vector<String>>();
    /*A hashtable of interface to method signatures mappings*/
    Hashtable <String,Vector <String>> allInterfaces= new Hashtable <String,Vector<String>>();
    /*Default constructor with no values*/
    public ProxySI(){
    }
    
    /*A copy constructor*/
    public ProxySI(ProxySI ips){
        // The spare flag is not copied. The signature Vectors end up shared with the source proxy.
        // Interfaces are re-added in hashtable order, which decides which signatures count as new
        // for each one.
        this();
        for(Map.Entry <String,Vector <String>>me: ips.allInterfaces.entrySet()){
            addInto(me.getKey(),me.getValue());
        }
    }
    /*A utility constructor*/
    public ProxySI(String si,Vector <String> msigs){
        // The same caller Vector is stored in both tables, so later changes to it show through in
        // both.
        this.sis.addElement(si);
        this.m_sigs.addAll(msigs);
        si_msigs.put(si,msigs);
        allInterfaces.put(si,msigs);
    }
    
    /*Add interface to the sis*/
    public void addSI(String si){ this.sis.addElement(si); }
    
    /*add specified methods from an interface into the list of all methods*/
    public void addMethodSignature(String msig){this.m_sigs.add(msig);}
    
    /* Add a list of methods into the list of all methods*/
    public void addMethodSignatures(Vector <String> msigs){this.m_sigs.addAll(msigs);}
    
    /*A method called to make this interface implement the interface passed as an argument
     *with set of methods passed as second argument.
     *Returns true if the interface was added, false if there is a conflict
     */
    public boolean addInto(String si, Vector <String> msigs){
        
        /*Create a copy of the input set*/
        Set<String> imsigs= new HashSet <String>(msigs);
        
        /*remove the methods which are already implemented by the Proxy_i*/
        imsigs.removeAll(m_sigs);
        
        // Checked before any field changes, so a false return leaves the proxy untouched. The
        // new-signature set is taken before m_sigs grows, so with m_sigs {a} and msigs {a, b},
        // si_msigs gets only {b}.
        if (conflict(si,msigs)) return false;
        
        /*add the interface to the list*/
        addSI(si);
        /*add the whole method signature list inside the m_sigs*/
        m_sigs.addAll(msigs);
        /*put the interface with the signatures not implemented before*/
        si_msigs.put(si,new Vector <String> (imsigs));
        /*add the method signature mappings to the table*/
        allInterfaces.put(si,msigs);
        
        return true;
    }
    
    /*Check if this interface (si) implementation with the specified method signature would cause a conflict
     *Returns true if there is an unresolvable conflict otherwise false
     */
    public boolean conflict(String si, Vector <String> msigs){
        /*Create a copy of the input set*/
        Set<String> imsigs= new HashSet <String>(msigs);
        
        /*remove the methods which are already implemented by the Proxy_i*/
        imsigs.removeAll(m_sigs);
        
        // Maps each known method name to one descriptor. A conflict is a new signature whose name
        // is already known with a different descriptor.
        Map <String,String> sigs= new HashMap <String,String>();
        
        /*Dump the methods already implemented by this proxy in a map*/
        for(String sig: m_sigs){
            String mname=MethodDescriptor.getMethodNameFromSignature(sig);
            String mdesc=MethodDescriptor.getMethodDescriptorFromSignature(sig);
            sigs.put(mname,mdesc);
        }
        
        // If every signature is already present, no conflict is possible.
        if (imsigs.size()==0) return false;
        /*Now iterate over the unmapped methods only*/
        for(String sig: imsigs){
            /*Retrieve the method name and its descriptor*/
            String mname=MethodDescriptor.getMethodNameFromSignature(sig);
            String mdesc=MethodDescriptor.getMethodDescriptorFromSignature(sig);
            /*Check for a method with same name*/
            if(sigs.containsKey(mname)){
                /*Check for a method with same descriptor*/
                if(!mdesc.equals(sigs.get(mname))) return true;
            }
        }
        return false;
    }
    
    /*Return the list of SIs*/
    public Vector <String> getSIs(){return sis;}
    /*Return the list of method signatures*/
    public Set<String> getMethodSignatures(){return  m_sigs;}
    /*return the data structure holding the interface to methods mapping for each SI in the proxy*/
    public Hashtable <String,Vector <String>> getSIMethodSignatureMappings(){return si_msigs;}
    /*return the data structure holding all interfaces to methods mapping used in that proxy*/
    public Hashtable <String,Vector <String>> getAllInterfaces(){return allInterfaces;}
    
    /**
     * Only the spare flag and the interface-to-signature table are compared. The order of sis and
     * the contents of si_msigs do not affect equality.
     */
    public boolean equals(Object o){
        if (this==o) return true;
        if ((o==null)||(o.getClass()!=getClass())) return false;
        ProxySI ips=(ProxySI)o;
        /*Check for spare flag and value*/
        if (this.spare!=ips.spare) return false;
        return this.allInterfaces.equals(ips.allInterfaces);
    }
    
    /*return whether this proxy_si is a subset of the proxysi object received as an arguments*/
    public boolean isSubsetOf(ProxySI pksi){
        // A proxy is never a subset of itself. Only interface names are compared, not their
        // signatures. A proxy with no interfaces is a subset of any other.
        if (this==pksi) return false;
        
        /*Every interface implemented by this proxy must also be implemented by the other one*/
        for(Map.Entry <String,Vector <String>> im: allInterfaces.entrySet()){
            if ( ! pksi.alreadyImplementsInterface(im.getKey()) ) return false;
        }
        return true;
    }
    
    /*A utility method checking if this ProxySI already implements the interface passed as an argument*/
    public boolean alreadyImplementsInterface(String si){
        // An interface mapped to an empty Vector still counts as implemented.
        return (allInterfaces.get(si)!=null);
    }
    
}
