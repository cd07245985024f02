package com.sun.javacard.offcardverifier;

/**
 * Representation of the CAP file's STATIC RESOURCE component.
 */

public class StaticResourceComponent extends Safeptr
{
    StaticResourceComponent(byte [] bytes) {
        super(bytes, "StaticResource");
    }

    /**
     * Checks that there is at least one resource, that resource ids are
     * unique and that the resources exactly fill the component.
     */
    void verify() {
        if (Verifier.verbose >= 2)
            Messages.println("StaticResourceComponent.100");

        // An empty or negative count is rejected before the table is read.
        int size = count();
        if ( size <= 0) {
            throw new VerifierError("StaticResourceInfo.3");
        }
        int[] resourceIds = new int[size];
        StaticResourceInfo resource = staticresourceInfo();
        for (int i = 0; i < size; i++) {
            verifyResource(i, resourceIds);
            // Each table entry is a u2 id followed by an s4 size, 6 bytes in all; the size sits 2
            // bytes into its entry.
            int resInfoSize = s4(2 + (i*6) + 2);
            resource = resource.next(resInfoSize);
        }
        // After the last resource the position must match the component's end, so no trailing
        // bytes are allowed.
        if (!resource.atComponentEnd()) {
            throw new VerifierError("StaticResourceComponent.1");
        }
    }

    public StaticResourceInfo staticresourceInfo() {
        // Resource data starts right after the u2 count and count six-byte table entries.
        return new StaticResourceInfo(offset(2 + count() * 6));
    }

    /** Accessor method for count */
    public int count() {
        return u2(0);
    }

    public int resourceId(int index) {
        return u2(2+index*6);
    }

    public int resourceSize(int index) {
        return s4(2+index*6+2);
    }

    private void verifyResource(int id, int[] resIds) {
        int rid = u2(2+id*6);
        // Each id is compared with all earlier ones, so the check is quadratic in the resource
        // count.
        for (int i = 0; i < id; i++) {
            if (rid == resIds[i]) {
                throw new VerifierError("StaticResourceComponent.2",
                    Integer.toHexString(rid));
            }
        }
        resIds[id] = rid;
    }
}
