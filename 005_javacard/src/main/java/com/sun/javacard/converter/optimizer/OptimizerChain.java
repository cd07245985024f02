package com.sun.javacard.converter.optimizer;

import com.sun.javacard.cap.PackageInfo;

/**
 * this class takes data in the form of a PackageInfo, and
 * performs optimization.
 * This just chains several optimizers together.
 */
public final class OptimizerChain {
    // instance state
    private PackageInfo code;
    /**
     * primary constructor - must receive representation to convert
     * @param inf
     */
    public OptimizerChain(PackageInfo inf) {
        code = inf;
    }
    /*
    * convert the reps that we currently have
    */
    public final PackageInfo optimize() {
        // Order matters. Each pass gets the previous result, and BranchFolder matches the
        // 0x83-0x86 forms LoadStoreNormalizer produces.
        code = new ConstantFolder(code).foldConstants();
        code = new LoadStoreNormalizer(code).normalizeLoads();
        code = new BranchFolder(code).optimize();
        return code;
    }
}
