/*
 * Steps through a static resource component's resources, advancing by each resource's size in
 * bytes.
 */
package com.sun.javacard.offcardverifier;

public class StaticResourceInfo
    extends Safeptr
{

    StaticResourceInfo(Safeptr b) {
        super(b);
    }


    public StaticResourceInfo next(int resourceSize) {
        return new StaticResourceInfo(offset(resourceSize));
    }
}
