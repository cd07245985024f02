/*
 * Builds a javacard-app XML descriptor for a package as one string and stores it in xmlFile. The
 * constructor writes one shareable-interface-classes block for each class that is both shareable
 * and an interface. Then, when both a directory and a package path are given, it lists the proxy
 * class files found under dir/pkg/proxy as dynamically loaded classes.
 * hasShareableInterfacesToExpose applies the same shareable-interface test, so a caller can learn
 * beforehand whether any such block would be written.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;

import java.io.File;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavacardXml extends Xml {

  /**
   * The fixed document header. The tag constants below are raw text fragments that already carry
   * their indentation and newlines.
   */
  static String javacard_app =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<javacard-app xmlns=\"http://java.sun.com/xml/ns/javacard\"\n" +
    "       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
    "       xsi:schemaLocation=\"http://java.sun.com/xml/ns/javacard ../../../../docs/schemas/internal/applet-app_3_0.xsd\"\n" +
    "       version=\"3.0\">\n";

  static String slash_javacard_app = "</javacard-app>\n";

  static String shareable_interfaces =
    "  <shareable-interface-classes>\n";

  static String slash_shareable_interfaces =
    "  </shareable-interface-classes>\n";

  static String description = "    <description>";
  static String slash_description = "</description>\n";

  static String display_name = "    <display-name>";
  static String slash_display_name = "</display-name>\n";

  static String class_name = "    <class name=\"";
  static String slash_class_name = "\"/>\n";

  static String dynamically_loaded_classes =
    "  <dynamically-loaded-classes>\n";

  static String slash_dynamically_loaded_classes =
    "  </dynamically-loaded-classes>\n";

  public JavacardXml(JCPackage p, String dir, String pkg) {
    super(p);

    StringBuffer b = new StringBuffer();
    b.append(javacard_app);

    // Generate a shareable interface name

    for (Enumeration<?> e = p.classElements(); e.hasMoreElements();) {
      JCClass c = (JCClass) e.nextElement();
      // Each matching class gets its own wrapper element, so two interfaces produce two separate
      // shareable-interface-classes blocks.
      if (c.isShareable() & c.isInterface()) {

        b.append(shareable_interfaces);

        // For example, "com/x/IFoo" becomes "com.x.IFoo", and its description and display name are
        // "IFoo".
        String name = c.getName().replace("/", "."); // entry below in XML file use java oriented name

        // Description is the name of the class w/o the package information
        String description_name = name.substring(name.lastIndexOf(".") + 1);
        b.append(description);
        b.append(description_name);
        b.append(slash_description);

        // SIO display name
        b.append(display_name);
        b.append(description_name);
        b.append(slash_display_name);

        // class interface name
        b.append(class_name);
        b.append(name);
        b.append(slash_class_name);

        b.append(slash_shareable_interfaces);
      }
    }
    // If either dir or pkg is null, the whole proxy section is left out.
    if (dir != null && pkg != null) {
      // add dynamically loaded classes - (proxy classes)
      File dls = new File(dir + "/" + pkg + "/" + "proxy");
      // Matches a full path ending in "Proxy", one or more digits, and "class". Group 1 captures
      // the part starting at "Proxy", for example "Proxy12".
      Pattern p1 = Pattern.compile(".*(Proxy[\\d]+).class");
      // listFiles returns null when the proxy directory does not exist, and then neither tag is
      // written.
      File[] children = dls.listFiles();
      if (children != null) {
        // This element is written whenever the directory can be listed, even if no file matches,
        // which yields an empty element.
        b.append(dynamically_loaded_classes);
        for(int i =0; i < children.length; i++) {
          Matcher m = p1.matcher(children[i].toString());
          if (m.matches()) {
            // For example, pkg "com/x" and a file ending in "Proxy3.class" give
            // "com.x.proxy.Proxy3".
            String  proxy = pkg.replace('/', '.') + ".proxy." + m.group(1);
            b.append(class_name);
            b.append(proxy);
            b.append(slash_class_name);
          }
        }  
        b.append(slash_dynamically_loaded_classes);
      }
    } 
    b.append(slash_javacard_app);

    this.xmlFile = b.toString();
  }

  static boolean hasShareableInterfacesToExpose(JCPackage p) {

    boolean hasShareableInterfaces = false;

    // Look for a shareable interface
    for (Enumeration<?> e = p.classElements(); e.hasMoreElements();) {
      JCClass c = (JCClass) e.nextElement();
      // The loop stops at the first match, since one interface is enough to return true.
      if (c.isShareable() & c.isInterface()) {
        hasShareableInterfaces = true;
        break;
      }
    }
    return hasShareableInterfaces;
  }
}
