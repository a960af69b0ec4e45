package vc.bjn.catalyst.common.enums;

/**
 * Role names used to qualify the access granted to a user. The plain names in
 * {@link SpringSecurity} are the same roles without the {@link #ROLE} prefix.
 */
public interface SecurityRoles {

    interface SpringSecurity {

        public static final String ADMIN = "ADMIN";
        public static final String READWRITE = "READWRITE";
        public static final String READONLY = "READONLY";
        /**
         * The plain name of the superdial role differs from its constant name, giving
         * "ROLE_FEATURE_SUPERDIAL".
         */
        public static final String SUPERDIAL = "FEATURE_SUPERDIAL";

    }

    /**
     * Every full role name is this prefix plus the plain name, such as "ROLE_ADMIN"; plain and
     * prefixed forms must stay in step.
     */
    public static final String ROLE = "ROLE_";

    /**
     * The administrator role.
     */
    public static final String ADMIN
            = ROLE + SpringSecurity.ADMIN;

    /**
     * The read/write role.
     */
    public static final String READWRITE
            = ROLE + SpringSecurity.READWRITE;

    /**
     * The read-only role.
     */
    public static final String READONLY = ROLE + SpringSecurity.READONLY;

    /**
     * The role for the superdial feature.
     */
    public static final String SUPERDIAL
            = ROLE + SpringSecurity.SUPERDIAL;
}
