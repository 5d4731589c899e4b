/*
 * Shows the colleagues from AppDatabase as one card each, and lets the user add, edit, delete and
 * dial them. A heading is inserted each time the team differs from the previous colleague's.
 * onCreate builds the page once and keeps the list column in a field. render clears that column
 * and refills it from the database, and it runs again after every successful save or delete. edit
 * opens a form dialog that writes the trimmed fields back into the same Colleague object before
 * saving it, so new and existing colleagues take one path.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.Colleague;

import java.util.List;

/**
 * Colleague directory over AppDatabase: grouped under their team in the order the database gives
 * (team, then name). Each number opens the dialer with it.
 */
public final class ColleaguesActivity extends BaseActivity {
    /**
     * The column that render empties and refills; it must be set before render first runs.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        LinearLayout page = scrollPage(root, "همکاران", "دفترچه همکاران", "شماره و مشخصات همکاران هر گروه را نگه دارید و با لمس شماره تماس بگیرید.");
        // The add button goes inside the title card, which scrollPage leaves as child 0 of page.
        Button add = Ui.button(this, "＋  افزودن همکار");
        add.setOnClickListener(v -> edit(new Colleague()));
        ((LinearLayout) page.getChildAt(0)).addView(add, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 50), 0, 12, 0, 0));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        // BaseActivity.setContentView appends the dock to root here, after the toolbar and scroll
        // view.
        setContentView(root);
        render();
    }

    private void render() {
        // Clearing first keeps repeated renders from stacking duplicate cards.
        list.removeAllViews();
        List<Colleague> all = AppDatabase.get(this).colleagues();
        if (all.isEmpty()) {
            list.addView(Ui.text(this, "هنوز همکاری ثبت نشده است.", 14, Ui.MUTED), Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 18, 4, 0));
            return;
        }
        // Starting from null makes the first colleague always get a heading. Each team must be
        // non-null, since equals is called on it. For teams A, A, B the headings are A and B; a
        // team that shows up again after another team gets a second heading.
        String team = null;
        for (Colleague colleague : all) {
            if (!colleague.team.equals(team)) {
                team = colleague.team;
                // An empty team name is shown under the "no group" heading instead of a blank one.
                TextView heading = Ui.title(this, team.isEmpty() ? "بدون گروه" : "گروه " + team, 16);
                heading.setTextColor(Ui.SECONDARY);
                list.addView(heading, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4, 18, 4, 6));
            }
            list.addView(card(colleague), Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 10));
        }
    }

    private LinearLayout card(Colleague colleague) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.title(this, colleague.name, 18));
        // The role and info strings must be non-null. An empty one adds no line to the card.
        if (!colleague.role.isEmpty()) card.addView(Ui.text(this, colleague.role, 14, Ui.MUTED));
        number(card, "همراه", colleague.mobile1);
        number(card, "همراه دوم", colleague.mobile2);
        number(card, "تلفن", colleague.phone);
        if (!colleague.info.isEmpty()) card.addView(Ui.text(this, colleague.info, 13, Ui.MUTED), Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        Button edit = Ui.tonalButton(this, "ویرایش");
        edit.setOnClickListener(v -> edit(colleague));
        Button delete = Ui.tonalButton(this, "حذف");
        delete.setOnClickListener(v -> confirmDelete(colleague));
        actions.addView(edit, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
        // Ui.margins gives a width of 0 here, so weight 1 is set afterwards to let delete share
        // the row equally with edit.
        actions.addView(delete, Ui.margins(this, 0, Ui.dp(this, 46), 8, 0, 0, 0));
        ((LinearLayout.LayoutParams) delete.getLayoutParams()).weight = 1;
        card.addView(actions, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
        return card;
    }

    /** A blank number shows no row. */
    private void number(LinearLayout card, String label, String number) {
        // The number must be non-null. The row label shows it as typed, and a tap passes it to
        // dial unchanged.
        if (number.isEmpty()) return;
        TextView row = Ui.text(this, label + ": " + number, 15, Ui.PRIMARY);
        row.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        row.setOnClickListener(v -> dial(number));
        card.addView(row);
    }

    private void dial(String number) {
        try {
            // Uri.encode escapes characters such as '#' so the whole number survives in the tel
            // URI. ACTION_DIAL only fills in the dialer and does not place the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
        } catch (Exception error) {
            // Reached when, for example, no app handles ACTION_DIAL.
            Ui.toast(this, "برنامه تلفن در دسترس نیست");
        }
    }

    private void edit(Colleague colleague) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 4));
        EditText team = input(form, "گروه / تیم", colleague.team, InputType.TYPE_CLASS_TEXT);
        EditText name = input(form, "نام و نام خانوادگی", colleague.name, InputType.TYPE_CLASS_TEXT);
        EditText role = input(form, "سمت", colleague.role, InputType.TYPE_CLASS_TEXT);
        EditText mobile1 = input(form, "شماره همراه", colleague.mobile1, InputType.TYPE_CLASS_PHONE);
        EditText mobile2 = input(form, "شماره همراه دوم", colleague.mobile2, InputType.TYPE_CLASS_PHONE);
        EditText phone = input(form, "تلفن ثابت یا داخلی", colleague.phone, InputType.TYPE_CLASS_PHONE);
        EditText info = input(form, "توضیحات", colleague.info, InputType.TYPE_CLASS_TEXT);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        // The positive button gets a null listener here, and its real one is attached once the
        // dialog is shown, because getButton has no button before show.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(colleague.id > 0 ? "ویرایش همکار" : "همکار جدید")
                .setView(scroll).setPositiveButton("ذخیره", null).setNegativeButton("انصراف", null).create();
        // The dialog stays open while the name is blank.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The check runs before any field is written, so a rejected save leaves the colleague
            // object untouched.
            if (name.getText().toString().trim().isEmpty()) { Ui.toast(this, "نام همکار را وارد کنید"); return; }
            // Values are written into the object passed in. For an edit, that is the same object
            // the list card was built from.
            colleague.team = team.getText().toString().trim();
            colleague.name = name.getText().toString().trim();
            colleague.role = role.getText().toString().trim();
            colleague.mobile1 = mobile1.getText().toString().trim();
            colleague.mobile2 = mobile2.getText().toString().trim();
            colleague.phone = phone.getText().toString().trim();
            colleague.info = info.getText().toString().trim();
            try {
                // If the save throws, the dialog stays open with the entered values and the list
                // is not re-rendered.
                AppDatabase.get(this).saveColleague(colleague);
            } catch (Exception error) {
                Ui.toast(this, "ذخیره همکار ناموفق بود");
                return;
            }
            // The dialog closes only after a successful save. render then rebuilds the list so the
            // change and any new team grouping appear.
            dialog.dismiss();
            render();
        }));
        dialog.show();
    }

    private EditText input(LinearLayout form, String hint, String value, int type) {
        EditText field = Ui.input(this, hint);
        field.setInputType(type);
        field.setText(value);
        // Every field, including the multi-word info field, gets a fixed 52dp height.
        form.addView(field, Ui.margins(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52), 0, 5, 0, 5));
        return field;
    }

    private void confirmDelete(Colleague colleague) {
        // The delete runs only on the positive button, by id, and is followed by a full re-render;
        // cancelling changes nothing.
        new AlertDialog.Builder(this).setTitle("حذف همکار").setMessage("«" + colleague.name + "» از فهرست همکاران حذف شود؟")
                .setPositiveButton("حذف", (d, which) -> { AppDatabase.get(this).deleteColleague(colleague.id); render(); })
                .setNegativeButton("انصراف", null).show();
    }
}
