package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.Converter;
import com.sun.javacard.converter.ExtendedConversionProfile;
import com.sun.javacard.jcasm.ClassIdentifier;
import com.sun.javacard.jcasm.ClassRefInfo;
import com.sun.javacard.jcasm.ExceptionTableEntry;
import com.sun.javacard.jcasm.Field;
import com.sun.javacard.jcasm.Globals;
import com.sun.javacard.jcasm.Info;
import com.sun.javacard.jcasm.InstanceFieldRefInfo;
import com.sun.javacard.jcasm.Instruction;
import com.sun.javacard.jcasm.JCClass;
import com.sun.javacard.jcasm.JCMethod;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;
import com.sun.javacard.jcasm.Operand;
import com.sun.javacard.jcasm.PackageIdentifier;
import com.sun.javacard.jcasm.SortableVector;
import com.sun.javacard.jcasm.Statement;
import com.sun.javacard.jcasm.StaticFieldRefInfo;
import com.sun.javacard.jcasm.StaticMethodRefInfo;
import com.sun.javacard.jcasm.SuperMethodRefInfo;
import com.sun.javacard.jcasm.VirtualMethodRefInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

public class BundleMerger {

    /**
     * Reordered package array: public exportable packages first, then the rest in their original
     * relative order; every later pass walks this order.
     */
    private JCPackage[] jc_packages;
    /**
     * Merged constant pool filled by mergeConstantPool; after reIndex, each entry's position in
     * this vector is its index.
     */
    private Vector<Info> constantPool = new Vector<Info>();
    /**
     * External imports only, deduplicated by string form; identifiers of the bundled packages
     * themselves are excluded.
     */
    private Vector<PackageIdentifier> importVector = new Vector<PackageIdentifier>();
    /**
     * Number of leading entries of jc_packages that are public; checkBundleExports walks only
     * these.
     */
    public int publicNumber;
    /**
     * Names of the public packages, used by checkAllSupers to decide whether a supertype lives in
     * an exported package.
     */
    private HashSet<String> exportedPackageNames = new HashSet<String>();
    private Converter converter = null;

    /**
     * A package counts as public when its profile at the same input index says so, it has exports,
     * and it has no applets or has a shareable interface. Example: inputs p0 private, p1 and p2
     * public give jc_packages [p1, p2, p0], allIndexes [1, 2, 0] and publicNumber 2.
     */
    public BundleMerger(JCPackage[] jc_packages, ExtendedConversionProfile xcp, Converter converter) {

        this.converter = converter;

        Vector<JCPackage> vps = new Vector<JCPackage>();
        Vector<Integer> privateIndexes = new Vector<Integer>();
        Vector<Integer> allIndexes = new Vector<Integer>();

        int index = 0, count = 0;
        for (JCPackage pack : jc_packages) {
            if (xcp.packageConvProfiles[index].publicPackage && pack.hasExported()) {
                // Because the right-hand test repeats appletCount() > 0, this reduces to: no
                // applets, or hasShareable().
                if ((pack.appletCount() == 0) || ((pack.appletCount() > 0) && pack.hasShareable())) {
                    vps.add(pack);
                    allIndexes.add(index);
                    exportedPackageNames.add(pack.getName());
                    count++;
                } else {
                    privateIndexes.add(index);
                }
            } else {
                privateIndexes.add(index);
            }
            index++;
        }

        publicNumber = count;
        // Private packages are appended after all public ones, keeping their input order;
        // allIndexes records the permutation in the same order.
        for (Integer i : privateIndexes) {
            vps.add(jc_packages[i]);
            allIndexes.add(i);
        }

        this.jc_packages = new JCPackage[vps.size()];
        vps.toArray(this.jc_packages);

        // The debug component is reordered with the same permutation so its per-package data
        // matches the new order, and the output debug bytes are regenerated from it.
        if (Globals.getExtDebugComp() != null) {
            Globals.getExtDebugComp().reorderPackages(allIndexes);
            Globals.setOutputDebugData(Globals.getExtDebugComp().toByteArray());
        }
    }

    /**
     * Stops at the first failing package, so at most one error is reported per call; failures are
     * reported through Msg.error rather than thrown.
     */
    public void checkBundleExports() {

        for (int i = 0; i < this.publicNumber; i++) {
            if (!checkPackageExports(jc_packages[i])) {
                break;
            }
        }

    }

    /**
     * Returns false as soon as one exported class has a supertype that is not exported, leaving
     * the remaining classes unchecked.
     */
    private boolean checkPackageExports(JCPackage pack) {

        Enumeration<JCClass> cls = pack.classElements();
        while (cls.hasMoreElements()) {
            JCClass current = cls.nextElement();
            if (current.isExported()) {
                if (!checkAllSupers(current)) {
                    return false;
                }
            }
        }

        return true;

    }

    /**
     * Collects c's supertypes without c itself. For an interface, this means all superinterfaces,
     * found transitively. For a class, it walks the superclass chain, adding each superclass plus
     * the resolved interfaces declared at every level together with their superinterfaces.
     * Unresolved interfaces are skipped, and duplicates may be collected.
     */
    private boolean checkAllSupers(JCClass c) {

        Vector<JCClass> allHierarchy = new Vector<JCClass>();
        JCClass current = c;
        if (c.isInterface()) {
            getSuperInterfaces(current, allHierarchy);
        } else {
            while (current != null) {
                for (int i = 0; i < current.interfaceVector.size(); i++) {
                    if (current.interfaceVector.get(i).isResolved()) {
                        allHierarchy.add(current.interfaceVector.get(i).resolve());
                        getSuperInterfaces(current.interfaceVector.get(i).resolve(), allHierarchy);
                    }
                }
                current = current.getSuperClass();
                if (current != null) {
                    allHierarchy.add(current);
                }
            }
        }

        for (JCClass cl : allHierarchy) {
            // Both halves reduce to: the supertype's package is not public, or the supertype
            // itself is not exported; the error names the checked class and the offending
            // supertype.
            if ((!exportedPackageNames.contains(cl.getParentPackage().getName())) || ((exportedPackageNames.contains(cl.getParentPackage().getName())) && (!cl.isExported()))) {
                Msg.error("mlink.48", new Object[]{c.getName(), cl.getName()});
                return false;
            }
        }

        return true;

    }

    /**
     * Depth-first over resolved superinterfaces only. Nothing tracks visited interfaces, so one
     * reachable by several paths is appended once per path.
     */
    private void getSuperInterfaces(JCClass c, Vector<JCClass> all) {

        Vector<JCClass> currentOnes = new Vector<JCClass>();

        for (int i = 0; i < c.superInterfaceVector.size(); i++) {
            if (c.superInterfaceVector.get(i).isResolved()) {
                currentOnes.addElement(c.superInterfaceVector.get(i).resolve());
            }
        }

        if (currentOnes.isEmpty()) {
            return;
        }

        all.addAll(currentOnes);
        for (JCClass one : currentOnes) {
            getSuperInterfaces(one, all);
        }

    }

    public int getPublicNumber() {
        return this.publicNumber;
    }

    /**
     * The constant pool is merged and reindexed before imports are combined and handed to each
     * package.
     */
    public void merge() {

        mergeConstantPool();
        mergeImports();

    }

    /**
     * For each class with a package method table, it builds a table covering every slot from 0.
     * Names are prefixed with the class's package path, and slots below the old base start empty.
     * Matching superclass entries fill those slots, and missing inherited names are inserted. Each
     * method is then given a token from its slot, and all tables are rebased at the end.
     */
    public void fixMethodPackageTokens() {

        // create sorted vector of interface/class
        // since a superclass/interface must be present
        // when its subclass is processed, plus we must
        // have processed the superclass hierarchy as well.
        SortableVector<JCClass> cl = new SortableVector<JCClass>();

        for (JCPackage pack : jc_packages) {
            Enumeration<JCClass> classes = pack.classElements();
            while (classes.hasMoreElements()) {
                JCClass elem = classes.nextElement();
                cl.add(elem);
            }
        }

        cl.sort();

        // Copy the parent's method table into the current class's
        for (JCClass jcl : cl) {

            if (jcl.packageMethodTable == null) {
                continue;
            }

            int oldBase = jcl.packageMethodTable.getBase();
            // Requires a '/' in the class name; for a/b/C the prefix is a/b/.
            String packagePrefix = jcl.getName().substring(0, jcl.getName().lastIndexOf("/")) + "/";

            int size = jcl.packageMethodTable.getNameVector().size();
            Vector<String> methodNames = new Vector<String>();
            Vector<JCMethod> methods = new Vector<JCMethod>();
            methodNames.setSize(size);
            methods.setSize(size);
            String name;
            JCMethod method;

            // Example: oldBase 2 and four names give slots 0 and 1 as null and slots 2 and 3 as
            // the table's methods[0] and methods[1].
            for (int i = 0; i < size; i++) {

                name = packagePrefix + (String) jcl.packageMethodTable.getNameVector().get(i);
                methodNames.set(i, name);

                if (i < oldBase) {
                    methods.set(i, null);
                } else {
                    methods.set(i, jcl.packageMethodTable.getMethods()[i - oldBase]);
                }
            }

            // merge parent's methods into the current class's table
            if ((jcl.getSuperClass() != null) && (jcl.getSuperClass().packageMethodTable != null)) {
                // The superclass table is read from index 0 with base 0, so the superclass must
                // already have been rewritten in this loop. A name already present only fills slot
                // i if that slot is still empty; an absent name is inserted at i, shifting later
                // entries up.
                for (int i = 0; i < jcl.getSuperClass().packageMethodTable.getNameVector().size(); i++) {
                    name = (String) jcl.getSuperClass().packageMethodTable.getNameVector().get(i);
                    JCMethod superMethod = jcl.getSuperClass().packageMethodTable.getMethods()[i];
                    if (methodNames.contains(name)) {
                        if (methods.get(i) == null) {
                            methods.set(i, superMethod);
                        }
                    } else {
                        methodNames.add(i, name);
                        methods.add(i, superMethod);
                    }
                }
            }

            // add into the table
            jcl.packageMethodTable.setBase(0);
            jcl.packageMethodTable.setNameVector(methodNames);
            JCMethod[] methodArr = new JCMethod[methods.size()];
            methods.toArray(methodArr);
            jcl.packageMethodTable.setMethods(methodArr);

            for (int i = 0; i < jcl.packageMethodTable.getMethods().length; i++) {
                method = jcl.packageMethodTable.getMethods()[i];
                updatePackageMethodToken(method, i);
            }

        }

        // Rebasing waits until every class is done, because subclasses read their superclass's
        // full base-0 table during the loop above.
        rebasePackageMethodTables(cl);

    }

    /**
     * Base becomes the index of the first method the class itself defines, and the inherited
     * prefix is dropped from the methods array; the name vector is kept whole. Example: [s0, s1,
     * own2, own3] gives base 2 and methods [own2, own3]; with no defined method, base equals the
     * length and the array is empty.
     */
    private void rebasePackageMethodTables(SortableVector<JCClass> cl) {

        ArrayList<JCMethod> newMethods;
        JCMethod[] oldMethods;
        int base;

        for (JCClass jcl : cl) {

            if (jcl.packageMethodTable == null) {
                continue;
            }

            // the base is the first entry defined by this class; earlier entries are dropped
            newMethods = new ArrayList<JCMethod>();
            oldMethods = jcl.packageMethodTable.getMethods();
            base = 0;
            while ((base < oldMethods.length) && !(jcl.definesMethod(oldMethods[base]))) {
                base++;
            }
            jcl.packageMethodTable.setBase(base);
            for (int i = base; i < oldMethods.length; i++) {
                newMethods.add(oldMethods[i]);
            }
            JCMethod[] methodArr = new JCMethod[newMethods.size()];
            newMethods.toArray(methodArr);
            jcl.packageMethodTable.setMethods(methodArr);
        }

    }

    /**
     * Token is the slot plus 128; slot 3 gives 131. Every virtual or super method reference in the
     * merged pool that resolves to this exact method object gets the same token.
     */
    private void updatePackageMethodToken(JCMethod method, int newToken) {

        /* fix the token in the method identifier; package-visible tokens have the high bit set */
        newToken += 128;
        method.getMethodIdentifier().setMethodToken(newToken);

        for (Info cpe : constantPool) {

            if ((cpe instanceof VirtualMethodRefInfo) && (cpe.resolve() == method)) {
                ((VirtualMethodRefInfo) cpe).setVirtualMethodToken(newToken);
            } else if ((cpe instanceof SuperMethodRefInfo) && (cpe.resolve() == method)) {
                ((SuperMethodRefInfo) cpe).setMethodToken(newToken);
            }
        }
    }

    /**
     * Returns a copy of the reordered array; the package objects are shared, and it never returns
     * null.
     */
    public JCPackage[] getPackages() {
        return jc_packages != null ? Arrays.copyOf(jc_packages, jc_packages.length) : new JCPackage[0];
    }

    /**
     * A new vector with the same Info objects, so callers can reorder it without touching the
     * merged pool but not change entries independently.
     */
    public Vector<Info> getContantPool() {
        if (constantPool != null) {
            Vector<Info> ret = new Vector<Info>();
            ret.addAll(constantPool);
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Shallow copy of the import list in the order mergeImports built it.
     */
    public Vector<PackageIdentifier> getImports() {
        if (importVector != null) {
            Vector<PackageIdentifier> ret = new Vector<PackageIdentifier>();
            ret.addAll(importVector);
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Pools are appended in the reordered package order. A non-internal entry that points into a
     * bundled package is resolved there and marked internal.
     */
    private void mergeConstantPool() {

        Info info;
        for (JCPackage jc_package : jc_packages) {

            Enumeration<Info> cps = jc_package.getConstantPool().elements();
            while (cps.hasMoreElements()) {

                info = cps.nextElement();

                if (!info.isPackageInternal()) {
                    checkBundleConstant(info);
                }

                constantPool.addElement(info);
            }

        }

        // Reordering must precede reIndex, because each entry's index is taken from its final
        // position.
        orderConstantPool();

        // Re-Index the package constant pool
        for (int index = 0; index < constantPool.size(); index++) {
            // Reindexing every entry before any method is walked ensures operands and exception
            // entries read final indexes.
            constantPool.get(index).reIndex(index);
        }

        for (JCPackage pack : jc_packages) {

            Enumeration<JCClass> cls = pack.classElements();
            while (cls.hasMoreElements()) {

                JCClass current = cls.nextElement();
                Enumeration<JCMethod> methods = current.methodElements();
                while (methods.hasMoreElements()) {

                    JCMethod meth = methods.nextElement();

                    if (meth.getExceptionTable() != null) {
                        Enumeration<ExceptionTableEntry> exceptions = meth.getExceptionTable().elements();
                        while (exceptions.hasMoreElements()) {
                            exceptions.nextElement().reIndex();
                        }
                    }

                    Enumeration<Statement> statements = meth.statementElements();
                    // Keys are statement positions before any insertion; each value is the flag
                    // pair from Instruction.reIndex, read later by addStatementsAndShiftRelPC.
                    HashMap<Integer, boolean[]> statementInfo = new HashMap<Integer, boolean[]>();
                    int stateIndex = 0;
                    while (statements.hasMoreElements()) {
                        statementInfo.put(stateIndex++, statements.nextElement().getInstruction().reIndex());
                    }

                    // Insertion happens only after every statement of the method has been
                    // reindexed, because the keys refer to original positions; methodFixup then
                    // runs on the updated statement list.
                    addStatementsAndShiftRelPC(meth, statementInfo);
                    meth.methodFixup();

                }

            }

        }

    }

    /**
     * aids is seeded with the bundle's own identifiers so imports of bundled packages are dropped.
     * Others keep their first occurrence, in package order and then import order.
     */
    private void mergeImports() {

        HashSet<String> aids = new HashSet<String>();
        for (JCPackage pack : jc_packages) {
            aids.add(pack.getIdentifier().toString());
        }

        for (JCPackage pack : jc_packages) {

            Enumeration<PackageIdentifier> imports = pack.importElements();
            while (imports.hasMoreElements()) {

                PackageIdentifier current = imports.nextElement();
                if (!aids.contains(current.toString())) {
                    aids.add(current.toString());
                    importVector.addElement(current);
                }
            }

        }

        // Every package receives the same shared import list and the reordered package array.
        for (JCPackage pack : jc_packages) {
            pack.changeToBundlePackage(importVector, jc_packages);
        }

    }

    /**
     * Entries whose package is outside the bundle are left unchanged. For bundled targets, type
     * codes 1 to 6 select the resolver, and each is matched by class token and member token. An
     * unknown type or a failed resolution throws InternalError; success marks the entry
     * package-internal.
     */
    private void checkBundleConstant(Info info) {

        JCPackage thePackage = getPackageInBundle(info);
        if (thePackage == null) {
            return;
        }

        int classToken = info.getClassToken();
        boolean resolved = false;
        switch (info.getType()) {
            case 1: // class reference
                resolved = resolveBundleClassRefName(thePackage, (ClassRefInfo) info);
                break;
            case 2: // instance field reference
                resolved = resolveBundleFieldRefName(thePackage, classToken, ((InstanceFieldRefInfo) info).getInstanceFieldToken(), info);
                break;
            case 3: // virtual method reference
                resolved = resolveBundleMethodRefName(thePackage, classToken, ((VirtualMethodRefInfo) info).getVirtualMethodToken(), info);
                break;
            case 4: // super method reference
                resolved = resolveBundleMethodRefName(thePackage, classToken, ((SuperMethodRefInfo) info).getMethodToken(), info);
                break;
            case 5: // static field reference
                resolved = resolveBundleFieldRefName(thePackage, classToken, ((StaticFieldRefInfo) info).getStaticFieldToken(), info);
                break;
            case 6: // static method reference
                resolved = resolveBundleMethodRefName(thePackage, classToken, ((StaticMethodRefInfo) info).getStaticMethodToken(), info);
                break;
            default:
                throw new InternalError();
        }

        if (!resolved) {
            throw new InternalError();
        }
        info.forcePackageInternal();
    }

    /**
     * Returns the first bundled package whose identifier equals the entry's, or null when the
     * target lies outside the bundle.
     */
    private JCPackage getPackageInBundle(Info info) {

        for (JCPackage jc_pack : jc_packages) {
            if (info.getPackageIdentifier().equals(jc_pack.getIdentifier())) {
                return jc_pack;
            }
        }
        return null;

    }

    /**
     * Tries every class whose token matches until CapLinker accepts one, so a class without an
     * identifier is never a candidate.
     */
    private boolean resolveBundleClassRefName(JCPackage pack, ClassRefInfo info) {

        Enumeration<JCClass> cls = pack.classElements();
        while (cls.hasMoreElements()) {
            JCClass current = cls.nextElement();
            if ((current.getClassIdentifier() != null) && (current.getClassIdentifier().getClassToken() == info.getClassToken())) {
                if (CapLinker.resolveOneConstant(info, current, jc_packages, false, converter)) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Only the first class with a matching token is examined. Virtual references (type 3) may be
     * satisfied anywhere up its superclass chain, while super and static references look only in
     * that class. A super reference that is still unresolved gets one more attempt through
     * CapLinker with no target.
     */
    private boolean resolveBundleMethodRefName(JCPackage pack, int classToken, int methodToken, Info info) {

        Enumeration<JCClass> cls = pack.classElements();
        while (cls.hasMoreElements()) {

            JCClass current = cls.nextElement();
            if ((current.getClassIdentifier() != null) && (current.getClassIdentifier().getClassToken() == classToken)) {

                // virtual method references may be satisfied by a superclass
                if (info.getType() == 3) {
                    if (resolveInSupers(current, info, methodToken)) {
                        return true;
                    }
                } else {
                    if (resolveMethodInClass(current, info, methodToken)) {
                        return true;
                    }
                }
                break;
            }
        }

        // super method references
        if (info.getType() == 4) {
            if (CapLinker.resolveOneConstant(info, null, jc_packages, true, converter)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Walks from theClass up through bundled superclasses. If the chain leaves the bundle,
     * superClassId holds the outside superclass identifier from the final findSuperClass call. The
     * reference is then redirected to that class's package and token and counted as resolved; with
     * no identifier it returns false.
     */
    private boolean resolveInSupers(JCClass theClass, Info info, int methodToken) {

        ClassIdentifier[] superClassId = new ClassIdentifier[1];
        boolean resolved = false;

        for (JCClass superClass = theClass; superClass != null; superClass = findSuperClass(superClass, superClassId)) {
            resolved = resolveMethodInClass(superClass, info, methodToken);
            if (resolved) {
                return true;
            }
        }

        if (superClassId[0] != null) {
            info.forceExternal(superClassId[0].getPackageIdentifier(), superClassId[0].getClassToken());
            return true;
        }

        return false;

    }

    /**
     * Matches the superclass by name or by class identifier across all bundled packages. With no
     * match it records the identifier, which may be null, in id[0] and returns null, ending the
     * caller's loop.
     */
    private JCClass findSuperClass(JCClass theClass, ClassIdentifier[] id) {

        String name = theClass.getSuperClassName();
        ClassIdentifier theId = theClass.getSuperClassIdentifier();

        for (JCPackage pack : jc_packages) {
            Enumeration<JCClass> cls = pack.classElements();
            while (cls.hasMoreElements()) {
                JCClass current = cls.nextElement();
                if (((name != null) && (current.getName().equals(name))) || ((theId != null) && (current.getClassIdentifier().equals(theId)))) {
                    return current;
                }
            }
        }

        id[0] = theId;
        return null;

    }

    /**
     * Any method whose token matches is offered to CapLinker in turn, and the first success wins.
     */
    private boolean resolveMethodInClass(JCClass theClass, Info info, int methodToken) {

        Enumeration<JCMethod> methods = theClass.methodElements();
        while (methods.hasMoreElements()) {
            JCMethod meth = methods.nextElement();
            if ((meth.getMethodIdentifier() != null) && (meth.getMethodIdentifier().getMethodToken() == methodToken)) {
                if (CapLinker.resolveOneConstant(info, meth, jc_packages, false, converter)) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * As with methods, only the first class with the token is searched, and each field with a
     * matching token is tried until one resolves.
     */
    private boolean resolveBundleFieldRefName(JCPackage pack, int classToken, int fieldToken, Info info) {

        Enumeration<JCClass> cls = pack.classElements();
        while (cls.hasMoreElements()) {

            JCClass current = cls.nextElement();
            if ((current.getClassIdentifier() != null) && (current.getClassIdentifier().getClassToken() == classToken)) {

                Enumeration<Field> fields = current.fieldElements();
                while (fields.hasMoreElements()) {
                    Field field = fields.nextElement();
                    if ((field.getFieldIdentifier() != null) && (field.getFieldIdentifier().getFieldToken() == fieldToken)) {
                        if (CapLinker.resolveOneConstant(info, field, jc_packages, false, converter)) {
                            return true;
                        }
                    }
                }
                break;
            }

        }

        return false;

    }

    // Moves instance field references used by "this" instructions to the front,
    // followed by the remaining instance field references.
    private void orderConstantPool() {
        // Example: [C, F1, F2] where only F2 is used by a matching instruction. The first pass
        // swaps positions 0 and 2, giving [F2, F1, C]. The second pass finds F1 already at
        // position 1, so the count becomes 2. Swaps can change the order of other entries.
        int num_this_instance_field_ref = 0;
        for (int i = 0; i < constantPool.size(); i++) {
            Info constant = constantPool.elementAt(i);
            if (constant instanceof InstanceFieldRefInfo) {
                if (checkIfThisInstruction(constant)) {
                    if (i != num_this_instance_field_ref) {
                        Info temp = constantPool.elementAt(num_this_instance_field_ref);
                        constantPool.setElementAt(constant, num_this_instance_field_ref);
                        constantPool.setElementAt(temp, i);
                    }
                    num_this_instance_field_ref++;
                }
            }
        }

        for (int i = num_this_instance_field_ref; i < constantPool.size(); i++) {
            Info constant = constantPool.elementAt(i);
            if (constant instanceof InstanceFieldRefInfo) {
                if (i != num_this_instance_field_ref) {
                    Info temp = constantPool.elementAt(num_this_instance_field_ref);
                    constantPool.setElementAt(constant, num_this_instance_field_ref);
                    constantPool.setElementAt(temp, i);
                }
                num_this_instance_field_ref++;
            }
        }

        // Runs after field refs are grouped; it changes position 0 only when that entry is a class
        // reference.
        setIndex(constantPool);
    }

    /**
     * If entry 0 is a class reference, it is swapped with the first entry that is not, so [C1, C2,
     * F] becomes [F, C2, C1]. An empty vector, a non-class first entry, or a vector of only class
     * references is left unchanged.
     */
    public void setIndex(Vector<Info> constants) {
        if (constants.size() == 0) {
            return;
        }
        if (constants.elementAt(0) instanceof ClassRefInfo) {
            for (int i = 1; i < constants.size(); i++) {
                if (!(constants.elementAt(i) instanceof ClassRefInfo)) {
                    Info firstElement = constants.elementAt(0);
                    Info currentElement = constants.elementAt(i);
                    constants.setElementAt(firstElement, i);
                    constants.setElementAt(currentElement, 0);
                    return;
                }
            }
        }
    }

    /**
     * Scans every statement of every bundled method for an operand resolving to this exact entry,
     * in the opcode ranges tested below. It is called once per instance field reference, so each
     * call walks the whole bundle.
     */
    private boolean checkIfThisInstruction(Info info) {

        for (JCPackage pack : jc_packages) {
            Enumeration<JCClass> cls = pack.classElements();
            while (cls.hasMoreElements()) {
                JCClass current = cls.nextElement();
                Enumeration<JCMethod> methods = current.methodElements();
                while (methods.hasMoreElements()) {
                    Enumeration<Statement> statements = methods.nextElement().statementElements();
                    while (statements.hasMoreElements()) {
                        Instruction instr = statements.nextElement().getInstruction();
                        if (((instr.getOpcode() >= 0xAD) && (instr.getOpcode() <= 0xB0)) || ((instr.getOpcode() >= 0xB5) && (instr.getOpcode() <= 0xB8))) {
                            Enumeration<Operand> operands = instr.operandElements();
                            while (operands.hasMoreElements()) {
                                if (operands.nextElement().resolve() == info) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;

    }

    /**
     * Second flag set: a new statement is built from the current statement when its opcode is in
     * the tested range. Otherwise it is built from the previous one and placed one position
     * earlier. Either way the shift is its size plus 1. First flag alone: a shift of 1 with no
     * insertion.
     */
    private void addStatementsAndShiftRelPC(JCMethod method, HashMap<Integer, boolean[]> statementInfo) {

        HashMap<Integer, Statement> newStatements = new HashMap<Integer, Statement>();
        HashMap<Integer, Integer> statementShifts = new HashMap<Integer, Integer>();
        Vector<Statement> statements = method.getStatementVector();

        for (Map.Entry<Integer, boolean[]> statementIndexPair : statementInfo.entrySet()) {

            Integer statementIndex = statementIndexPair.getKey();
            boolean[] checks = statementIndexPair.getValue();
            Statement statement = statements.get(statementIndex);

            if (checks[1]) {

                if ((statement.getInstruction().getOpcode() >= 0xA9) && (statement.getInstruction().getOpcode() <= 0xAC)) {
                    Statement newState = statement.create_aload0(statement);
                    newStatements.put(statementIndex, newState);
                    statementShifts.put(statementIndex, newState.size() + 1);
                } else {
                    Statement newState = statement.create_aload0(statements.get(statementIndex - 1));
                    newStatements.put(statementIndex - 1, newState);
                    statementShifts.put(statementIndex - 1, newState.size() + 1);
                }

            } else if (checks[0]) {
                statementShifts.put(statementIndex, 1);
            }

        }

        // Shifts run in ascending position and accumulate. Example: shifts {2: 3, 5: 1} add 3 to
        // statements 2 to 4 and 4 to statement 5 onward.
        for (int i = 0; i < statements.size(); i++) {
            if (statementShifts.containsKey(i)) {
                shiftRelPC(statements, newStatements, i, statementShifts.get(i));
            }
        }

        // Each new statement goes in at its recorded key, ahead of the statement that held that
        // position.
        for (Map.Entry<Integer, Statement> newIndexPair : newStatements.entrySet()) {
            statements.add(newIndexPair.getKey(), newIndexPair.getValue());
        }

    }

    /**
     * Adds value to every statement from index onward, and to each pending new statement keyed in
     * that range, including the one at index itself.
     */
    private void shiftRelPC(Vector<Statement> statements, HashMap<Integer, Statement> newStatements, int index, int value) {
        for (int i = index; i < statements.size(); i++) {
            statements.get(i).setRelPc(statements.get(i).getRelPc() + value);
            if (newStatements.containsKey(i)) {
                newStatements.get(i).setRelPc(newStatements.get(i).getRelPc() + value);
            }
        }
    }

}
