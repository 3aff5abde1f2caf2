package com.honeywell.rfidservice.rfid;

/**
 * Contain EPC Class1 Gen2 tag configurations, such as Lock/enum, Session Mode.
 */
public class Gen2 {

    /**
     * Target session flag for inventory operation.
     */
    public enum Session {

        /**
         * Session0
         */
        Session0,

        /**
         * Session1
         */
        Session1,

        /**
         * Session2
         */
        Session2,

        /**
         * Session3
         */
        Session3;

        /**
         * Maps each session to the vendor session of the same name. The default branch only runs
         * if a constant is added here without a case; it falls back to Session0.
         */
        static com.norrilin.Gen2.SessionE getSilionSession(Session s) {
            switch (s) {
                case Session0:
                    return com.norrilin.Gen2.SessionE.Session0;
                case Session1:
                    return com.norrilin.Gen2.SessionE.Session1;
                case Session2:
                    return com.norrilin.Gen2.SessionE.Session2;
                case Session3:
                    return com.norrilin.Gen2.SessionE.Session3;
                default:
                    return com.norrilin.Gen2.SessionE.Session0;
            }
        }

        /**
         * Inverse of getSilionSession; any vendor session without a case here becomes Session0.
         */
        static Session getHonSession(com.norrilin.Gen2.SessionE s) {
            switch (s) {
                case Session0:
                    return Session0;
                case Session1:
                    return Session1;
                case Session2:
                    return Session2;
                case Session3:
                    return Session3;
                default:
                    return Session0;
            }
        }
    }

    /**
     * Define Bank which could be locked/unlocked or set as permanent lock.
     */
    public enum LockBank {

        /**
         * Access password bank
         */
        ACCESS_PASSWORD("Access Password"),

        /**
         * Kill password bank
         */
        KILL_PASSWORD("Kill Password"),

        /**
         * Epc bank
         */
        EPC("Epc"),

        /**
         * Tid bank
         */
        TID("Tid"),

        /**
         * User area
         */
        USER("User");

        private String mName;

        LockBank(String name) {
            this.mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Matches by substring, ignoring case, in declaration order, so the first bank whose name
         * appears anywhere in the input wins. For example, "Epc bank" gives EPC. Input that
         * matches nothing gives ACCESS_PASSWORD, and null input throws NullPointerException.
         */
        public static LockBank get(String name) {
            for (LockBank b : LockBank.values()) {
                if (name.toUpperCase().contains(b.mName.toUpperCase())) {
                    return b;
                }
            }
            return ACCESS_PASSWORD;
        }
    }

    /**
     * Define Lock Type for Lock bank operation.
     */
    public enum LockType {

        /**
         * Unlock specify bank.
         */
        UNLOCK("Unlock"),

        /**
         * Temporary Lock a bank.
         */
        TEMPORARY_LOCK("Temporary Lock"),

        /**
         * Permanent Lock a bank.
         */
        PERMANENT_LOCK("Permanent Lock");

        private String mName;

        LockType(String name) {
            this.mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Matches by substring, ignoring case, and the first match in declaration order wins. So
         * "Permanent Lock" gives PERMANENT_LOCK, because "Unlock" and "Temporary Lock" do not
         * occur in it. Unmatched input gives UNLOCK; null throws.
         */
        public static LockType get(String name) {
            for (LockType t : LockType.values()) {
                if (name.toUpperCase().contains(t.mName.toUpperCase())) {
                    return t;
                }
            }
            return UNLOCK;
        }
    }
}
