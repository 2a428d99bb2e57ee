// Stand-in for the Crisp support-chat SDK (im.crisp.sdk): holds the visitor's profile and session
// data in memory (nothing reaches the network) and redraws a ChatView on screen when they change.
package im.crisp.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Crisp {
    static final Map<String, String> sUser = new LinkedHashMap<>();
    static final Map<String, String> sData = new LinkedHashMap<>();
    static final List<String> sSegments = new ArrayList<>();
    static Runnable sOnChange;

    private Crisp() {
    }

    private static void changed() {
        if (sOnChange != null) sOnChange.run();
    }

    public static final class User {
        private User() {
        }

        public static void setEmail(String email) { set("Email", email); }

        public static void setNickname(String nickname) { set("Name", nickname); }

        public static void setPhone(String phone) { set("Phone", phone); }

        public static void setAvatar(String avatarUrl) { set("Avatar", avatarUrl); }

        private static void set(String key, String value) {
            sUser.put(key, value);
            changed();
        }
    }

    public static final class Session {
        private Session() {
        }

        public static void setData(String key, String value) {
            sData.put(key, value);
            changed();
        }

        public static void setSegments(String... segments) {
            sSegments.clear();
            sSegments.addAll(Arrays.asList(segments));
            changed();
        }
    }
}
