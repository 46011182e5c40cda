package com.ralmeria.securevault;

public final class R {
    private R() {
    }

    public static final class style {
        public static int Theme_SecureVault = 2131624207;

        private style() {
        }
    }

    public static final class xml {
        public static int autofill_service = 2131755008;
        public static int network_security_config = 2131755009;

        private xml() {
        }
    }
}
