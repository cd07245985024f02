/*
 * Models a module's web.xml. initialize parses and schema-validates the file, checks its version,
 * and collects the declared servlet, listener and filter class names and the security-role names
 * into vectors. processInternal, run later, uses those vectors with the parent Module to check
 * that each class name is legal, present and concrete. It also cross-checks roles against the
 * module's runtime descriptor and Java Card descriptor. The parsed XMLNode is shared state: the
 * verify methods and saveCanonicalizedTo read it, so they rely on initialize having parsed the
 * file.
 */
package com.sun.javacard.packager.model;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.util.StringUtils;
import com.sun.javacard.packager.util.XMLNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class WebXML extends PackageItem {

    public static final String XSD_NAME = "jcweb-app_3_0.xsd";

    private String version;
    private File file;
    private XMLNode xmlNode;

    private Vector<String> servletClasses = new Vector<String>();
    private Vector<String> listenerClasses = new Vector<String>();
    private Vector<String> filterClasses = new Vector<String>();

    private Vector<String> securityRoles = new Vector<String>();

    public WebXML(File file) {
        this.file = file;
    }

    @Override
    public String getItemDisplayName() {
        // Builds a path-like name from the parent's display name: a parent named "mymodule" gives
        // "mymodule/web.xml", and with no parent the name is just "web.xml".
        String name = "";
        if (getParent() != null)
            name = getParent().getItemDisplayName() + "/";
        name += "web.xml";
        return name;
    }
    
    /**
     * Writes the XMLNode's string form to the given file, and writes nothing if this item already
     * has errors.
     */
    public void saveCanonicalizedTo(File mainOutputFile) throws Exception {
        if (this.isOk() == false)
            return;
        
        final String canonicalized = xmlNode.toString();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mainOutputFile);
            // getBytes encodes with the platform default charset.
            out.write(canonicalized.getBytes());
        } catch (Exception ex) {
            // Open and write failures are rethrown to the caller, while a failure to close the
            // stream is ignored.
            throw ex;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    ;
                }
            }
        }
    }

    @Override
    public void initialize() {
        // On a parse or schema failure the error is recorded and the method returns early, so
        // version stays null and the name vectors stay empty.
        xmlNode = null;
        try {
        	xmlNode = new XMLNode(this, file,
					"jcweb-app_3_0.xsd","http://java.sun.com/xml/ns/j2ee");
        } catch (Exception e) {
            addError(ErrorKey.XMLParsingError, file, e.getMessage());
            return;
        }

        version = xmlNode.getAttribute("version");

        // Only version "2.4" is accepted; a missing attribute gives null, which also fails this
        // test.
        if (!"2.4".equals(version)) {
            addError(ErrorKey.InvalidVersion, version);
        }

        // Each element kind is looked up separately, and a null result means that kind is absent.
        ArrayList<XMLNode> servletNodes = xmlNode.getChildNodes("servlet");
        if (servletNodes != null) {
            for (XMLNode servletNode : servletNodes) {
                gatherServletClasses(servletNode);
            }
        }

        ArrayList<XMLNode> listenerNodes = xmlNode.getChildNodes("listener");
        if (listenerNodes != null) {
            for (XMLNode listenerNode : listenerNodes) {
                gatherListenerClasses(listenerNode);
            }
        }

        ArrayList<XMLNode> filterNodes = xmlNode.getChildNodes("filter");
        if (filterNodes != null) {
            for (XMLNode filterNode : filterNodes) {
                gatherFilterClasses(filterNode);
            }
        }

        ArrayList<XMLNode> securityRoleNodes = xmlNode
                .getChildNodes("security-role");
        if (securityRoleNodes != null) {
            for (XMLNode securityRoleNode : securityRoleNodes) {
                gatherSecurityRoles(securityRoleNode);
            }
        }

    }

    private void gatherServletClasses(XMLNode servlet) {
        ArrayList<XMLNode> servletClasseNodes = servlet
                .getChildNodes("servlet-class");
        for (XMLNode node : servletClasseNodes)
            servletClasses.addElement(node.getTextValue());
    }

    private void gatherListenerClasses(XMLNode listener) {
        ArrayList<XMLNode> listenerClasseNodes = listener
                .getChildNodes("listener-class");
        for (XMLNode node : listenerClasseNodes)
            listenerClasses.addElement(node.getTextValue());
    }

    private void gatherFilterClasses(XMLNode filter) {
        ArrayList<XMLNode> filterClasseNodes = filter
                .getChildNodes("filter-class");
        for (XMLNode node : filterClasseNodes)
            filterClasses.addElement(node.getTextValue());
    }

    void gatherSecurityRoles(XMLNode securityRole) {
        ArrayList<XMLNode> roleNameNodes = securityRole
                .getChildNodes("role-name");
        for (XMLNode node : roleNameNodes) {
            String roleName = node.getTextValue();

            // An invalid role name is reported but still added, so the later role cross-checks
            // still see it.
            if (ValidValues.isValidNNMToken(roleName) == false) {
                addError(ErrorKey.RoleNameNotNMTOKEN, roleName);
            }

            securityRoles.addElement(roleName);
        }
    }

    @Override
    public void processInternal() {
        // The parent is cast to Module, which answers the hasClass and isConcreteClass questions.
        Module module = (Module) getParent();
        for (String className : servletClasses) {
            // An illegal name skips the existence and concreteness checks. A name not found in the
            // module only warns, and it is still checked for concreteness.
            if (!StringUtils.isValidClassName(className)) {
                addError(ErrorKey.IllegalClassName, className, "servlet-class");
                continue;
            } else if (!module.hasClass(className)) {
                addWarning(ErrorKey.DeclaredClassDoesNotExists, className, "servlet-class");
            }

            if (!module.isConcreteClass(className))
                addWarning(ErrorKey.ServletClassNotConcrete, className);
        }

        for (String className : listenerClasses) {
            if (!StringUtils.isValidClassName(className)) {
                addError(ErrorKey.IllegalClassName, className,
                        "listener-class");
                continue;
            } else if (!module.hasClass(className)) {
                addWarning(ErrorKey.DeclaredClassDoesNotExists, className, "listener-class");
            }

            if (!module.isConcreteClass(className))
                addWarning(ErrorKey.ListenerClassNotConcrete, className);
        }

        for (String className : filterClasses) {
            if (!StringUtils.isValidClassName(className)) {
                addError(ErrorKey.IllegalClassName, className, "filter-class");
                continue;
            } else if (!module.hasClass(className)) {
                addWarning(ErrorKey.DeclaredClassDoesNotExists, className, "filter-class");
            }

            if (!module.isConcreteClass(className))
                addWarning(ErrorKey.FilterClassNotConcrete, className);
        }

        verifySecurityRoles();
        verifySecurityConstraint();
        verifyLoginConfig();
    }

    void verifySecurityRoles() {
        // every security role from web.xml must be a user role in the JCRD;
        // every JCRD user role must be declared in javacard.xml or web.xml;
        // every JCRD on-card client role must be declared in javacard.xml.
        Module module = (Module) getParent();
        ModuleJCRD jcrd = module.getJCRD();
        Vector<String> userRoles = jcrd.getUserRoleList();
        Vector<String> oncardRoles = jcrd.getOncardClientRoleList();

        // Roles from javacard.xml are copied into these local vectors. When the module has no
        // JavaCardXML, both stay empty, so every on-card client role in the JCRD is reported.
        Vector<String> javacardOncardRoles = new Vector<String>();
        Vector<String> javacardUserRoles = new Vector<String>();
        
        JavaCardXML javacardXML = module.getJavaCardXML();
        if (javacardXML != null) {
            for (String onCardRole : javacardXML.getOncardClientRoles()) {
                javacardOncardRoles.addElement(onCardRole);
            }
            for (String userRole : javacardXML.getUserRoles()) {
                javacardUserRoles.addElement(userRole);
            }
        }

        for (String roleName : securityRoles) {
            if (!userRoles.contains(roleName))
                addError(ErrorKey.MissingSecurityRoleInJCRD, roleName);
        }

        // Example: with web.xml role "admin" and JCRD user roles "admin" and "guest", "guest" is
        // reported unless javacard.xml declares it as a user role.
        for (String roleName : userRoles) {
            if (!javacardUserRoles.contains(roleName) && !securityRoles.contains(roleName))
                addError(ErrorKey.MissingUserRoleInJCADOrWebXml, roleName);
        }

        for (String roleName : oncardRoles) {
            if (!javacardOncardRoles.contains(roleName))
                addError(ErrorKey.MissingOnCardClientRoleInJCAD, roleName);
        }
    }

    // security-constraint/auth-constraint/role-name
    void verifySecurityConstraint() {
        // The role "*" is exempt from the check. Any other role name must be one of the
        // security-role names gathered in initialize, and a role-name element without text is an
        // error.
        ArrayList<XMLNode> securityConstraintNodes = xmlNode
                .getChildNodes("security-constraint");

        for (XMLNode securityConstraintNode : securityConstraintNodes) {
            ArrayList<XMLNode> authConstraintNodes = securityConstraintNode
                    .getChildNodes("auth-constraint");
            for (XMLNode authConstraintNode : authConstraintNodes) {
                ArrayList<XMLNode> roleNameNodes = authConstraintNode
                        .getChildNodes("role-name");
                for (XMLNode roleNameNode : roleNameNodes) {
                    String role = roleNameNode.getTextValue();
                    if (role == null) {
                        addError(ErrorKey.InvalidAuthConstraintMissingRoleName);
                    } else if (!role.equals("*")) {
                        if (securityRoles.contains(role) == false) {
                            addError(ErrorKey.InvalidAuthConstraintInvalidRoleName, role);
                        }
                    }
                }
            }
        }
    }

    void verifyLoginConfig() {
        Module module = (Module) getParent();
        ModuleJCRD jcrd = module.getJCRD();
        jcrd.getUserRoleAuthURIMappings();
        ArrayList<XMLNode> loginConfigNodes = xmlNode
                .getChildNodes("login-config");
        for (XMLNode loginConfigNode : loginConfigNodes) {
            ArrayList<XMLNode> authMethodNodes = loginConfigNode
                    .getChildNodes("auth-method");
            for (XMLNode authMethodNode : authMethodNodes) {
                String authMethod = authMethodNode.getTextValue();
                // Each auth-method under login-config must be FORM, DIGEST or BASIC, or start with
                // "JC-"; otherwise an error is added and the next method is checked.
                if (ValidValues.isValidAuthMethod(authMethod) == false) {
                    addError(ErrorKey.InvalidAuthenticationMethod, authMethod);
                    continue;
                }

                if (authMethod.startsWith("JC-")) {
                    authMethod.substring("JC-".length());
                    continue;
                }

            }
        }
    }
}
