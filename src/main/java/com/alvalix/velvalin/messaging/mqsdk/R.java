package com.alvalix.velvalin.messaging.mqsdk;

public final class R {
    private R() {}

    public static final class raw {

        public static final int nextel_chirp = 2131689478;

        private raw() {}
    }

    public static final class string {

        public static final int app_name = 2131755035;

        private string() {}
    }

}
