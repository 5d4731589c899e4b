package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class PlanManagement {

    private static final String INTERNAL_GENERAL = "جنرال";

    private PlanManagement() {}

    private static Object db(Context ctx) throws Exception {
        Class<?> c = Class.forName("com.ixtevik.taghvimeshift.data.AppDatabase");
        return c.getMethod("get", Context.class).invoke(null, ctx);
    }

    private static SQLiteDatabase writable(Context ctx) throws Exception {
        Object db = db(ctx);
        return (SQLiteDatabase) db.getClass().getMethod("getWritableDatabase").invoke(db);
    }

    private static List<?> plans(Context ctx) throws Exception {
        return (List<?>) db(ctx).getClass().getMethod("plans").invoke(db(ctx));
    }

    private static long id(Object p) throws Exception { return p.getClass().getField("id").getLong(p); }
    private static String str(Object p, String f) throws Exception { return String.valueOf(p.getClass().getField(f).get(p)); }
    private static long anchor(Object p) throws Exception { return p.getClass().getField("anchorJdn").getLong(p); }
    private static boolean active(Object p) throws Exception { return p.getClass().getField("active").getBoolean(p); }

    private static final class Def {
        final String company; final String team; final int y; final int m; final int d; final String pattern;
        Def(String c, String t, int y, int m, int d, String p) { company = c; team = t; this.y = y; this.m = m; this.d = d; pattern = p; }
    }

    private static final Def[] FACTORY = {
            new Def("پلی اکریل ایران", "A", 1398, 1, 5, "D,D,E,E,O,N,N,O"),
            new Def("پلی اکریل ایران", "B", 1398, 1, 1, "D,D,E,E,O,N,N,O"),
            new Def("پلی اکریل ایران", "C", 1398, 1, 7, "D,D,E,E,O,N,N,O"),
            new Def("پلی اکریل ایران", "D", 1398, 1, 3, "D,D,E,E,O,N,N,O"),
            new Def("فولاد مبارکه", "A", 1398, 1, 1, "D,N,O,O"),
            new Def("فولاد مبارکه", "B", 1398, 1, 3, "D,N,O,O"),
            new Def("فولاد مبارکه", "C", 1398, 1, 4, "D,N,O,O"),
            new Def("فولاد مبارکه", "D", 1398, 1, 2, "D,N,O,O"),
            new Def("ذوب آهن", "A", 1398, 1, 1, "D,D,E,E,O,N,N,O"),
            new Def("ذوب آهن", "B", 1398, 1, 3, "D,D,E,E,O,N,N,O"),
            new Def("ذوب آهن", "C", 1398, 1, 5, "D,D,E,E,O,N,N,O"),
            new Def("ذوب آهن", "D", 1398, 1, 7, "D,D,E,E,O,N,N,O"),
            new Def(INTERNAL_GENERAL, "روزکار", 1398, 1, 1, "O,O,D,D,D,D,D")
    };

    private static long jdn(Def d) throws Exception {
        Class<?> c = Class.forName("com.ixtevik.taghvimeshift.core.JalaliCalendar");
        return (long) c.getMethod("toJdn", int.class, int.class, int.class).invoke(null, d.y, d.m, d.d);
    }

    private static String sig(String company, String team, long anchor, String pattern) {
        return company + '\u0001' + team + '\u0001' + anchor + '\u0001' + pattern.replace(" ", "");
    }

    private static String sig(Object p) throws Exception {
        return sig(str(p, "company"), str(p, "team"), anchor(p), str(p, "pattern"));
    }

    private static String sig(Def d) throws Exception {
        return sig(d.company, d.team, jdn(d), d.pattern);
    }

    public static boolean hasChanges(Context ctx) {
        try {
            List<String> existing = new ArrayList<>();
            List<String> defaults = new ArrayList<>();
            for (Object p : plans(ctx)) existing.add(sig(p));
            for (Def d : FACTORY) defaults.add(sig(d));
            Collections.sort(existing);
            Collections.sort(defaults);
            return !existing.equals(defaults);
        } catch (Exception e) {
            Log.e("IXTEVIK_PLAN", "Compare defaults", e);
            return true;
        }
    }

    public static List<String> companies(Context ctx) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        try {
            for (Object p : plans(ctx)) {
                String c = str(p, "company");
                if (!INTERNAL_GENERAL.equals(c)) out.add(c);
            }
        } catch (Exception e) { Log.e("IXTEVIK_PLAN", "Companies", e); }
        return new ArrayList<>(out);
    }


    public static boolean selectionValid(Context ctx) {
        try {
            int count = 0;
            for (Object p : plans(ctx)) if (active(p)) count++;
            return count == 1;
        } catch (Exception ignored) { return false; }
    }

    public static Object activePlan(Context ctx) throws Exception {
        for (Object p : plans(ctx)) if (active(p)) return p;
        return null;
    }

    public static String activeCompany(Context ctx) {
        try {
            Object p = activePlan(ctx);
            return p == null ? "" : str(p, "company");
        } catch (Exception ignored) { return ""; }
    }

    public static String activeName(Context ctx) {
        try {
            Object p = activePlan(ctx);
            return p == null ? "" : str(p, "company") + " / " + str(p, "team");
        } catch (Exception ignored) { return ""; }
    }

    private static void clearActive(SQLiteDatabase db) { db.execSQL("UPDATE shift_plans SET active=0"); }

    private static void invalidate(Activity a) {
        // Marks onboarding as incomplete and cancels all scheduled reminders.
        try { Class.forName("com.ixtevik.taghvimeshift.data.Prefs")
                .getMethod("setOnboardingComplete", Context.class, boolean.class).invoke(null, a, false); } catch (Exception ignored) {}
        try { Class.forName("com.ixtevik.taghvimeshift.reminder.ReminderScheduler")
                .getMethod("cancelAll", Context.class).invoke(null, a); } catch (Exception ignored) {}
    }

    private static void requireSelection(Activity a) { invalidate(a); FirstRunActivity.open(a); }

    public static void confirmDeleteActive(Activity a) {
        try {
            // The shown plan is the delete target; deleting the stored active plan forces a new selection.
            Object shown = CompanyPlans.shownPlan(a);
            if (shown == null) { Toast.makeText(a, "الگویی برای حذف انتخاب نشده است", Toast.LENGTH_SHORT).show(); return; }
            Object active = activePlan(a);
            long shownId = id(shown);
            String shownCompany = str(shown, "company");
            String shownName = shownCompany + " / " + str(shown, "team");
            boolean deletingStored = active != null && id(active) == shownId;
            String warning = deletingStored
                    ? "این الگو انتخاب ذخیره‌شده برنامه است؛ پس از حذف باید یک الگوی دیگر را انتخاب و ذخیره کنید."
                    : "این الگو فقط در حال نمایش است و انتخاب ذخیره‌شده فعلی شما تغییر نمی‌کند.";
            new AlertDialog.Builder(a)
                    .setTitle("حذف الگوی کاری")
                    .setMessage("الگوی «" + shownName + "» حذف شود؟\n\n" + warning
                            + "\n\nاطلاعات کارکرد، یادداشت‌ها و تنظیمات یادآوری حذف نمی‌شوند.")
                    .setPositiveButton("حذف", (d, w) -> {
                        try {
                            SQLiteDatabase db = writable(a);
                            db.beginTransaction();
                            try {
                                if (deletingStored) clearActive(db);
                                db.delete("shift_plans", "id=?", new String[]{String.valueOf(shownId)});
                                db.setTransactionSuccessful();
                            } finally { db.endTransaction(); }
                            if (deletingStored) requireSelection(a); else CompanyPlans.afterDelete(a, shownCompany);
                        } catch (Exception e) {
                            Log.e("IXTEVIK_PLAN", "Delete shown plan", e);
                            Toast.makeText(a, "حذف الگو ناموفق بود", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("انصراف", null).show();
        } catch (Exception e) { Log.e("IXTEVIK_PLAN", "Confirm delete plan", e); }
    }

    public static void confirmDeleteCompany(Activity a) {
        String company = CompanyPlans.selectedCompany(a);
        if (company.isEmpty()) { Toast.makeText(a, "محل کاری برای حذف انتخاب نشده است", Toast.LENGTH_SHORT).show(); return; }
        boolean activeCompany = company.equals(activeCompany(a));
        int count = 0;
        try { for (Object p : plans(a)) if (company.equals(str(p, "company"))) count++; } catch (Exception ignored) {}
        String warning = activeCompany
                ? "این محل کار شامل انتخاب ذخیره‌شده فعلی شماست؛ پس از حذف باید دوباره یک شرکت و الگوی کاری را انتخاب کنید."
                : "انتخاب ذخیره‌شده فعلی شما در محل کار دیگری است و با این حذف تغییر نمی‌کند.";
        new AlertDialog.Builder(a)
                .setTitle("حذف محل کار")
                .setMessage("«" + company + "» و تمام " + count + " الگوی زیرمجموعه آن حذف شوند؟\n\n" + warning
                        + "\n\nاین کار فقط شرکت/محل کار و الگوهای کاری آن را حذف می‌کند. کارکرد، یادداشت‌ها، مناسبت‌ها، همکاران و تنظیمات یادآوری حذف نمی‌شوند.")
                .setPositiveButton("حذف کامل", (d, w) -> {
                    try {
                        SQLiteDatabase db = writable(a);
                        db.beginTransaction();
                        try {
                            if (activeCompany) clearActive(db);
                            db.delete("shift_plans", "company=?", new String[]{company});
                            db.setTransactionSuccessful();
                        } finally { db.endTransaction(); }
                        if (activeCompany) requireSelection(a); else CompanyPlans.afterDelete(a, null);
                    } catch (Exception e) {
                        Log.e("IXTEVIK_PLAN", "Delete company", e);
                        Toast.makeText(a, "حذف محل کار ناموفق بود", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("انصراف", null).show();
    }

    private static void insert(SQLiteDatabase db, Def d) throws Exception {
        ContentValues v = new ContentValues();
        v.put("company", d.company); v.put("team", d.team); v.put("anchor_jdn", jdn(d));
        v.put("pattern", d.pattern); v.put("active", 0);
        db.insertOrThrow("shift_plans", null, v);
    }

    public static void reset(Activity a, Runnable afterReset) {
        try {
            SQLiteDatabase db = writable(a);
            db.beginTransaction();
            try {
                db.delete("shift_plans", null, null);
                for (Def d : FACTORY) insert(db, d);
                clearActive(db);
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
            invalidate(a);
            if (afterReset != null) afterReset.run(); else FirstRunActivity.open(a);
        } catch (Exception e) {
            Log.e("IXTEVIK_PLAN", "Reset defaults", e);
            Toast.makeText(a, "بازگردانی الگوهای پیش‌فرض ناموفق بود", Toast.LENGTH_LONG).show();
        }
    }

    public static void confirmReset(Activity a, Runnable afterReset) {
        new AlertDialog.Builder(a)
                .setTitle("بازگردانی تنظیمات پیش‌فرض الگوها")
                .setMessage("تمام شرکت‌ها/محل‌های کاری و الگوهای سفارشی حذف می‌شوند و الگوهای پیش‌فرض کارخانه دوباره ساخته می‌شوند. هر تغییری که در الگوهای سه شرکت پیش‌فرض داده‌اید نیز به حالت اولیه برمی‌گردد.\n\nاطلاعات ثبت‌شده شما حذف نمی‌شود: کارکرد، یادداشت‌ها، مناسبت‌ها، همکاران و تنظیمات یادآوری دست‌نخورده می‌مانند. فقط بخش شرکت‌ها و الگوهای کاری بازنشانی می‌شود.\n\nپس از بازنشانی باید دوباره شرکت و الگوی فعال خود را انتخاب کنید. ادامه می‌دهید؟")
                .setPositiveButton("بله، بازنشانی شود", (d, w) -> reset(a, afterReset))
                .setNegativeButton("انصراف", null).show();
    }
}
