/*
 * Field definition carrying its export file entry and a test of whether it belongs to the
 * package's exported API.
 */
package com.sun.javacard.jcfile;

import com.sun.javacard.basicstructure.FieldDefinition;
import com.sun.javacard.exportfile.EfField;

public class JcField extends FieldDefinition {
	private EfField efField;
	
	public JcField(FieldDefinition fdef) {
		super(fdef);
	}
	
	public void setEfField(EfField efField) {
		this.efField = efField;
	}
	
	public EfField getEfField() {
		return this.efField;
	}
	
	/**
	 * Needs an API class and public or protected access.
	 */
	public boolean isAPIElement(JcClass jc, JcPackage jp) {
		if (!jc.isAPIElement(jp)) {
			return false;
		}
		if (!this.isPublic() && !this.isProtected()) {
			return false;
		}
		return true;
	}
	
}
