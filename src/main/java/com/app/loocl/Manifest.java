/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.app.loocl;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.app.loocl.permission.C2D_MESSAGE" ;
    }
}
