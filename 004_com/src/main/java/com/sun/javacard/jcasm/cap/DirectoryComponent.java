package com.sun.javacard.jcasm.cap;

import com.sun.javacard.debugcomponent.DebugComponent;
import com.sun.javacard.jcasm.JCPackage;
import com.sun.javacard.jcasm.Msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Directory Component.
 * 
 * <p>
 * Derived from Component.
 * 
 * @see Component
 * 
 */
public class DirectoryComponent extends Component {

	protected int customCount = 0;
	protected Component[] component;
	protected int basicCount;

	/**
	 * 
	 * Makes an new DirectoryComponent. DirectoryComponent is initialized with
	 * the following arguments:
	 * 
	 * @param jcp
	 *            the package
	 * @param hc
	 *            HeaderCompoment of this <code>jcp</code>
	 * @param ac
	 *            AppletComponent of this <code>jcp</code>
	 * @param ic
	 *            ImportComponent of this<code>jcp</code>
	 * @param cpc
	 *            ConstantPoolComponent of this <code>jcp</code>
	 * @param cc
	 *            ClassComponent of this<code>jcp</code>
	 * @param mc
	 *            MethodComponent of this<code>jcp</code>
	 * @param sfc
	 *            StaticFieldComponent of this<code>jcp</code>
	 * @param rlc
	 *            ReferenceLocationComponent of this <code>jcp</code>
	 * @param exc
	 *            ExportComponent of this <code>jcp</code>
	 * @param dc
	 *            DescriptorComponent of this <code>jcp</code>
	 * @param dbc
	 *            DebugComponent of this <code>jcp</code>
	 * 
	 */
	DirectoryComponent(JCPackage jcp, HeaderComponent hc, AppletComponent ac,
			ImportComponent ic, ConstantPoolComponent cpc, ClassComponent cc,
			MethodComponent mc, StaticFieldComponent sfc,
			ReferenceLocationComponent rlc, ExportComponent exc,
			DescriptorComponent dc, DebugComponent dbc) {
		super(jcp);

		// The applet, export, descriptor and debug components may be null. Their sizes are then
		// written as 0.
		if (  hc == null || ic == null   || cpc == null ||
			  cc == null || mc == null || sfc== null ||  rlc == null) {
			      throw new IllegalArgumentException();
		}
		// 2.2 packages carry one extra slot, tag 12, for the debug component.
		if (jcp.is22Package()) {
			basicCount = 12;
		} else {
			basicCount = 11;
		}
		/* indexed by component tag; slot 0 is unused */
		component = new Component[basicCount + 1];
		component[1] = hc;
		component[2] = this;
		component[3] = ac;
		component[4] = ic;
		component[5] = cpc;
		component[6] = cc;
		component[7] = mc;
		component[8] = sfc;
		component[9] = rlc;
		component[10] = exc;
		component[11] = dc;
		if (jcp.is22Package()) {
			component[12] = dbc;
		}
	}

	/**
	 * 
	 * @return size of DirectoryComponent.
	 * 
	 */

	public int dataSize() {
		// Two bytes per component size, plus image size 2, array init count 2, array init size 2,
		// and import, applet and custom counts 1 each. For example, 11 components give 31 bytes
		// and 12 give 33.
		return (basicCount * 2 + 1 + 8);
	}

	protected byte[] toByteArray() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			byte[] b = super.toByteArray();
			dos.write(b, 0, b.length);
			// Starts at 1 because slot 0 is unused. Slot 2 is this component, whose dataSize
			// depends only on basicCount.
			for (int i = 1; i < component.length; i++) {
				if (component[i] == null) {
					dos.writeShort(0);
				} else {
					dos.writeShort(component[i].dataSize());
				}
			}
			// Slots 8 and 4 are always non-null because the constructor rejects a null static
			// field or import component.
			dos.writeShort(((StaticFieldComponent) component[8])
					.getImageSize());
			dos.writeShort(((StaticFieldComponent) component[8])
					.getArrayInitCount());
			dos.writeShort(((StaticFieldComponent) component[8])
					.getArrayInitSize());
			dos.writeByte(((ImportComponent) component[4]).count());
			// The applet slot may be null; the applet count is then written as 0.
			if (component[3] != null) {
				dos
						.writeByte(((AppletComponent) component[3])
								.count());
			} else {
				dos.writeByte(0);
			}
			// customCount starts at 0 and is written as a single byte.
			dos.writeByte(customCount);
			dos.flush();
		} catch (IOException e) {
			return null;
		}
		assert size() == bos.size() : "size() != bos.size()";
		return bos.toByteArray();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());

		sb.append("Component Sizes:");
		for (int i = 1; i < component.length; i++) {
			if (component[i] == null) {
				sb.append(" 0");
			} else {
				sb.append(" " + component[i].dataSize());
			}
		}
		sb.append(Msg.eol);
		StaticFieldComponent sfc = (StaticFieldComponent)component[8];
		sb.append("Image Size: " + sfc.getImageSize() + Msg.eol);
		sb
				.append("Array Init Count: " + sfc.getArrayInitCount()
						+ Msg.eol);
		sb.append("Array Init Size: " + sfc.getArrayInitSize() + Msg.eol);
		sb.append("Import Count: "
				+ (((ImportComponent)component[4]).count()) + Msg.eol);
		AppletComponent ac = (AppletComponent)component[3];
		sb.append("Applet Count: " + ( ac!=null ? ac.count() : 0 ) + Msg.eol);
		sb.append("Custom Count: " + customCount + Msg.eol);
		return sb.toString();
	}

}
