package im.crisp.sdk;

/**
 * Wrapper class for accessing resource identifiers for the library.
 */

public final class R {
    /**
     * Wrapper class for accessing style identifier for the library.
     */
    public static final class styleable {
        /**
         * Crisp styleable attribute: 'Primary color'
         */
        public static final int Crisp_primary_color = 0;

        public static final int[] Crisp = {
                2130969034
        };

        private styleable() {
        }
    }

    /**
     * Wrapper class for accessing layout identifier for the library.
     */
    public static final class layout {
        public static final int crisp_view = 2131492926;

        private layout() {
        }
    }

    /**
     * Wrapper class for accessing id identifier for the library.
     */
    public static final class id {
        public static final int crisp_view_webview = 2131296483;

        private id() {
        }
    }

    /**
     * Wrapper class for accessing color identifier for the library.
     */
    public static final class color {
        public static final int crisp_white = 2131099749;

        private color() {
        }
    }

    /**
     * Wrapper class for accessing attr identifier for the library.
     */
    public static final class attr {
        public static final int primary_color = 2130969034;

        private attr() {
        }
    }

    /**
     * Wrapper class for accessing anim identifier for the library.
     */
    public static final class anim {
        public static final int slide_down_dialog = 2130772009;
        public static final int slide_up_dialog = 2130772010;

        private anim() {
        }
    }

    private R() {
    }
}
