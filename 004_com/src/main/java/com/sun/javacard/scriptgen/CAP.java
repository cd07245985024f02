package com.sun.javacard.scriptgen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A CAP file read for script generation: the components of one package, written out as the APDUs
 * that load them onto a card, in apdutool's script syntax.
 * <p>
 * The load is a begin command (INS B0), the components in load order, each sent in blocks of at
 * most {@link #BLOCK_SIZE} bytes (INS B2, P1 P2 the running block number), and an end command
 * (INS BC); all with CLA 80 and Le 0. The card's installer must be selected first.
 */
class CAP {

    /** Data bytes in one load command, so that a command fits the smallest APDU buffer. */
    static final int BLOCK_SIZE = 128;

    private static final int CLA = 0x80;
    private static final int INS_BEGIN = 0xB0;
    private static final int INS_COMPONENT = 0xB2;
    private static final int INS_END = 0xBC;

    /** Component names in load order, with their tags; Descriptor is loaded when present. */
    private static final String[] ORDER = {"Header", "Directory", "Import", "Applet", "Class",
	"Method", "StaticField", "Export", "ConstantPool", "RefLocation", "Descriptor"};
    /**
     * TAGS[i] is the tag of ORDER[i], so the two arrays must stay aligned; load order is not tag
     * order, e.g. ConstantPool (5) loads after Export (10).
     */
    private static final int[] TAGS = {1, 2, 4, 3, 6, 7, 8, 10, 5, 9, 11};
    /** Components every CAP file holds. */
    private static final String[] REQUIRED = {"Header", "Directory", "Import", "Class", "Method",
	"StaticField", "ConstantPool", "RefLocation"};

    private final String capPath;
    private final PrintWriter log;
    private final ResourceBundle msg;
    private final String pkgName;
    /** Every ".cap" entry of the file, by entry name. */
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
    /** The directory of the chosen package's components, "a/b/javacard/", set by verifyCAP. */
    private String pkgDir;

    CAP(String capPath, PrintWriter log, ResourceBundle msg, String pkgName) throws Exception {
	this.capPath = capPath;
	this.log = log;
	this.msg = msg;
	this.pkgName = pkgName;
	// The .cap entries of every package are read into memory; verifyCAP chooses one of them later.
	ZipFile zip = new ZipFile(capPath);
	try {
	    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
		ZipEntry entry = e.nextElement();
		if (!entry.isDirectory() && entry.getName().endsWith(".cap")) {
		    InputStream in = zip.getInputStream(entry);
		    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		    byte[] buf = new byte[4096];
		    // read returns -1 at end of stream and never 0 for a non-empty buffer, so stopping at
		    // 0 or below ends the loop.
		    for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		    }
		    in.close();
		    entries.put(entry.getName(), bytes.toByteArray());
		}
	    }
	} finally {
	    zip.close();
	}
    }

    /**
     * Chooses the package (the one given with -package, else the only one in the file) and checks
     * that its components are there and well formed. Each fault is reported to the log.
     * @return the number of faults, 0 when the script can be generated
     */
    int verifyCAP() {
	TreeSet<String> dirs = new TreeSet<String>();
	for (String name : entries.keySet()) {
	    // An entry without a slash gets the directory "", which the javacard/ test below skips.
	    String dir = name.substring(0, name.lastIndexOf('/') + 1);
	    // Only directories ending in javacard/ count as packages, e.g. "com/acme/hello/javacard/".
	    if (dir.endsWith("javacard/")) {
		dirs.add(dir);
	    }
	}
	if (pkgName != null) {
	    // For example "com.acme.hello" becomes "com/acme/hello/javacard/".
	    pkgDir = pkgName.replace('.', '/') + "/javacard/";
	    if (!dirs.contains(pkgDir)) {
		error("CAP.noPackage", pkgName, capPath);
		// A package fault stops the check and counts as one, since no component can be looked up
		// without pkgDir.
		return 1;
	    }
	} else if (dirs.size() == 1) {
	    pkgDir = dirs.first();
	} else if (dirs.isEmpty()) {
	    error("CAP.noComponents", capPath);
	    return 1;
	} else {
	    error("CAP.manyPackages", capPath);
	    return 1;
	}
	int errors = 0;
	for (String name : REQUIRED) {
	    if (component(name) == null) {
		error("CAP.missing", name + ".cap", capPath);
		errors++;
	    }
	}
	// Each component is a tag byte, then a two-byte big-endian size of the bytes that follow; size
	// bytes 00 12 need a length of 21.
	for (int i = 0; i < ORDER.length; i++) {
	    byte[] c = component(ORDER[i]);
	    if (c != null && (c.length < 3 || (c[0] & 0xff) != TAGS[i]
		    || ((c[1] & 0xff) << 8 | (c[2] & 0xff)) != c.length - 3)) {
		error("CAP.badComponent", ORDER[i] + ".cap", capPath);
		errors++;
	    }
	}
	byte[] header = component("Header");
	// The header's four magic bytes DE CA FF ED follow its tag and size, at indexes 3 to 6.
	if (header != null && (header.length < 7 || (header[3] & 0xff) != 0xDE || (header[4] & 0xff) != 0xCA
		|| (header[5] & 0xff) != 0xFF || (header[6] & 0xff) != 0xED)) {
	    error("CAP.badMagic", capPath);
	    errors++;
	}
	// Every missing or malformed component is counted, so one run reports all faults.
	return errors;
    }

    /**
     * Writes the script that loads the package checked by verifyCAP.
     * @param out where the script goes
     * @param noBeginEnd true to leave out the begin and end commands, so that the script can be
     * joined with others into one load
     */
    void genScript(PrintWriter out, boolean noBeginEnd) {
	// pkgDir must be set, so call this only after verifyCAP returned 0; "a/b/javacard/" gives
	// "a.b".
	String pkg = pkgDir.substring(0, pkgDir.length() - "/javacard/".length()).replace('/', '.');
	out.println(MessageFormat.format(msg.getString("CAP.scriptHeader"), capPath, pkg));
	if (!noBeginEnd) {
	    out.println("// " + msg.getString("CAP.begin"));
	    apdu(out, INS_BEGIN, 0, null, 0, 0);
	}
	// Block numbers run on across components and are never reset, so P1 P2 counts every block of
	// the load from 0.
	int block = 0;
	for (String name : ORDER) {
	    byte[] c = component(name);
	    if (c == null) {
		continue;
	    }
	    out.println("// " + pkgDir + name + ".cap");
	    // A 300-byte component is sent as blocks of 128, 128 and 44 bytes.
	    for (int off = 0; off < c.length; off += BLOCK_SIZE) {
		apdu(out, INS_COMPONENT, block++, c, off, Math.min(BLOCK_SIZE, c.length - off));
	    }
	}
	if (!noBeginEnd) {
	    out.println("// " + msg.getString("CAP.end"));
	    apdu(out, INS_END, 0, null, 0, 0);
	}
	out.flush();
    }

    /** One command: CLA INS P1 P2 Lc data Le, the data 16 bytes to a line. */
    private static void apdu(PrintWriter out, int ins, int p1p2, byte[] data, int off, int len) {
	StringBuilder s = new StringBuilder();
	// p1p2 is split into its high and low byte; block 300 gives 0x01 0x2C.
	s.append(hex(CLA)).append(' ').append(hex(ins)).append(' ').append(hex(p1p2 >> 8)).append(' ')
		.append(hex(p1p2 & 0xff)).append(' ').append(hex(len));
	for (int i = 0; i < len; i++) {
	    // Every 16th data byte starts a new indented line.
	    s.append(i % 16 == 0 ? "\n    " : " ").append(hex(data[off + i] & 0xff));
	}
	// Le 0 ends every command, on its own line when there is data.
	s.append(len > 0 ? "\n    " : " ").append(hex(0)).append(';');
	out.println(s);
    }

    private static String hex(int b) {
	// Callers pass values from 0 to 255, so the result is always two hex digits.
	return String.format("0x%02X", b);
    }

    /** The named component of the chosen package, or null. */
    private byte[] component(String name) {
	return entries.get(pkgDir + name + ".cap");
    }

    private void error(String key, Object... args) {
	log.println(MessageFormat.format(msg.getString(key), args));
    }
}
