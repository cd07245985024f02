/*
 * Assembles every CAP component for one JCPackage, adds optional XML descriptors and
 * shareable-interface proxy classes, and hands them all to CapWriter. gen fills the f_ fields in a
 * fixed order: the method, static field and class components run assignAddresses as they are
 * built. The export component is built before the header because the header's flags read f_export,
 * and the directory comes last because it takes every other component. Each gen*Component helper
 * creates a component and feeds it the package's classes, constant-pool items, imports or applets.
 * The getters and toString read the f_ fields, so they return useful values only after gen has
 * run.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.Converter;
import com.sun.javacard.jcasm.AppletDeclarator;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.PackageIdentifier;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CapGen
{
  /**
   * Bits ORed into the header flags by genHeaderComponent. For example, a package that uses ints
   * and has applets but nothing to export gets 0x01 | 0x04 = 0x05.
   */
  public static final int ACC_INT = 0x01;
  public static final int ACC_EXPORT = 0x02;
  public static final int ACC_APPLET = 0x04;
  
  /**
   * Set by gen. f_applet and f_export stay null when the package has no applets or nothing to
   * export.
   */
  JCPackage f_package = null;

  HeaderComponent          f_header         = null;
  ImportComponent          f_import         = null;
  AppletComponent          f_applet         = null;
  ConstantPoolComponent    f_constantPool   = null;
  ClassComponent           f_class          = null;
  MethodComponent          f_method         = null;
  StaticFieldComponent     f_staticField    = null;
  ExportComponent          f_export         = null;
  ReferenceLocationComponent f_refLocation  = null;
  DescriptorComponent      f_descriptor     = null;
  DirectoryComponent       f_directory      = null;

  // xml files
  JavacardXml              f_javacardXml    = null;
  AppletXml                f_appletXml      = null;

  // SIO proxy classes
  File[]                   f_sioProxyClasses = null;

  /**
   * Returns null until gen has run.
   */
  public ConstantPoolComponent getConstantPoolComponent() {
    return f_constantPool;
  }

  public ImportComponent getImportComponent() {
      return f_import;
  }

  public void gen(JCPackage jcp, File outputDir, ConversionProfile cv,
                  Converter converter)
    throws Exception
  {
    // Set on the package before any component is built, whenever a debug component is present.
    if (Globals.debugComp != null)
      jcp.set22Flag();

    f_package = jcp;
    // Method, static field and class components are built first, each finishing with
    // assignAddresses. The remaining components are built afterward.
    f_method = genMethodComponent(f_package);
    f_staticField = genStaticFieldComponent(f_package);
    f_class = genClassComponent(f_package);
    f_import = genImportComponent(f_package);
    f_applet = genAppletComponent(f_package);
    f_constantPool = genConstantPoolComponent(f_package);
    f_export = genExportComponent(f_package);
    f_refLocation = genReferenceLocationComponent(f_package);
    f_descriptor = genDescriptorComponent(f_package);
    f_header = genHeaderComponent(f_package);
    // Built last because it receives every other component, including a possibly null applet or
    // export component and Globals.debugComp.
    f_directory = new DirectoryComponent(f_package, f_header,
                                         f_applet,
                                         f_import, f_constantPool,
                                         f_class, f_method, f_staticField,
                                         f_refLocation,
                                         f_export,
                                         f_descriptor, Globals.debugComp);

    //
    // gen applet xml file for the package's applets
    //
    if (f_package.appletCount() > 0)
      f_appletXml = new AppletXml(f_package);

    //
    // make the SIO proxy classes for referenced shareable interfaces
    //
    boolean proxies = false;
    String exportpkgname = null;
    String sioproxyClassDestDir = null;
    // Proxy generation needs a Converter. When converter is null, proxies stays false and the
    // package name and destination directory stay null.
    if (converter != null) {
      // Only an output value of exactly 2 selects sio11; a value of 10, for instance, gives false.
      boolean sio11 = (cv.output == 2)
                       ? true
                       : false;
      ReferenceSIChecker refSIChk = new ReferenceSIChecker(converter.getJcPakcage(),
                                            converter.getExportFileManager(),
                                            sio11);
      Vector exactproxies = refSIChk.getExactProxies();
      refSIChk.check();
      Hashtable siMethods = refSIChk.getSIMethodsTable();
      // Proxy classes are generated only when the checker found shareable-interface methods. The
      // package name and the profile's class root, export path and output directory are passed to
      // SIOProxyClassesGen.
      if (siMethods.size() > 0) {
        proxies = true;
        exportpkgname = f_package.getName();
        String classRoot = cv.class_root;
        String[] classPath = cv.export_path;
        sioproxyClassDestDir = cv.output_dir;
        // generate the proxy classes
        SIOProxyClassesGen proxyGen = new SIOProxyClassesGen(
                                              exportpkgname,
                                              siMethods,
                                              classRoot,
                                              classPath,
                                              sioproxyClassDestDir,
                                              exactproxies);
        f_sioProxyClasses = proxyGen.generate();
        // A null result means there are no proxy files. JavacardXml below then depends only on
        // whether the package has its own interfaces to expose.
        if (f_sioProxyClasses == null)
          proxies = false;
      }
    }

    //
    // gen xml file to expose shared interfaces to the user
    //
    if (JavacardXml.hasShareableInterfacesToExpose(f_package) ||
        proxies)
      f_javacardXml = new JavacardXml(f_package,
                                      sioproxyClassDestDir, // could be null
                                      exportpkgname);   // could be null

    // Dumps require zero errors and debug mode, but the writing below runs regardless of the error
    // count.
    if (Globals.errors == 0)
    {
      if (Globals.debug)
      {
        String x = "// " + f_package.getName() + "/javacard/";
        // Each debugLevel bit selects one component dump. Level 0x05 prints Header and, when
        // present, Applet, while 0xFFF selects all twelve.
        if ((Globals.debugLevel & 0x01) != 0)
          System.out.println(x + "Header.cap" + Msg.eol + f_header);
        if ((Globals.debugLevel & 0x02) != 0)
          System.out.println(x + "Directory.cap" + Msg.eol + f_directory);
        if ((Globals.debugLevel & 0x04) != 0) {
          if (f_applet != null)
            System.out.println(x + "Applet.cap" + Msg.eol + f_applet);
        }
        if ((Globals.debugLevel & 0x08) != 0)
          System.out.println(x + "Import.cap" + Msg.eol + f_import);
        if ((Globals.debugLevel & 0x10) != 0)
          System.out.println(x + "ConstantPool.cap" + Msg.eol +
                             f_constantPool);
        if ((Globals.debugLevel & 0x20) != 0)
          System.out.println(x + "Class.cap" + Msg.eol + f_class);
        if ((Globals.debugLevel & 0x40) != 0)
          System.out.println(x + "Method.cap" + Msg.eol + f_method);
        if ((Globals.debugLevel & 0x80) != 0)
          System.out.println(x + "StaticField.cap" + Msg.eol + f_staticField);
        if ((Globals.debugLevel & 0x100) != 0)
          System.out.println(x + "RefLocation.cap" + Msg.eol + f_refLocation);
        if ((Globals.debugLevel & 0x200) != 0) {
          if (f_export != null)
            System.out.println(x + "Export.cap" + Msg.eol + f_export);
        }
        if ((Globals.debugLevel & 0x400) != 0)
          System.out.println(x + "Descriptor.cap" + Msg.eol + f_descriptor);
        if ((Globals.debugLevel & 0x800) != 0)
          System.out.println(x + "Debug.cap" + Msg.eol + Globals.debugComp);
      }
    }
    // The writer is given the output directory and the package name.
    CapWriter cw = new CapWriter(outputDir, f_package.getName());
    // output flag 8 selects publishing of classes and xml files only
    if ((cv.output & 8) == 8)
    {
        // This branch receives the compiled classes, proxies, both XML texts, the profile and the
        // header, but none of the other components.
        cw.publish(cv.classes, f_sioProxyClasses, f_appletXml, f_javacardXml,
                   cv, f_header);
    } else {
        // The full branch passes every component, including a null applet or export component,
        // plus the classes, proxies and XML texts.
        cw.publish(f_header, f_directory,
                   f_applet,
                   f_import, f_constantPool, f_class, f_method,
                   f_staticField,
                   f_refLocation,
                   f_export,
                   f_descriptor, Globals.debugComp,
                   cv.classes,
                   f_sioProxyClasses,
                   f_appletXml,
                   f_javacardXml);
    }
  }

  HeaderComponent genHeaderComponent(JCPackage p)
  {
    // Flags come from the package and from f_export, so the export component must already be built
    // when this runs.
    int flags = 0;
    if (p.usesIntegers()) flags |= ACC_INT;
    // A null export component, or one whose size() is below 4, leaves ACC_EXPORT clear.
    if (f_export != null && f_export.size() >= 4) flags |= ACC_EXPORT;
    if (p.appletCount() > 0) flags |= ACC_APPLET;
    return new HeaderComponent(p,
                p.getIdentifier().getAid(),
                p.getIdentifier().getMajorVersion(),
                p.getIdentifier().getMinorVersion(),
                flags);
  }

  ClassComponent genClassComponent(JCPackage p)
  {
    ClassComponent c = new ClassComponent(p);
    // Every class is added, in the package's enumeration order, before addresses are assigned.
    for (Enumeration en = p.classElements();
        en.hasMoreElements(); )
    {
      JCClass elem = (JCClass)en.nextElement();
      c.add(elem);
    }
    c.assignAddresses();
    return c;
  }

  /**
   * Built first in gen; as in the class and static field helpers, all classes are added before
   * assignAddresses runs.
   */
  MethodComponent genMethodComponent(JCPackage p)
  {
    MethodComponent c = new MethodComponent(p);
    for (Enumeration en = p.classElements();
        en.hasMoreElements(); )
    {
      JCClass elem = (JCClass)en.nextElement();
      c.add(elem);
    }
    c.assignAddresses();
    return c;
  }

  /**
   * Items are added in constantPoolElements order, and no address step follows.
   */
  ConstantPoolComponent genConstantPoolComponent(JCPackage p)
  {
    ConstantPoolComponent c = new ConstantPoolComponent(p);
    for (Enumeration en = p.constantPoolElements();
        en.hasMoreElements(); )
    {
      Info elem = (Info)en.nextElement();
      c.add(elem);
    }
    return c;
  }

  ImportComponent genImportComponent(JCPackage p)
  {
    ImportComponent c = new ImportComponent(p);
    for (Enumeration en = p.importElements();
        en.hasMoreElements(); )
    {
      PackageIdentifier elem = (PackageIdentifier)en.nextElement();
      c.add(elem);
    }
    return c;
  }

  AppletComponent genAppletComponent(JCPackage p)
  {
    // Zero applets yields null rather than an empty component; the debug dump and toString check
    // for that null.
    if (p.appletCount() == 0)
      return null;

    AppletComponent c = new AppletComponent(p);
    for (Enumeration en = p.appletElements();
        en.hasMoreElements(); )
    {
      AppletDeclarator elem = (AppletDeclarator)en.nextElement();
      c.add(elem);
    }
    return c;
  }

  ExportComponent genExportComponent(JCPackage p)
  {
    ExportComponent c = new ExportComponent(p);
    for (Enumeration en = p.classElements();
        en.hasMoreElements(); )
    {
      JCClass elem = (JCClass)en.nextElement();
      c.add(elem);
    }
    // A data size of 0 or 1 gives null. f_export then stays null and genHeaderComponent leaves
    // ACC_EXPORT clear.
    if (c.dataSize() > 1)
      return c;
    else
      return null;
  }

  StaticFieldComponent genStaticFieldComponent(JCPackage p)
  {
    StaticFieldComponent c = new StaticFieldComponent(p);
    for (Enumeration en = p.classElements();
        en.hasMoreElements(); )
    {
      JCClass elem = (JCClass)en.nextElement();
      c.add(elem);
    }
    c.assignAddresses();
    return c;
  }

  ReferenceLocationComponent genReferenceLocationComponent(JCPackage p)
  {
    ReferenceLocationComponent c = new ReferenceLocationComponent(p);
    // A first pass adds exception information for every class before a second pass adds each
    // class's ordinary entries.
    for (Enumeration en = p.classElements();
        en.hasMoreElements(); )
    {
      JCClass elem = (JCClass)en.nextElement();
      c.addException(elem);
    }
    for (Enumeration en = p.classElements();
        en.hasMoreElements(); )
    {
      JCClass elem = (JCClass)en.nextElement();
      c.add(elem);
    }
    return c;
  }

  DescriptorComponent genDescriptorComponent(JCPackage p)
  {
    DescriptorComponent c = new DescriptorComponent(p);
    for (Enumeration en = p.classElements();
         en.hasMoreElements(); )
    {
      JCClass elem = (JCClass)en.nextElement();
      c.add(elem);
    }
    return c;
  }

  /**
   * Must run after gen, since f_package is dereferenced. Unlike the debug dump, it prints every
   * component regardless of debugLevel.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    String x = "// " + f_package.getName() + "/javacard/";
    sb.append(x + "Header.cap" + Msg.eol + f_header);
    sb.append(x + "Directory.cap" + Msg.eol + f_directory);
    if (f_applet != null)
        sb.append(x + "Applet.cap" + Msg.eol + f_applet);
    sb.append(x + "Import.cap" + Msg.eol + f_import);
    sb.append(x + "ConstantPool.cap" + Msg.eol + f_constantPool);
    sb.append(x + "Class.cap" + Msg.eol + f_class);
    sb.append(x + "Method.cap" + Msg.eol + f_method);
    sb.append(x + "StaticField.cap" + Msg.eol + f_staticField);
    sb.append(x + "RefLocation.cap" + Msg.eol + f_refLocation);
    if (f_export != null)
    sb.append(x + "Export.cap" + Msg.eol + f_export);
    sb.append(x + "Descriptor.cap" + Msg.eol + f_descriptor);
    // Globals.debugComp is appended even when it is null, in which case it prints as "null".
    sb.append(x + "Debug.cap" + Msg.eol + Globals.debugComp);

    return sb.toString();
  }

} // CapGen
