/*
 * Holds a single permission name as a string constant in the nested permission class.
 */
package org.velvaLin.smartphone;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.velvaLin.smartphone.permission.C2D_MESSAGE";
    }
}
