/*
 * Builds, inside the constructor, the text of an XML applet descriptor with one applet element per
 * applet declared in the package. The text is stored in the inherited xmlFile field, and each
 * element holds a description, a display name, the fully qualified class and the AID.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.util.Strings;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.JCPackage;

import java.util.Enumeration;

public class AppletXml extends Xml
{
  /**
   * Prolog and opening root element; the matching closing tag is appended only after the loop over
   * applets.
   */
  static String applet_app = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<applet-app xmlns=\"http://java.sun.com/xml/ns/javacard\"\n" +
    "       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
    "       xsi:schemaLocation=\"http://java.sun.com/xml/ns/javacard ../../../../docs/schemas/internal/applet-app_3_0.xsd\"\n" +
    "       version=\"3.0\">\n";

  static String slash_applet_app = "</applet-app>\n";

  static String applet              = "  <applet>\n";
  static String slash_applet        = "  </applet>\n";

  static String description         = "    <description>";
  static String slash_description   = "</description>\n";

  static String display_name        = "    <display-name>";
  static String slash_display_name  = "</display-name>\n";

  static String applet_class        = "    <applet-class>";
  static String slash_applet_class  = "</applet-class>\n";

  static String applet_aid          = "    <applet-AID>";
  static String slash_applet_aid    = "</applet-AID>\n";

  public AppletXml(JCPackage pkg) {
    super(pkg);
    StringBuffer xmlsb = new StringBuffer();
    xmlsb.append(applet_app);
    for (Enumeration en = pkg.appletElements();
         en.hasMoreElements();) 
    {
      AppletDeclarator appletDecl = (AppletDeclarator)en.nextElement();
      xmlsb.append(applet);
      String appletclass = appletDecl.getName();
      // The applet's simple name serves as both the description and the display name.
      xmlsb.append(description);
      xmlsb.append(appletclass);
      xmlsb.append(slash_description);
      xmlsb.append(display_name);
      xmlsb.append(appletclass);
      xmlsb.append(slash_display_name);
      // Package names use '/' as the separator, so they are rewritten with dots. For package a/b
      // and applet Foo, the class element holds a.b.Foo.
      String pkgname = pkg.getName().replace("/", ".");
      String fqname = pkgname + "." + appletclass;
      xmlsb.append(applet_class);
      xmlsb.append(fqname);
      xmlsb.append(slash_applet_class);
      xmlsb.append(applet_aid);
      // The AID bytes are rendered as text through Strings.toAidURI.
      xmlsb.append(Strings.toAidURI(appletDecl.getAid().toByteArray()));
      xmlsb.append(slash_applet_aid);
      xmlsb.append(slash_applet);
    }

    // With no applets, the result is only the prolog and the closing tag.
    xmlsb.append(slash_applet_app);

    xmlFile = xmlsb.toString();
  }
}
