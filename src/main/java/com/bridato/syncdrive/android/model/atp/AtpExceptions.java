/*
 * Groups the login failure types thrown by AtpHelper. They share one abstract base that only the
 * package and subclasses can name, so callers catch each concrete type.
 */
package com.bridato.syncdrive.android.model.atp;

public class AtpExceptions {

    protected static abstract class AtpLoginException extends Exception {
        private static final long serialVersionUID = -2605123170791253190L;
    }

    public static class AtpLoginFailedException extends AtpLoginException {
        private static final long serialVersionUID = 3778282591761242078L;
    }

    public static class AtpLoginUnauthorizedException extends AtpLoginException {
        private static final long serialVersionUID = -1141778673867543976L;
    }

    public static class AtpLoginRedirectToTariffsException extends AtpLoginException {
        private static final long serialVersionUID = -4818894794754395320L;

        /**
         * Holds the Location header value from a 206 reply, and stays empty when no such header
         * was found.
         */
        protected String mLocation = "";

        public void setLocation(String location) {
            this.mLocation = location;
        }
    }

    public static class AtpAccountReadOnlyTerminated extends AtpLoginException {
        private static final long serialVersionUID = -1437785624174604322L;
    }
}
