package com.sun.javacard.jcasm.mask;

import com.sun.javacard.jcasm.Globals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Every output format required to be supported by JCAssembler can
 * be implemented as a separate class derived from this abstract class.
 * A properties file containing the name mappings for one or more
 * formats is given as input; only the section of the active format
 * and the [Common] section are used.
 */
public abstract class OutputFormatter {
    
    /** This table contains the file names mapping specific to a format. */
    protected Properties mappingTable;
    
    /** Allow only derived objects. */
    public OutputFormatter(final BufferedReader in) throws IOException {
        // Targets other than 3 and 4 keep "none", so in practice only [Common] entries are loaded.
        String active = "none";
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream ds = new DataOutputStream(out);
        this.mappingTable = new Properties();
        
        boolean isActiveFormat = false;
        
        // determine active format based on the target type.
        switch (Globals.target) {
            case 3:
                active = "[Cref]";
                break;
                
            case 4:
                active = "[Jref]";
                break;
                
            default:
                break;
        }
        
        // A null reader leaves the table empty, so every lookup returns null.
        if (in != null) {
            String line;
            while ((line = in.readLine()) != null) {
                // Read active format
                if ((line.trim().equalsIgnoreCase(active))
                || (line.trim().equalsIgnoreCase("[Common]"))) {
                    isActiveFormat = true;
                    continue;
                }
                // Any other bracketed line ends the active section. Header lines themselves never
                // reach the table.
                if ((line.trim().startsWith("["))
                && (line.trim().endsWith("]")))
                    isActiveFormat = false;
                
                
                if (isActiveFormat && (line.length() > 0)) {
                    // writeBytes keeps only the low byte of each char, matching the ISO 8859-1
                    // encoding Properties.load reads from a stream. Empty lines are dropped.
                    ds.writeBytes(line + "\n");
                }
            }
            final ByteArrayInputStream is
                    = new ByteArrayInputStream(out.toByteArray());
            this.mappingTable.load(is);
        }
    }
    
    /**
     * Get a mapped file name from the list of entries specified in
     * the master management file.
     * @param entry entry name whose mapped name has to be found out.
     * @return mapped name if a mapping function exists in the map table.
     */
    public String getMapEntry(final String entry) {
        // Returns null when the entry is not in the loaded sections.
        assert entry != null : "key != null";
        
        // return mapped name if it is found in the mapping table.
        return (String)this.mappingTable.get(entry);
    }
    
    /**
     * Do the formatting as per the rules specified in master properties
     * file.
     * @param mask the ROM Mask that is being built.
     */
    public abstract void format(final RomMask mask);
    
    /**
     * Write the output in desired format.
     * @param os the output stream to write to.
     * @throws IOException if writing fails.
     */
    public
    abstract void write(final OutputStream os) throws IOException;
    
    /** @return the properties table in the current format. */
    public Properties getProperties() {
        return this.mappingTable;
    }
}
