package com.sun.javacard.converter.optimizers;

import com.sun.javacard.jcfile.JcPackage;

/**
 * Runs the byte-code optimizers over a package. They replace common 
 * instruction sequences in the byte-code with more compact card 
 * instructions.
 */
public class Optimizer {

    private JcPackage       jc_package;

    public Optimizer(JcPackage jc_package) {
        this.jc_package = jc_package;
    }

    /**
     * The order matters. The field pass matches the short field opcodes 131..134, which only the
     * wide pass produces, so it must run after it.
     */
    public JcPackage optimize() {
        jc_package = new SincInstrOptimizer(jc_package).optimize();
        jc_package = new WideInstrOptimizer(jc_package).optimize();
        jc_package = new FieldInstrOptimizer(jc_package).optimize();
        return jc_package;
    }

}
