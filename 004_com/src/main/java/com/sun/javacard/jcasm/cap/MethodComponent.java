package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.ExceptionTable;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * Holds methods and their exception tables in add order. Size, addresses and bytes all use one
 * layout: the handler_count byte, then every exception table, then every method body.
 */
public class MethodComponent extends Component {

    public static final int ACC_EXTENDED = 0x08;
    public static final int ACC_ABSTRACT = 0x04;
    protected Vector<JCMethod> methodVector = new Vector();
    protected Vector<ExceptionTable> exceptionVector = new Vector();

    protected int handlerCount = 0;

    public MethodComponent(JCPackage jcpack) {
        super(jcpack);
    }

    /**
     * Returns the size of the Method Component data: the handler count byte,
     * all exception tables and all methods.
     */
    public int dataSize() {
        int sz = 1; // for handler_count byte

        for (ExceptionTable et : exceptionVector) {
            sz += et.size();
        }

        for (JCMethod m : methodVector) {
            sz += m.size();
        }

        return sz;
    }

    /**
     * Adds all methods of the class to the method component, regardless of
     * class, together with their exception tables. Interfaces are ignored.
     */
    public void add(JCClass jcc) {

        if (Modifier.isInterface(jcc.getAttributes())) {
            return; // ignore interfaces
        }

        for (Enumeration e = jcc.methodElements(); e.hasMoreElements();) {
            JCMethod m = (JCMethod) e.nextElement();

            methodVector.addElement(m);
            ExceptionTable et = m.getExceptionTable();

            if (et != null) {
                exceptionVector.addElement(et);
                // The total is written later as a single byte, so it must stay within 255. The
                // table that crosses the limit has already been appended when the error is
                // reported.
                handlerCount += et.count(); // number of exception table entries
                if (handlerCount > 255) {
                    Msg.error(Msg.getMessage("package.5"));  // exception handlers exceeded, max number is 255
                    return;
                }
            }
        }

    }

    /**
     * set the 'address' for each method and it's exception handler.
     * 'address' is based off the length of the methods as they're added
     * to the package. First the exception handlers are assigned, then
     * the byte codes.
     */
    void assignAddresses() {
        // Starts at 1 to skip the handler_count byte, as dataSize does. With tables of 8 and 16
        // bytes, they go to 1 and 9 and the first method to 25.
        int sz = 1;

        for (ExceptionTable et : exceptionVector) {
            et.relocate(sz);
            sz += et.size();
        }

        for (JCMethod m : methodVector) {
            m.relocate(sz);
            sz += m.size();
        }
    }

    protected byte[] toByteArray() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // The writes below must keep the order of assignAddresses, or addresses already handed
            // out would point at the wrong bytes.
            byte[] buf = super.toByteArray();
            dos.write(buf, 0, buf.length);

            dos.writeByte(handlerCount);

            for (ExceptionTable et : exceptionVector) {
                buf = et.toByteArray();
                dos.write(buf, 0, buf.length);
            }

            for (JCMethod m : methodVector) {
                buf = m.toByteArray();
                dos.write(buf, 0, buf.length);
            }

            dos.flush();

        } catch (IOException e) {
            // cannot happen
            return null;
        }

        // Checked only when assertions are enabled; otherwise a size mismatch goes unnoticed here.
        assert size() == bos.size() : "size() != bos.size()";
        return bos.toByteArray();
    }
    
    public String toString() {
        StringBuffer sb= new StringBuffer();

        sb.append(super.toString());
        sb.append("Handler count: "+handlerCount+Msg.eol);

        for(ExceptionTable et:exceptionVector){
            sb.append(et.toString()+Msg.eol);
        }
        
        for(JCMethod jcm:methodVector){
            sb.append(jcm.toString());
        }
        return sb.toString();
    }

    /**
     * get the method offsets into the method_info byte array 
     */
    protected void getDebugOffsets(Map<String, Integer> debugInfoOffsets) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeByte(handlerCount);

            for (ExceptionTable et : exceptionVector) {
                byte[] buf = et.toByteArray();
                dos.write(buf, 0, buf.length);
            }

            for (JCMethod m : methodVector) {
                byte[] buf = m.toByteArray();
                // Recorded before the write so the value is the method's first byte. Methods
                // sharing a name keep only the last offset.
                debugInfoOffsets.put(m.getName(),new Integer(dos.size()));
                dos.write(buf, 0, buf.length);
            }
        } catch (IOException e) {
            // cannot happen
            return;
        }
    }
    
}
