/*
 * A Hashtable whose merge copies every entry of another table into this one.
 */
package com.sun.javacard.jcasm;

import java.util.Enumeration;
import java.util.Hashtable;

public class SymbolTable<K,V>
  extends Hashtable<K,V>
{

  public void merge(Hashtable<K,V> h)
  {
    Enumeration<K> e;
    synchronized(h)
    {
      for(e = h.keys() ; e.hasMoreElements() ;)
      {
        K key = e.nextElement();
        V value = h.get(key);
        // Keys are expected to be new here; with assertions off, a duplicate key overwrites the
        // existing value.
        assert get(key) == null : "get(key) != null";
        put(key, value);
      }
    }
  }

}
