/*
 * Adds a company selector, a save-selection box and a plan-action panel to an activity's plan
 * screen, and tracks the plan being viewed separately from the plan saved as active. Per-activity
 * view state lives in weak maps keyed by the activity, so browsing changes only that state until
 * the save button writes the shown plan's id to the database. The database, plan fields and the
 * activity's own members (planSpinner, bindPlans, refreshDetails, editPlan) are all reached by
 * reflection. The public methods catch every exception and fall back to an empty, null, false or
 * unchanged result. attach builds the views once and finds them by tag on later calls; the
 * mutation and delete hooks restage a plan, make the activity rebind, then call attach again to
 * redraw.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevik.taghvimeshift.core.PersianDigits;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.WeakHashMap;

/** Company selector with explicit save/apply support. */
public final class CompanyPlans {
    /**
     * TAG marks the horizontal scroll of company buttons; the other tags mark the action panel,
     * count label, selection box, its save button and its status text, so later calls find views
     * built earlier instead of adding duplicates.
     */
    private static final String TAG = "ixtevik_company_selector";
    private static final String ACTION_TAG = "ixtevik_company_actions";
    private static final String COUNT_TAG = "ixtevik_company_plan_count";
    private static final String SELECT_TAG = "ixtevik_plan_selection_box";
    private static final String SAVE_TAG = "ixtevik_plan_save_button";
    private static final String STATUS_TAG = "ixtevik_plan_save_status";

    /**
     * Set by openEditor when a new company is being created; defaultCompany removes it on read, so
     * it yields "" once for that editor opening.
     */
    private static final WeakHashMap<Activity, Boolean> NEW_COMPANY = new WeakHashMap<>();
    /**
     * Company being browsed per activity, independent of the saved active plan; weak keys let a
     * destroyed activity's entries be collected.
     */
    private static final WeakHashMap<Activity, String> VIEW_COMPANY = new WeakHashMap<>();
    /**
     * Id of the plan being shown per activity; shownPlan drops it when no stored plan has that id
     * any more.
     */
    private static final WeakHashMap<Activity, Long> VIEW_PLAN = new WeakHashMap<>();
    private CompanyPlans() {}

    /**
     * Converts density-independent pixels to rounded pixels, e.g. 48 at density 2.75 gives 132.
     */
    private static int dp(Activity a, int v){return Math.round(v*a.getResources().getDisplayMetrics().density);}
    /**
     * Gets the database singleton through its static get(Context) by reflection; every data access
     * in this class goes through it.
     */
    private static Object db(Activity a) throws Exception { Class<?> databaseClass=Class.forName("com.ixtevik.taghvimeshift.data.AppDatabase"); return databaseClass.getMethod("get",Context.class).invoke(null,a); }
    /**
     * Returns the database's plans() list; its order matters because several fallbacks take the
     * first plan.
     */
    private static List<?> all(Activity a) throws Exception { Object db=db(a); @SuppressWarnings("unchecked") List<Object> plans=(List<Object>)db.getClass().getMethod("plans").invoke(db); return plans; }
    /**
     * Saved active plan, or null when PlanManagement throws.
     */
    private static Object savedActive(Activity a){try { return PlanManagement.activePlan(a);}catch(Exception e){return null;}}
    /**
     * company, team and id read public fields by reflection; String.valueOf turns a null company
     * into the text "null".
     */
    private static String company(Object p) throws Exception { return String.valueOf(p.getClass().getField("company").get(p)); }
    private static String team(Object p) throws Exception { return String.valueOf(p.getClass().getField("team").get(p)); }
    private static long id(Object p) throws Exception { return p.getClass().getField("id").getLong(p); }
    /**
     * Falls back to the object's own string form when it has no readable team field.
     */
    public static String label(Object p){try{return team(p);}catch(Exception e){return String.valueOf(p);}}

    /**
     * Picks the company to browse, in order: the remembered company if at least one plan still has
     * it, then the saved active plan's company, then the first plan whose company differs from one
     * fixed name. Both fallbacks cache their result in VIEW_COMPANY. With no plans and no active
     * plan, or on failure, it returns "".
     */
    public static String selectedCompany(Activity a){ try{String saved=VIEW_COMPANY.get(a); if(saved!=null&&!saved.trim().isEmpty()){for(Object p:all(a))if(saved.equals(company(p)))return saved;} Object active=savedActive(a); if(active!=null){String c=company(active); VIEW_COMPANY.put(a,c); return c;} for(Object p:all(a)){String c=company(p); if(!"\u062c\u0646\u0631\u0627\u0644".equals(c)){VIEW_COMPANY.put(a,c); return c;}} }catch(Exception e){Log.e("IXTEVIK_COMPANY","Selected company",e);} return ""; }
    /**
     * Resolves the plan on screen: the remembered id if still stored (syncing its company), else
     * the active plan when it is in the selected company, else that company's first plan, else the
     * active plan, else the first plan overall. Each fallback records its pick. Null comes back
     * only when nothing is stored or an error occurs.
     */
    public static Object shownPlan(Activity a){ try{List<?> plans=all(a); Long selected=VIEW_PLAN.get(a); if(selected!=null){ for(Object x:plans) if(id(x)==selected){VIEW_COMPANY.put(a,company(x));return x;} VIEW_PLAN.remove(a);} String sel=selectedCompany(a); Object active=savedActive(a); if(active!=null&&sel.equals(company(active))){VIEW_PLAN.put(a,id(active)); return active;} for(Object x:plans) if(sel.equals(company(x))){VIEW_PLAN.put(a,id(x)); return x;} if(active!=null){VIEW_COMPANY.put(a,company(active)); VIEW_PLAN.put(a,id(active)); return active;} if(!plans.isEmpty()){Object f=plans.get(0); VIEW_COMPANY.put(a,company(f)); VIEW_PLAN.put(a,id(f)); return f;} }catch(Exception e){Log.e("IXTEVIK_COMPANY","Shown plan",e);} return null; }
    /**
     * Compares by id, so two different objects for the same stored plan count as shown.
     */
    public static boolean isShown(Activity a,Object p){try{Object s=shownPlan(a); return s!=null&&p!=null&&id(s)==id(p);}catch(Exception e){return false;}}
    /**
     * Records the plan as browsed without saving it active, so the save box can show shown and
     * saved plans differing; a null plan is ignored.
     */
    public static void stagePlan(Activity a,Object p){try{if(p==null)return; VIEW_COMPANY.put(a,company(p)); VIEW_PLAN.put(a,id(p)); updateSelectionUi(a);}catch(Exception e){Log.e("IXTEVIK_COMPANY","Stage plan",e);}}

    /**
     * Removing the flag makes the "" result one-shot: the first call after a new-company editor
     * opens gets a blank company, later calls get the selected one.
     */
    public static String defaultCompany(Activity a){try{if(Boolean.TRUE.equals(NEW_COMPANY.remove(a)))return ""; return selectedCompany(a);}catch(Exception e){return "";}}
    /**
     * Keeps the selected company's plans. If none match, the view switches to the active plan's
     * company, then to the first plan's company, filtering again each time. Example: selected A,
     * list holds only B plans, no active plan, so the view becomes B and its first plan. On error
     * the input list comes back unfiltered.
     */
    public static List<?> filter(Activity a,List<?> plans){ try{String company=selectedCompany(a); ArrayList<Object> out=new ArrayList<>(); for(Object p:plans)if(company.equals(company(p)))out.add(p); if(out.isEmpty()){Object active=savedActive(a); if(active!=null){String c=company(active); VIEW_COMPANY.put(a,c); VIEW_PLAN.put(a,id(active)); for(Object p:plans)if(c.equals(company(p)))out.add(p);} if(out.isEmpty()&&!plans.isEmpty()){Object first=plans.get(0); String c=company(first); VIEW_COMPANY.put(a,c); VIEW_PLAN.put(a,id(first)); for(Object p:plans)if(c.equals(company(p)))out.add(p);} } return out; }catch(Exception e){Log.e("IXTEVIK_COMPANY","Filter",e);return plans;} }

    /**
     * Calls a no-argument method declared on the activity's runtime class, private ones included;
     * getDeclaredMethod does not search superclasses.
     */
    private static void invoke(Activity a,String name){try{Method m=a.getClass().getDeclaredMethod(name); m.setAccessible(true); m.invoke(a);}catch(Exception e){Log.e("IXTEVIK_COMPANY",name,e);}}
    /**
     * The flag is set before editPlan runs so defaultCompany sees it while the editor builds.
     * Wrapping null in an Object array passes one null argument instead of a null varargs array.
     * On failure the flag is cleared so it cannot reach a later editor.
     */
    private static void openEditor(Activity a,boolean company){try{if(company)NEW_COMPANY.put(a,true); else NEW_COMPANY.remove(a); Class<?>planClass=Class.forName("com.ixtevik.taghvimeshift.data.ShiftPlan"); Method m=a.getClass().getDeclaredMethod("editPlan",planClass); m.setAccessible(true); m.invoke(a,new Object[]{null});}catch(Exception e){NEW_COMPANY.remove(a);Log.e("IXTEVIK_COMPANY","Open plan editor",e);} }
    /**
     * createCompany and createPattern differ only in the flag; editShown opens the editor on the
     * shown plan and does nothing when there is none.
     */
    private static void createCompany(Activity a){openEditor(a,true);} public static void createPattern(Activity a){openEditor(a,false);} public static void editShown(Activity a){try{Object p=shownPlan(a); if(p!=null){Class<?>planClass=Class.forName("com.ixtevik.taghvimeshift.data.ShiftPlan"); Method m=a.getClass().getDeclaredMethod("editPlan",planClass); m.setAccessible(true); m.invoke(a,p);}}catch(Exception e){Log.e("IXTEVIK_COMPANY","Edit shown",e);} }

    /**
     * Called after a plan is saved: stages it so the view follows it, then rebinds the spinner,
     * refreshes details and rebuilds these views, in that order so attach sees the new list.
     */
    public static void afterPlanMutation(Activity a,Object newest){try{stagePlan(a,newest); invoke(a,"bindPlans"); invoke(a,"refreshDetails"); attach(a);}catch(Exception e){Log.e("IXTEVIK_COMPANY","After mutation",e);}}
    /**
     * Picks the plan to show after a deletion: the active plan if it is in company only (any
     * company when only is null), else that company's first plan, else the active plan, else the
     * first plan. With nothing left the view state is cleared, so selectedCompany and shownPlan
     * recompute from scratch.
     */
    public static void afterDelete(Activity a,String only){try{VIEW_PLAN.remove(a); Object active=savedActive(a); List<?>plans=all(a); Object keep=null; if(active!=null&&(only==null||only.equals(company(active))))keep=active; if(keep==null)for(Object x:plans)if(only==null||only.equals(company(x))){keep=x;break;} if(keep==null&&active!=null)keep=active; if(keep==null&&!plans.isEmpty())keep=plans.get(0); if(keep!=null)stagePlan(a,keep); else {VIEW_COMPANY.remove(a); VIEW_PLAN.remove(a);} invoke(a,"bindPlans"); invoke(a,"refreshDetails"); attach(a);}catch(Exception e){Log.e("IXTEVIK_COMPANY","After delete",e);}}

    /**
     * Depth-first search returning the first Button whose text contains the given text, checking
     * the root itself first.
     */
    private static Button findButton(View root,String text){if(root instanceof Button&&((Button)root).getText().toString().contains(text))return(Button)root; if(root instanceof ViewGroup){ViewGroup g=(ViewGroup)root; for(int i=0;i<g.getChildCount();i++){Button r=findButton(g.getChildAt(i),text); if(r!=null)return r;}} return null;}
    /**
     * Depth-first search by tag equality, root included.
     */
    private static View findTag(View root,String tag){if(tag.equals(root.getTag()))return root; if(root instanceof ViewGroup){ViewGroup g=(ViewGroup)root; for(int i=0;i<g.getChildCount();i++){View r=findTag(g.getChildAt(i),tag); if(r!=null)return r;}} return null;}
    /**
     * Rounded background with 11dp corners and a 1dp border.
     */
    private static GradientDrawable shape(Activity a,int fill,int stroke){GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(a,11)); d.setStroke(dp(a,1),stroke); return d;}
    /**
     * Builds a multi-line button at least 48dp high on the rounded background.
     */
    private static Button actionButton(Activity a,String text,int fg,int bg,int border){Button b=new Button(a); b.setAllCaps(false); b.setText(text); b.setTextSize(12.5f); b.setTextColor(fg); b.setMinHeight(dp(a,48)); b.setMinimumHeight(dp(a,48)); b.setMinimumWidth(0); b.setPadding(dp(a,10),dp(a,4),dp(a,10),dp(a,4)); b.setGravity(Gravity.CENTER); b.setSingleLine(false); b.setBackground(shape(a,bg,border)); return b;}
    /**
     * Zeroing the minimum height lets the 60dp set on LinearLayout params decide; buttons with
     * other params types keep their size.
     */
    private static void stylePair(Activity a,Button b){if(b==null)return;b.setAllCaps(false);b.setTextSize(12.5f);b.setGravity(Gravity.CENTER);b.setSingleLine(false);b.setMinHeight(0);b.setMinimumHeight(0);b.setTextColor(0xFF17665C);b.setBackground(shape(a,0xFFE7F1F0,0xFF87B9B1));ViewGroup.LayoutParams lp=b.getLayoutParams();if(lp instanceof LinearLayout.LayoutParams){LinearLayout.LayoutParams x=(LinearLayout.LayoutParams)lp;x.height=dp(a,60);x.setMargins(dp(a,3),0,dp(a,3),0);b.setLayoutParams(x);}}

    /**
     * Builds the box with status text, save button and hint once; a later call only refreshes it.
     */
    private static void ensureSelectionBox(Activity a,LinearLayout parent,Spinner spinner){
        View existing=findTag(parent,SELECT_TAG);
        if(existing!=null){updateSelectionUi(a);return;}
        // This tag is what the existence check above finds.
        LinearLayout box=new LinearLayout(a); box.setTag(SELECT_TAG); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(a,6),dp(a,8),dp(a,6),dp(a,8)); box.setBackground(shape(a,0xFFF7FAFB,0xFFD7E2E8));
        // Status shows the shown and the saved plan on two lines; two minimum lines keep the box
        // height stable.
        TextView status=new TextView(a); status.setTag(STATUS_TAG); status.setGravity(Gravity.RIGHT); status.setTextSize(13); status.setMinLines(2); status.setTextColor(0xFF526676); status.setPadding(dp(a,4),0,dp(a,4),dp(a,5)); box.addView(status);
        // The button starts in its enabled style; updateSelectionUi at the end of this method
        // switches it as needed.
        Button save=actionButton(a,"\u0630\u062e\u06cc\u0631\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0627\u0644\u06af\u0648",0xFFFFFFFF,0xFF17665C,0xFF17665C); save.setTag(SAVE_TAG); save.setOnClickListener(v->saveSelection(a)); box.addView(save,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,50)));
        TextView hint=new TextView(a); hint.setText("\u0630\u062e\u06cc\u0631\u0647 \u0627\u0646\u062a\u062e\u0627\u0628\u060c \u0627\u0644\u06af\u0648\u06cc \u0641\u0639\u0627\u0644 \u0631\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u0645\u06cc\u200c\u062f\u0647\u062f\u061b \u0627\u0641\u0632\u0648\u062f\u0646\u060c \u0648\u06cc\u0631\u0627\u06cc\u0634 \u0648 \u062d\u0630\u0641 \u0647\u0645\u0627\u0646 \u0644\u062d\u0638\u0647 \u0627\u0639\u0645\u0627\u0644 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f."); hint.setGravity(Gravity.RIGHT); hint.setTextSize(11.5f); hint.setTextColor(0xFF6A7884); hint.setPadding(dp(a,4),dp(a,6),dp(a,4),0); box.addView(hint);
        // The box goes two slots after the spinner, clamped to [0, childCount]. For example, a
        // spinner at 2 with 5 children gives index 4. A missing spinner (-1) gives index 1.
        int idx=parent.indexOfChild(spinner); int insertAt=Math.min(parent.getChildCount(),Math.max(0,idx+2)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0,dp(a,6),0,dp(a,8)); parent.addView(box,insertAt,lp); updateSelectionUi(a);
    }
    /**
     * Saves the shown plan as active and marks onboarding complete, then updates widgets and, if
     * reminders are on, resyncs them on a new thread so the click is not blocked. Widget and
     * reminder failures are ignored so the save still counts; a failure in setActivePlan or the
     * onboarding flag shows the long failure toast. With no shown plan nothing happens.
     */
    private static void saveSelection(Activity a){try{Object p=shownPlan(a); if(p!=null){Object db=db(a); db.getClass().getMethod("setActivePlan",long.class).invoke(db,id(p)); Class.forName("com.ixtevik.taghvimeshift.data.Prefs").getMethod("setOnboardingComplete",Context.class,boolean.class).invoke(null,a,true); try{Class.forName("com.ixtevik.taghvimeshift.widget.ShiftWidgetProvider").getMethod("updateAll",Context.class).invoke(null,a);}catch(Exception ignored){} try{boolean reminders=(Boolean)Class.forName("com.ixtevik.taghvimeshift.data.Prefs").getMethod("reminderEnabled",Context.class).invoke(null,a); if(reminders)new Thread(()->{try{Class.forName("com.ixtevik.taghvimeshift.reminder.ReminderScheduler").getMethod("sync",Context.class).invoke(null,a);}catch(Exception ignored){}},"ixtevik-save-selection").start();}catch(Exception ignored){} updateSelectionUi(a); refreshSelector(a); Toast.makeText(a,"\u0627\u0646\u062a\u062e\u0627\u0628 \u0627\u0644\u06af\u0648\u06cc \u06a9\u0627\u0631\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f",Toast.LENGTH_SHORT).show();}}catch(Exception e){Log.e("IXTEVIK_COMPANY","Save selection",e);Toast.makeText(a,"\u0630\u062e\u06cc\u0631\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f",Toast.LENGTH_LONG).show();}}
    /**
     * Compares shown and saved plans by id: when equal the button is disabled and dimmed, since
     * saving would change nothing; otherwise it is enabled in the filled style. Returns early if
     * the spinner is not in a LinearLayout or the box is not built yet.
     */
    private static void updateSelectionUi(Activity a){try{Field sf=a.getClass().getDeclaredField("planSpinner"); sf.setAccessible(true); Spinner spin=(Spinner)sf.get(a); if(spin==null||!(spin.getParent() instanceof LinearLayout))return; LinearLayout parent=(LinearLayout)spin.getParent(); Button save=(Button)findTag(parent,SAVE_TAG); TextView status=(TextView)findTag(parent,STATUS_TAG); if(save==null||status==null)return; Object shown=shownPlan(a); Object saved=savedActive(a); String shownText=shown==null?"\u2014":company(shown)+" / "+team(shown); String savedText=saved==null?"\u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0634\u062f\u0647":company(saved)+" / "+team(saved); boolean same=shown!=null&&saved!=null&&id(shown)==id(saved); status.setText("\u062f\u0631 \u062d\u0627\u0644 \u0646\u0645\u0627\u06cc\u0634: "+shownText+"\n\u0627\u0646\u062a\u062e\u0627\u0628 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647: "+savedText); if(same){save.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647"); save.setEnabled(false); save.setAlpha(0.72f); save.setTextColor(0xFF315E50); save.setBackground(shape(a,0xFFE3F1EC,0xFF9BC6B7));}else{save.setText("\u0630\u062e\u06cc\u0631\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0627\u0644\u06af\u0648"); save.setEnabled(true); save.setAlpha(1f); save.setTextColor(0xFFFFFFFF); save.setBackground(shape(a,0xFF17665C,0xFF17665C));}}catch(Exception e){Log.e("IXTEVIK_COMPANY","Update selection UI",e);}}

    /**
     * Relabels and rewires the screen's existing add, edit and delete buttons, found by text, and
     * builds the action panel once.
     */
    private static void wirePatternAction(Activity a,LinearLayout parent){
        // The new label still contains the searched text, so repeat calls find the same button.
        Button add=findButton(parent,"\u0627\u0644\u06af\u0648\u06cc \u062c\u062f\u06cc\u062f"); if(add!=null){add.setText("\u0627\u0641\u0632\u0648\u062f\u0646 \u0627\u0644\u06af\u0648\u06cc \u062c\u062f\u06cc\u062f"); add.setOnClickListener(v->createPattern(a)); stylePair(a,add);}
        Button edit=findButton(parent,"\u0648\u06cc\u0631\u0627\u06cc\u0634"); if(edit!=null){edit.setText("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0627\u0644\u06af\u0648\u06cc \u0641\u0639\u0644\u06cc"); edit.setOnClickListener(v->editShown(a)); stylePair(a,edit);}
        // The delete button is searched under three labels and then relabelled to the first, so
        // later calls match on the first search.
        Button del=findButton(parent,"\u062d\u0630\u0641 \u0627\u0644\u06af\u0648\u06cc \u0646\u0645\u0627\u06cc\u0634\u200c\u062f\u0627\u062f\u0647\u200c\u0634\u062f\u0647"); if(del==null)del=findButton(parent,"\u062d\u0630\u0641 \u0627\u0644\u06af\u0648\u06cc \u0641\u0639\u0627\u0644"); if(del==null)del=findButton(parent,"\u062d\u0630\u0641 \u0627\u0644\u06af\u0648\u06cc \u0627\u0646\u062a\u062e\u0627\u0628\u200c\u0634\u062f\u0647");
        if(del!=null){del.setText("\u062d\u0630\u0641 \u0627\u0644\u06af\u0648\u06cc \u0646\u0645\u0627\u06cc\u0634\u200c\u062f\u0627\u062f\u0647\u200c\u0634\u062f\u0647"); del.setOnClickListener(v->PlanManagement.confirmDeleteActive(a));}
        // Only direct children are scanned; the last tagged LinearLayout wins.
        LinearLayout box=null; for(int i=0;i<parent.getChildCount();i++) if(ACTION_TAG.equals(parent.getChildAt(i).getTag()) && parent.getChildAt(i) instanceof LinearLayout) box=(LinearLayout)parent.getChildAt(i);
        // Built only the first time: a header, the company-delete and reset buttons and a note,
        // appended at the end of parent.
        if(box==null){box=new LinearLayout(a); box.setTag(ACTION_TAG); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(a,10),dp(a,12),dp(a,10),dp(a,10)); box.setBackground(shape(a,0xFFFAF8F8,0xFFE5DDDD)); TextView head=new TextView(a); head.setText("\u062d\u0630\u0641 \u0648 \u0628\u0627\u0632\u0646\u0634\u0627\u0646\u06cc \u0627\u0644\u06af\u0648\u0647\u0627"); head.setTextColor(0xFF80535B); head.setTextSize(13); head.setTypeface(Typeface.DEFAULT,Typeface.BOLD); head.setGravity(Gravity.RIGHT); head.setPadding(0,0,0,dp(a,10)); box.addView(head);
            Button danger=actionButton(a,"\u062d\u0630\u0641 \u0627\u06cc\u0646 \u0645\u062d\u0644 \u06a9\u0627\u0631 \u0648 \u0647\u0645\u0647 \u0627\u0644\u06af\u0648\u0647\u0627\u06cc\u0634",0xFF9D2E2E,0xFFFFEEEE,0xFFD88989); danger.setOnClickListener(v->PlanManagement.confirmDeleteCompany(a)); box.addView(danger,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,56)));
            Button reset=actionButton(a,"\u0628\u0627\u0632\u06af\u0631\u062f\u0627\u0646\u06cc \u0627\u0644\u06af\u0648\u0647\u0627\u06cc \u067e\u06cc\u0634\u200c\u0641\u0631\u0636",0xFF704500,0xFFFFF4DF,0xFFD8B16E); reset.setOnClickListener(v->PlanManagement.confirmReset(a,null)); LinearLayout.LayoutParams rlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,56)); rlp.setMargins(0,dp(a,7),0,0); box.addView(reset,rlp);
            TextView note=new TextView(a); note.setText("\u06a9\u0627\u0631\u06a9\u0631\u062f\u060c \u06cc\u0627\u062f\u062f\u0627\u0634\u062a\u200c\u0647\u0627 \u0648 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc \u062d\u0641\u0638 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f. \u0647\u0631 \u0639\u0645\u0644\u06cc\u0627\u062a \u0646\u06cc\u0627\u0632 \u0628\u0647 \u062a\u0623\u06cc\u06cc\u062f \u062f\u0627\u0631\u062f."); note.setTextSize(11.5f); note.setTextColor(0xFF6B7887); note.setGravity(Gravity.RIGHT); note.setPadding(dp(a,4),dp(a,6),dp(a,4),0); box.addView(note);
            LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); blp.setMargins(0,dp(a,16),0,0); parent.addView(box,blp);
        }
        // Moves the delete button into the panel at index 1, under the header and above the
        // company-delete button; the parent check stops a second move on repeat calls.
        if(del!=null){del.setTextColor(0xFF9D2E2E); del.setTextSize(12.5f); del.setAllCaps(false); del.setBackground(shape(a,0xFFFFEEEE,0xFFE1BFC3)); del.setPadding(dp(a,8),dp(a,4),dp(a,8),dp(a,4)); del.setSingleLine(false); if(del.getParent()!=box){if(del.getParent() instanceof ViewGroup)((ViewGroup)del.getParent()).removeView(del); LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,56)); dlp.setMargins(0,0,0,dp(a,7)); box.addView(del,1,dlp);} }
    }
    /**
     * Reuses the tagged label among direct children or inserts one at index 3 (the end if fewer
     * children), then sets the count text with digits converted by PersianDigits.
     */
    private static void countLabel(Activity a,LinearLayout parent,String company,int n){ TextView c=null; for(int i=0;i<parent.getChildCount();i++)if(COUNT_TAG.equals(parent.getChildAt(i).getTag())&&parent.getChildAt(i)instanceof TextView)c=(TextView)parent.getChildAt(i); if(c==null){c=new TextView(a);c.setTag(COUNT_TAG);c.setGravity(Gravity.RIGHT);c.setTextSize(12.5f);c.setTextColor(0xFF617586);c.setPadding(dp(a,4),dp(a,3),dp(a,4),dp(a,5));parent.addView(c,Math.min(3,parent.getChildCount()));} c.setText(PersianDigits.of("\u0627\u0644\u06af\u0648\u0647\u0627\u06cc \u0627\u06cc\u0646 \u0645\u062d\u0644 \u06a9\u0627\u0631: "+n+" \u0645\u0648\u0631\u062f")); }

    /**
     * Switches browsing to a company, showing the active plan if it belongs there, otherwise the
     * company's first plan. If the company has no plans, nothing changes; otherwise it rebinds and
     * redraws.
     */
    private static void choose(Activity a,String company){try{List<?> plans=all(a); Object keep=savedActive(a); if(keep!=null&&!company.equals(company(keep)))keep=null; if(keep==null)for(Object x:plans)if(company.equals(company(x))){keep=x;break;} if(keep!=null){VIEW_COMPANY.put(a,company); VIEW_PLAN.put(a,id(keep)); invoke(a,"bindPlans"); invoke(a,"refreshDetails"); attach(a);}}catch(Exception e){Log.e("IXTEVIK_COMPANY","Browse company",e);}}
    /**
     * Rebuilds the company buttons only when the selector scroll already exists; errors are
     * ignored.
     */
    private static void refreshSelector(Activity a){try{Field sf=a.getClass().getDeclaredField("planSpinner"); sf.setAccessible(true); Spinner spin=(Spinner)sf.get(a); if(spin!=null&&spin.getParent() instanceof LinearLayout){LinearLayout parent=(LinearLayout)spin.getParent(); for(int i=0;i<parent.getChildCount();i++)if(TAG.equals(parent.getChildAt(i).getTag())&&parent.getChildAt(i) instanceof HorizontalScrollView){refreshButtons(a,(HorizontalScrollView)parent.getChildAt(i));return;}}}catch(Exception ignored){}}

    /**
     * Needs the activity's planSpinner field inside a LinearLayout, otherwise returns. The first
     * call inserts a heading at index 0 and the scroll at index 1, pushing the spinner down two;
     * later calls find the scroll by tag and skip this.
     */
    public static void attach(final Activity a){try{Field sf=a.getClass().getDeclaredField("planSpinner"); sf.setAccessible(true); Spinner spin=(Spinner)sf.get(a); if(spin==null||!(spin.getParent() instanceof LinearLayout))return; LinearLayout parent=(LinearLayout)spin.getParent(); HorizontalScrollView scroll=null; for(int i=0;i<parent.getChildCount();i++)if(TAG.equals(parent.getChildAt(i).getTag())&&parent.getChildAt(i) instanceof HorizontalScrollView)scroll=(HorizontalScrollView)parent.getChildAt(i); if(scroll==null){TextView label=new TextView(a); label.setText("\u0634\u0631\u06a9\u062a / \u0645\u062d\u0644 \u06a9\u0627\u0631"); label.setGravity(Gravity.RIGHT); label.setTextSize(14); label.setTextColor(0xFF53677F); label.setTypeface(Typeface.DEFAULT,Typeface.BOLD); label.setPadding(dp(a,4),dp(a,2),dp(a,4),dp(a,5)); parent.addView(label,0); scroll=new HorizontalScrollView(a); scroll.setTag(TAG); scroll.setHorizontalScrollBarEnabled(false); LinearLayout row=new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); scroll.addView(row); parent.addView(scroll,1,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,56)));}
        // The selection box is placed relative to the spinner's shifted index, then actions are
        // wired, buttons rebuilt and the status refreshed.
        ensureSelectionBox(a,parent,spin); wirePatternAction(a,parent); refreshButtons(a,scroll); updateSelectionUi(a);
    }catch(Exception e){Log.e("IXTEVIK_COMPANY","Attach selector",e);}}

    /**
     * Clears and refills the right-to-left row: one button per distinct company in first-seen plan
     * order, except one fixed name, with the selected company filled, then a new-company button
     * last. The count is the selected company's plans, e.g. plans in A, A, B with A selected gives
     * 2. Each company button calls choose for its company.
     */
    private static void refreshButtons(final Activity a,HorizontalScrollView scroll){try{LinearLayout row=(LinearLayout)scroll.getChildAt(0); row.removeAllViews(); List<?> plans=all(a); String sel=selectedCompany(a); LinkedHashSet<String> companies=new LinkedHashSet<>(); for(Object x:plans)companies.add(company(x)); int shown=0; Iterator<?> it=plans.iterator(); while(it.hasNext())if(sel.equals(company(it.next())))shown++; if(scroll.getParent() instanceof LinearLayout){LinearLayout parent=(LinearLayout)scroll.getParent(); wirePatternAction(a,parent); countLabel(a,parent,sel,shown);} for(final String c:companies){if("\u062c\u0646\u0631\u0627\u0644".equals(c))continue;Button b=new Button(a);b.setAllCaps(false);b.setText(c);b.setTextSize(12);final boolean selected=c.equals(sel);b.setTextColor(selected?0xFFFFFFFF:0xFF17665C);b.setBackground(shape(a,selected?0xFF17665C:0xFFE7F1F0,0xFF87B9B1));b.setOnClickListener(v->choose(a,c));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(a,48));lp.setMargins(dp(a,3),dp(a,3),dp(a,3),dp(a,3));row.addView(b,lp);}Button add=new Button(a);add.setAllCaps(false);add.setText("+ \u0645\u062d\u0644 \u06a9\u0627\u0631 \u062c\u062f\u06cc\u062f");add.setTextSize(12);add.setTextColor(0xFF7B4C19);add.setBackground(shape(a,0xFFFFF4E5,0xFFD9AA70));add.setOnClickListener(v->createCompany(a));LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(a,48));alp.setMargins(dp(a,3),dp(a,3),dp(a,3),dp(a,3));row.addView(add,alp);}catch(Exception e){Log.e("IXTEVIK_COMPANY","Refresh companies",e);}}
}
