package com.alnoren.checker1;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * مصدر واحد (Single Source of Truth) لجلسة المستخدم.
 * يمنع تكرار مفاتيح SharedPreferences وأخطاء الكتابة.
 */
public final class SessionManager {

    /**
     * Every key in this class lives in this one file. clearSession and clearAll wipe the whole
     * file, not only the keys named here.
     */
    public static final String PREFS_NAME   = "fard_prefs";
    public static final String ROLE_USER    = "user";
    public static final String ROLE_VIP     = "vip";

    private SessionManager() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ─── كتابة الجلسة ─────────────────────────────────────────────────────────

    public static void saveSession(Context ctx, String token, String username,
                                   String name, String expire, int credit, int goldCredit,
                                   String role, String email, int daysLeft) {
        // Values are written through encPref and read back through decPref, so a new key must use
        // both. A null email is stored as an empty string first.
        prefs(ctx).edit()
            .putString("token",     CryptoManager.encPref(token))
            .putString("username",  CryptoManager.encPref(username))
            .putString("name",      CryptoManager.encPref(name))
            .putString("expire",    CryptoManager.encPref(expire))
            .putString("crd",       CryptoManager.encPref(String.valueOf(credit)))
            .putString("gold_crd",  CryptoManager.encPref(String.valueOf(goldCredit)))
            .putString("role",      CryptoManager.encPref(role))
            .putString("email",     CryptoManager.encPref(email != null ? email : ""))
            .putString("days_left", CryptoManager.encPref(String.valueOf(daysLeft)))
            .apply();
    }

    public static void updateUserInfo(Context ctx, String username, String name,
                                      String expire, int credit, int goldCredit,
                                      String role, int daysLeft) {
        // Same keys as saveSession except token and email, which are left as they are.
        prefs(ctx).edit()
            .putString("username",  CryptoManager.encPref(username))
            .putString("name",      CryptoManager.encPref(name))
            .putString("expire",    CryptoManager.encPref(expire))
            .putString("crd",       CryptoManager.encPref(String.valueOf(credit)))
            .putString("gold_crd",  CryptoManager.encPref(String.valueOf(goldCredit)))
            .putString("role",      CryptoManager.encPref(role))
            .putString("days_left", CryptoManager.encPref(String.valueOf(daysLeft)))
            .apply();
    }

    public static void updateCredit(Context ctx, int credit) {
        prefs(ctx).edit()
            .putString("crd", CryptoManager.encPref(String.valueOf(credit)))
            .apply();
    }

    public static void updateAfterRenewal(Context ctx, int credit, int gold, String expire) {
        // daysLeft stays 0 if expire does not parse as yyyy-MM-dd.
        int daysLeft = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date expDate = sdf.parse(expire);
            // The count is in whole days, truncated toward zero, measured from local midnight of
            // the expiry date. With expiry tomorrow and the time now 15:00, nine hours remain,
            // giving 0. A past date gives a negative count.
            daysLeft = (int) ((expDate.getTime() - System.currentTimeMillis()) / (1000L * 60 * 60 * 24));
        } catch (Exception ignored) {}
        prefs(ctx).edit()
            .putString("crd",       CryptoManager.encPref(String.valueOf(credit)))
            .putString("gold_crd",  CryptoManager.encPref(String.valueOf(gold)))
            .putString("expire",    CryptoManager.encPref(expire))
            .putString("days_left", CryptoManager.encPref(String.valueOf(daysLeft)))
            .apply();
    }

    // ─── قراءة الجلسة ─────────────────────────────────────────────────────────

    /** حفظ/قراءة حالة الطرد والفترة السماحية */
    public static void updateExpelledState(Context ctx, boolean expelled, String graceStart) {
        // A null grace start is stored as an empty string.
        prefs(ctx).edit()
            .putBoolean("is_expelled", expelled)
            .putString("grace_start", graceStart != null ? graceStart : "")
            .apply();
    }

    public static boolean isExpelled(Context ctx) {
        return prefs(ctx).getBoolean("is_expelled", false);
    }

    public static String getGraceStart(Context ctx) {
        return prefs(ctx).getString("grace_start", "");
    }

    public static String getToken(Context ctx) {
        return CryptoManager.decPref(prefs(ctx).getString("token", ""));
    }

    public static String getUsername(Context ctx) {
        return CryptoManager.decPref(prefs(ctx).getString("username", ""));
    }

    public static String getDisplayName(Context ctx) {
        // Falls back to the username when no name is stored.
        String name     = CryptoManager.decPref(prefs(ctx).getString("name",     ""));
        String username = CryptoManager.decPref(prefs(ctx).getString("username", ""));
        return name.isEmpty() ? username : name;
    }

    public static String getExpire(Context ctx) {
        return CryptoManager.decPref(prefs(ctx).getString("expire", ""));
    }

    public static int getCredit(Context ctx) {
        try {
            // A missing or unparseable credit reads as 0. getGoldCredit follows the same rule.
            return Integer.parseInt(
                CryptoManager.decPref(prefs(ctx).getString("crd", "MA==")));
        } catch (Exception e) { return 0; }
    }

    public static int getGoldCredit(Context ctx) {
        try {
            return Integer.parseInt(
                CryptoManager.decPref(prefs(ctx).getString("gold_crd", "MA==")));
        } catch (Exception e) { return 0; }
    }

    public static String getRole(Context ctx) {
        return CryptoManager.decPref(prefs(ctx).getString("role", ""));
    }

    public static String getEmail(Context ctx) {
        return CryptoManager.decPref(prefs(ctx).getString("email", ""));
    }

    public static int getDaysLeft(Context ctx) {
        try {
            // -999 marks a missing or unreadable count, distinct from a real 0 or a negative
            // count.
            return Integer.parseInt(
                CryptoManager.decPref(prefs(ctx).getString("days_left", "")));
        } catch (Exception e) { return -999; }
    }

    // ─── فلاغات مساعدة ────────────────────────────────────────────────────────

    public static boolean hasToken(Context ctx) {
        return !getToken(ctx).isEmpty();
    }

    public static boolean isVip(Context ctx) {
        // The comparison ignores case, so "VIP" also counts.
        return ROLE_VIP.equalsIgnoreCase(getRole(ctx));
    }

    public static boolean isExpiredLocally(Context ctx) {
        String expire = getExpire(ctx);
        // A missing or unparseable expiry counts as expired.
        if (expire.isEmpty()) return true;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date expDate = sdf.parse(expire);
            // The date parses as local midnight, so the session counts as expired from the very
            // start of the expiry day. For example, "2030-05-01" is expired at 00:00:01 on that
            // day.
            return  expDate == null || expDate.before(new Date());
        } catch (Exception e) { return true; }
    }

    // ─── تذكرني ───────────────────────────────────────────────────────────────

    public static void saveRememberMe(Context ctx, boolean enabled,
                                      String username, String password) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        editor.putBoolean("rem_enabled", enabled);
        // Disabling also deletes the stored username and password, not only the flag.
        if (enabled) {
            editor.putString("rem_user", CryptoManager.encPref(username));
            editor.putString("rem_pass", CryptoManager.encPref(password));
        } else {
            editor.remove("rem_user");
            editor.remove("rem_pass");
        }
        editor.apply();
    }

    public static boolean isRememberMeEnabled(Context ctx) {
        return prefs(ctx).getBoolean("rem_enabled", false);
    }

    public static String getSavedUsername(Context ctx) {
        return CryptoManager.decPref(prefs(ctx).getString("rem_user", ""));
    }

    public static String getSavedPassword(Context ctx) {
        return CryptoManager.decPref(prefs(ctx).getString("rem_pass", ""));
    }

    // ─── خروج ─────────────────────────────────────────────────────────────────

    /** يمحو الجلسة لكن يحافظ على خيار تذكرني */
    public static void clearSession(Context ctx) {
        // The raw stored strings are copied without decoding, so they can be written back
        // unchanged after the clear.
        boolean remEnabled = isRememberMeEnabled(ctx);
        String  remUser    = prefs(ctx).getString("rem_user", "");
        String  remPass    = prefs(ctx).getString("rem_pass", "");

        // The copies must be taken before this clear, because it removes the remember-me keys too.
        prefs(ctx).edit().clear().apply();

        if (remEnabled) {
            prefs(ctx).edit()
                .putBoolean("rem_enabled", true)
                .putString("rem_user", remUser)
                .putString("rem_pass", remPass)
                .apply();
        }
    }

    /** يمحو كل شيء بما في ذلك خيار تذكرني */
    public static void clearAll(Context ctx) {
        // Unlike clearSession, this also drops remember-me.
        prefs(ctx).edit().clear().apply();
    }
}
