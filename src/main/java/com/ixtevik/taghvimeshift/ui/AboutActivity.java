/*
 * Builds an about screen entirely in code: a back button above a scrolling column of rounded cards
 * showing the app name, the installed version, feature descriptions, contact buttons and, when
 * AppUpdateManager allows it, two store buttons. The helpers label, card, section and link each
 * create views and attach them to the parent they are given. card returns its new container so
 * callers can fill it. Contact buttons go through open, which turns a failed launch into a toast
 * instead of an exception.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevik.taghvimeshift.update.AppUpdateManager;

public final class AboutActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        // AppTheme.apply must run before any view is built, because the colors are copied from Ui
        // fields as ints when each view is created. Views made before this call would keep the
        // previous palette.
        super.onCreate(state); AppTheme.apply(this);
        // RTL layout direction makes the Persian content and the back arrow flow from the right
        // edge.
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(Ui.SURFACE);
        Button back=new Button(this); back.setText("‹  بازگشت"); back.setAllCaps(false); back.setTextColor(Ui.SECONDARY); back.setOnClickListener(v->finish()); root.addView(back,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(47)));
        // Height 0 with weight 1 gives the scroll view all the vertical space left below the 47dp
        // back button.
        ScrollView scroll=new ScrollView(this); LinearLayout body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16),dp(10),dp(16),dp(25)); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        TextView brand=label("EXAMPLE STUDIO",27,Ui.SECONDARY,true); brand.setGravity(Gravity.CENTER); body.addView(brand);
        TextView title=label("تقویم شیفت",23,Ui.TEXT,true); title.setGravity(Gravity.CENTER); title.setPadding(0,dp(5),0,dp(2)); body.addView(title);
        // If the package lookup throws, version stays empty and the subtitle shows only the prefix
        // word.
        String version=""; try{version=getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception ignored){}
        TextView subtitle=label("نسخه "+version,13,Ui.MUTED,false); subtitle.setGravity(Gravity.CENTER); subtitle.setPadding(0,0,0,dp(17)); body.addView(subtitle);

        section(body,"درباره تقویم شیفت","تقویم شیفت اپلیکیشن مدیریت روزهای کاری و برنامه‌ریزی شخصی از EXAMPLE STUDIO است؛ تقویم ماهانه، تقویم چهارشیفت و اطلاعات روز را در یک محیط یکپارچه ارائه می‌کند.");
        section(body,"مدیریت زمان کاری","نمایش چهارشیفت، تنظیم نوع و رنگ شیفت، کارکرد روزانه، ثبت استراحت، مرخصی، تعویض شیفت، اضافه‌کاری و تعطیل‌کاری.");
        section(body,"برنامه‌ریزی شخصی","فهرست کارها، یادآوری رخدادهای دلخواه با صدای قابل انتخاب و دفترچه یادداشت برای تایپ و دست‌نویسی با قلم یا لمس صفحه.");
        section(body,"حریم خصوصی و نسخه پشتیبان","یادداشت‌ها و ثبت‌های شخصی در حافظه اختصاصی اپلیکیشن نگهداری می‌شوند. پشتیبان‌گیری و بازیابی از بخش تنظیمات در دسترس است. حذف داده‌های برنامه بدون نسخه پشتیبان ممکن است اطلاعات ذخیره‌شده را از بین ببرد.");
        section(body,"اعلان‌ها و دسترسی‌ها","اجرای یادآوری‌های شیفت و شخصی به مجوزها و تنظیمات اعلان اندرویدی وابسته است.");

        LinearLayout links=card(body); links.addView(label("راه‌های ارتباطی EXAMPLE STUDIO",17,Ui.TEXT,true)); TextView linksDesc=label("وب‌سایت، صفحه رسمی گیت‌هاب و ایمیل پشتیبانی اپلیکیشن",13,Ui.MUTED,false); linksDesc.setPadding(0,dp(6),0,dp(7)); links.addView(linksDesc);
        link(links,"وب‌سایت رسمی","studio.example","https://studio.example/",false);
        link(links,"گیت‌هاب EXAMPLE STUDIO","github.com/example-studio","https://github.com/example-studio",false);
        link(links,"ایمیل پشتیبانی","dev@studio.example","mailto:dev@studio.example?subject=EXAMPLE%20STUDIO%20Taghvim%20Shift%20Support",true);
        TextView githubPending=label("پیوند گیت‌هاب به حساب EXAMPLE STUDIO است؛ نشانی مخزن اختصاصی این اپلیکیشن جداگانه، پس از انتشار رسمی، معرفی می‌شود.",12,Ui.MUTED,false); githubPending.setPadding(0,dp(9),0,0); links.addView(githubPending);

        // Both conditions must hold for the store card to appear; otherwise the screen goes
        // straight from the contact card to the ownership line.
        if(!AppUpdateManager.isPlayPolicyRestricted(this) && AppUpdateManager.isBazaarAvailable(this)){
            LinearLayout bazaar=card(body); bazaar.addView(label("کافه‌بازار",17,Ui.TEXT,true)); TextView hint=label("نظر شما به بهتر شدن تقویم شیفت کمک می‌کند.",13,Ui.MUTED,false); hint.setPadding(0,dp(6),0,dp(7)); bazaar.addView(hint);
            Button review=new Button(this); review.setText("ثبت نظر و امتیاز در بازار"); review.setAllCaps(false); review.setTextColor(Ui.SECONDARY);
            // Only failed opens give feedback, a long toast with the message carried by
            // OpenResult. A successful open shows nothing here.
            review.setOnClickListener(v->{AppUpdateManager.OpenResult result=AppUpdateManager.openBazaarReview(this);if(!result.opened)Toast.makeText(this,result.message,Toast.LENGTH_LONG).show();}); bazaar.addView(review,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(58)));
            Button apps=new Button(this); apps.setText("سایر برنامه‌های EXAMPLE STUDIO در بازار"); apps.setAllCaps(false); apps.setTextColor(Ui.SECONDARY);
            apps.setOnClickListener(v->{AppUpdateManager.OpenResult result=AppUpdateManager.openBazaarDeveloper(this);if(!result.opened)Toast.makeText(this,result.message,Toast.LENGTH_LONG).show();}); bazaar.addView(apps,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(58)));
        }
        TextView ownership=label("© EXAMPLE STUDIO",13,Ui.MUTED,true); ownership.setGravity(Gravity.CENTER); body.addView(ownership); setContentView(root);
    }
    /**
     * One card per call: a bold 17sp heading, then a 14sp muted body. Line spacing adds 3dp and
     * multiplies by 1.10, which keeps long Persian paragraphs readable.
     */
    private void section(LinearLayout body,String heading,String text){LinearLayout card=card(body); card.addView(label(heading,17,Ui.TEXT,true)); TextView desc=label(text,14,Ui.MUTED,false); desc.setLineSpacing(dp(3),1.10f); desc.setPadding(0,dp(7),0,0); card.addView(desc);}
    /**
     * The button shows title and subtitle on two lines, so the 70dp height leaves room for both.
     * The content description joins them with a Persian comma so screen readers announce both
     * parts. The 5dp top margin separates stacked buttons. The lambda captures url and email for
     * open.
     */
    private void link(LinearLayout parent,String title,String subtitle,String url,boolean email){Button button=new Button(this); button.setText(title+"\n"+subtitle); button.setAllCaps(false); button.setGravity(Gravity.CENTER); button.setTextSize(14); button.setTextColor(Ui.SECONDARY); button.setContentDescription(title+"، "+subtitle); button.setOnClickListener(v->open(url,email)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(70)); lp.setMargins(0,dp(5),0,0); parent.addView(button,lp);}
    // Mail links use SENDTO, everything else is opened with VIEW
    private void open(String url,boolean email){try{startActivity(new Intent(email?Intent.ACTION_SENDTO:Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception error){Toast.makeText(this,email?"برنامه ایمیل در دستگاه در دسترس نیست":"باز کردن پیوند ممکن نشد",Toast.LENGTH_LONG).show();}}
    /**
     * Labels default to right gravity and RTL text direction. Callers that want centered text
     * override gravity afterwards, as the brand and title do.
     */
    private TextView label(String text,int size,int color,boolean bold){TextView view=new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.RIGHT); view.setTextDirection(View.TEXT_DIRECTION_RTL); if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return view;}
    /**
     * The card is added to parent before it is returned, with an 11dp bottom margin that spaces
     * consecutive cards. Its background is a GradientDrawable with 17dp corners and a 1dp border
     * stroke.
     */
    private LinearLayout card(LinearLayout parent){LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16),dp(14),dp(16),dp(16)); GradientDrawable drawable=new GradientDrawable(); drawable.setColor(Ui.CARD); drawable.setCornerRadius(dp(17)); drawable.setStroke(dp(1),Ui.BORDER); card.setBackground(drawable); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0,0,0,dp(11)); parent.addView(card,lp); return card;}
    /**
     * Converts dp to pixels using the screen density and rounds to the nearest pixel. For example,
     * at density 2.625, dp(16) is 42.0, giving 42.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
