package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.Formatter;
import com.sun.javacard.jcasm.MemberInfo;
import com.sun.javacard.jcasm.Orderable;
import com.sun.javacard.jcasm.mask.MaskRegistry;

/**
 * This entry represents the information about a field or a 
 * constructor/static method to be exported.
 *
 */

final class ExportEntry implements Orderable{

  /**
     The index of the entry to be exported
     */
  int index;

  /**
     The offset of this item
     */
  private int offset;

  ExportEntry(com.sun.javacard.jcasm.MethodInfo method){
    // The token value is the sort key, and ExportInfo requires these values to be contiguous from
    // 0.
    index = method.getToken().getValue();
    if (ExportComponent.checked == 0){
      offset = method.getOffset();
    } else {
      MaskRegistry registry = MaskRegistry.getInstance();
      offset = registry.getOffset(method);
    }
  }

  ExportEntry(MemberInfo field){
    index = field.getToken().getValue();
    if (ExportComponent.checked == 0){
      offset = field.getOffset();
    } else {
      MaskRegistry registry = MaskRegistry.getInstance();
      offset = registry.getOffset(field);
    }
  }


  /**
     Order based on index.
     */

  public final int compareTo(Object o) {
    ExportEntry e = (ExportEntry) o;
    if (index < e.index){
      return -1;
    } else if (index > e.index){
      return 1;
    } else {
      return 0;
    }
  }


  /**
     The byte array representing this entry

     @return the byte array
     */

  final byte[] toBytes(){
    final byte[] ret = new byte[2];
    // Big-endian two bytes: an offset of 0x1234 gives 0x12 then 0x34. Any bits above 16 are
    // dropped.
    ret[0] = (byte) ((offset ) >> 8);
    ret[1] = (byte) offset ;
    return ret;
  }


  /**
     The human readable form.
     */

  public final String toString(){
    // Shown as a 16-bit value, matching the two bytes written by toBytes.
    return Formatter.hexShort((short) offset);
 }
}
