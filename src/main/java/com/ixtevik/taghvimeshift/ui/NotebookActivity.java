/*
 * Shows a private notebook of text notes with optional handwriting, kept as one JSON array string
 * in app-private SharedPreferences. The activity switches between a list screen and an editor
 * screen by rebuilding the whole content view through shell(). showList() sets editing, title,
 * body and ink to null, and dirty(), persist() and the back handlers use those nulls to tell the
 * list from the editor. Every read parses the stored array again through items(), and every change
 * writes a complete new array through write(). The nested Ink view records strokes as normalized
 * points and tells the editor through a listener when they change.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles back from the platform callback, from onBackPressed and from BackDock's onDockBack, so
 * an open editor is always closed through the unsaved-changes check first.
 */
public final class NotebookActivity extends Activity implements BackDock.LocalBackHandler{
 /**
  * editing holds the id of the note in the editor, or null on the list screen. The initial* fields
  * are a snapshot taken when the editor opens, which dirty() compares against. selected holds note
  * ids, not list positions, so checked notes stay checked when the list is filtered or rebuilt.
  */
 private static final String STORE="ixtevik_private_notebook";private static final String KEY="items";private LinearLayout base,list;private EditText search,title,body;private String editing;private Ink ink;private boolean pinnedOnly;private boolean notePinned;private int noteColor=0xFFFFF7D6;private String initialTitle="",initialBody="",initialInk="[]";private boolean initialPinned;private int initialColor;private boolean selectionMode;private final HashSet<String> selected=new HashSet<>();private Button bulkButton,selectButton;
 /**
  * dp() converts density-independent units to rounded pixels, for example 48 at density 2.5 gives
  * 120. bg() builds a rounded fill and adds a 1 dp border only when s is non-zero. text()
  * right-aligns labels for the right-to-left layout.
  */
 private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}private GradientDrawable bg(int c,float r,int s){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(dp(r));if(s!=0)g.setStroke(dp(1),s);return g;}private TextView text(String s,float size,int color,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(color);t.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
 private Button button(String s){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextSize(14);b.setTextColor(Ui.TEXT);b.setBackground(bg(Ui.CARD,13,Ui.BORDER));return b;}
 /**
  * Any parse failure, such as corrupt stored text, yields an empty array, so callers never see an
  * exception and a missing key reads as no notes.
  */
 private static JSONArray items(Context c){try{return new JSONArray(c.getSharedPreferences(STORE,MODE_PRIVATE).getString(KEY,"[]"));}catch(Exception e){return new JSONArray();}}
 /**
  * apply() updates the in-memory preferences at once and writes to disk later, so an items() call
  * straight after write() already sees the new array.
  */
 private static void write(Context c,JSONArray a){c.getSharedPreferences(STORE,MODE_PRIVATE).edit().putString(KEY,a.toString()).apply();}
 public static JSONArray exportJson(Context c){return items(c);}
 /**
  * Replaces the whole store, keeping only object entries with a non-empty id. For example
  * [{"id":"a"},"x",{"title":"t"}] is stored as [{"id":"a"}]. A null array leaves the existing
  * notes untouched.
  */
 public static void importJson(Context c,JSONArray a){if(a==null)return;JSONArray clean=new JSONArray();for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null&&!o.optString("id","").isEmpty())clean.put(o);}write(c,clean);}

 @Override protected void onCreate(Bundle s){super.onCreate(s);AppTheme.apply(this);showList();
  // On API 33 and later the back gesture goes through this dispatcher callback. Older versions
  // reach the same handler through onBackPressed.
  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::handleNotebookBack);
 }
 /**
  * The subtitle appears only while editing is null, so showList() must clear editing before it
  * calls shell(), and showEditor() must set it before.
  */
 private void shell(String page){base=new LinearLayout(this);base.setOrientation(LinearLayout.VERTICAL);base.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);base.setBackgroundColor(Ui.SURFACE);LinearLayout h=new LinearLayout(this);h.setOrientation(LinearLayout.VERTICAL);h.setPadding(dp(15),dp(10),dp(15),dp(9));h.setBackground(bg(Ui.SURFACE_ALT,16,0));h.addView(text(page,21,Ui.PRIMARY,true));if(editing==null)h.addView(text("یادداشت‌های متنی و دست‌نویس، با جست‌وجو، سنجاق و رنگ‌بندی",12.5f,Ui.MUTED,false));base.addView(h);setContentView(base);BackDock.install(this,base);}
 /**
  * Dropping the editor views and the note id here is what makes dirty() and persist() do nothing
  * once the list is showing. The top button deletes in selection mode and creates a note
  * otherwise. Toggling selection mode empties the selection before rebuilding.
  */
 private void showList(){editing=null;title=null;body=null;ink=null;shell("دفترچه یادداشت");LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);top.setPadding(dp(10),dp(8),dp(10),dp(4));bulkButton=button(selectionMode?"حذف انتخاب‌شده":"＋ یادداشت");bulkButton.setOnClickListener(v->{if(selectionMode)bulkDelete();else showEditor(null);});top.addView(bulkButton,new LinearLayout.LayoutParams(0,dp(48),1));Button pinned=button(pinnedOnly?"همه":"سنجاق‌شده");pinned.setOnClickListener(v->{pinnedOnly=!pinnedOnly;showList();});top.addView(pinned,new LinearLayout.LayoutParams(0,dp(48),1));selectButton=button(selectionMode?"لغو انتخاب":"انتخاب گروهی");selectButton.setOnClickListener(v->{selectionMode=!selectionMode;selected.clear();showList();});top.addView(selectButton,new LinearLayout.LayoutParams(0,dp(48),1));base.addView(top);search=new EditText(this);search.setSingleLine(true);search.setHint("جست‌وجو...");search.setTextSize(14);search.setBackground(bg(Ui.CARD,13,Ui.BORDER));search.setPadding(dp(12),0,dp(12),0);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48));sp.setMargins(dp(10),0,dp(10),dp(5));base.addView(search,sp);ScrollView sv=new ScrollView(this);sv.setFillViewport(false);sv.setVerticalScrollBarEnabled(true);sv.setScrollbarFadingEnabled(false);list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(dp(12),dp(6),dp(12),dp(24));sv.addView(list);base.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
  // Each keystroke rebuilds only the card list, not the screen, so the search field keeps its
  // focus and text.
  search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){renderList();}public void afterTextChanged(Editable e){}});
  renderList();updateBulkState();}
 /**
  * In selection mode the delete button shows the count and is disabled while nothing is selected.
  * Outside it, the button is always enabled because it creates a note.
  */
 private void updateBulkState(){if(bulkButton==null)return;if(!selectionMode){bulkButton.setEnabled(true);return;}bulkButton.setText(selected.isEmpty()?"حذف انتخاب‌شده":"حذف انتخاب‌شده ("+selected.size()+")");bulkButton.setEnabled(!selected.isEmpty());}
 /**
  * After confirmation, removes every stored note whose id is selected, then leaves selection mode
  * and rebuilds. Ids that no longer exist are ignored.
  */
 private void bulkDelete(){if(selected.isEmpty())return;new AlertDialog.Builder(this).setTitle("حذف گروهی").setMessage(selected.size()+" یادداشت انتخاب‌شده حذف شوند؟").setNegativeButton("انصراف",null).setPositiveButton("حذف",(d,w)->{JSONArray cur=items(this),next=new JSONArray();for(int i=0;i<cur.length();i++){JSONObject o=cur.optJSONObject(i);if(o!=null&&!selected.contains(o.optString("id")))next.put(o);}write(this,next);selected.clear();selectionMode=false;showList();}).show();}
 /**
  * Matches the trimmed, lower-cased query against title and body joined by a space, so the query
  * can span both. Title "Shop" and body "milk" give "shop milk", which matches "p m". The sort
  * puts pinned notes first, then newer updated times. For A (pinned, 100), B (unpinned, 300) and C
  * (pinned, 200) the order is C, A, B.
  */
 private void renderList(){if(list==null)return;list.removeAllViews();JSONArray a=items(this);ArrayList<JSONObject> filtered=new ArrayList<>();String q=search==null?"":search.getText().toString().trim().toLowerCase(Locale.ROOT);for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;if(pinnedOnly&&!o.optBoolean("pinned",false))continue;String hay=(o.optString("title")+" "+o.optString("body")).toLowerCase(Locale.ROOT);if(q.isEmpty()||hay.contains(q))filtered.add(o);}Collections.sort(filtered,(x,y)->{int p=Boolean.compare(y.optBoolean("pinned"),x.optBoolean("pinned"));if(p!=0)return p;return Long.compare(y.optLong("updated"),x.optLong("updated"));});
  TextView count=text("تعداد یادداشت‌ها: "+filtered.size(),13,Ui.MUTED,true);count.setPadding(dp(4),dp(3),dp(4),dp(8));list.addView(count);
  // The count above the cards shows how many notes passed the filter, not the total. An empty
  // result shows a placeholder instead of cards. Cards are numbered from 1 in sorted order.
  if(filtered.isEmpty()){TextView empty=text("چیزی برای نمایش نیست.",14,0xFF718194,false);empty.setGravity(Gravity.CENTER);empty.setPadding(0,dp(35),0,0);list.addView(empty);return;}int n=1;for(JSONObject o:filtered)addCard(o,n++);}private void addCard(JSONObject o,int n){int color=o.optInt("color",0xFFFFF7D6);LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(13),dp(10),dp(13),dp(10));card.setBackground(bg(color,16,0xFFD9E2E8));
  // Each checkbox updates selected by id and refreshes the delete button label without a rebuild.
  // A blank title falls back to a placeholder. The body preview is cut to three lines with an
  // ellipsis.
  LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);String id=o.optString("id","");if(selectionMode){CheckBox cb=new CheckBox(this);cb.setChecked(selected.contains(id));cb.setScaleX(1.15f);cb.setScaleY(1.15f);cb.setOnCheckedChangeListener((b,v)->{if(v)selected.add(id);else selected.remove(id);updateBulkState();});top.addView(cb,new LinearLayout.LayoutParams(dp(50),dp(50)));}String t=o.optString("title","").trim();if(t.isEmpty())t="یادداشت بدون عنوان";top.addView(text(n+".  "+(o.optBoolean("pinned",false)?"📌  ":"")+t,17,Ui.TEXT,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView dateTag=text(formatTime(o.optLong("updated")),11.5f,0xFF748292,false);dateTag.setGravity(Gravity.CENTER);top.addView(dateTag,new LinearLayout.LayoutParams(dp(105),dp(36)));card.addView(top);String b=o.optString("body","").trim();if(!b.isEmpty()){TextView bt=text(b,13,0xFF56697D,false);bt.setMaxLines(3);bt.setEllipsize(android.text.TextUtils.TruncateAt.END);bt.setPadding(0,dp(4),0,dp(7));card.addView(bt);}
  // The card actions receive the parsed JSONObject from this render, so togglePin edits that
  // object and writes it back through replace().
  LinearLayout actions=new LinearLayout(this);actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);Button edit=button("ویرایش");edit.setOnClickListener(v->showEditor(o));actions.addView(edit,new LinearLayout.LayoutParams(0,dp(42),1));Button pin=button(o.optBoolean("pinned",false)?"برداشتن سنجاق":"سنجاق");pin.setOnClickListener(v->togglePin(o));actions.addView(pin,new LinearLayout.LayoutParams(0,dp(42),1));Button del=button("حذف");del.setOnClickListener(v->delete(o));actions.addView(del,new LinearLayout.LayoutParams(0,dp(42),1));card.addView(actions);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);cp.setMargins(0,0,0,dp(10));list.addView(card,cp);}
 /**
  * A timestamp of zero or less, which is what optLong gives when "updated" is missing, shows as an
  * empty label. Locale.US keeps the digits Western.
  */
 private String formatTime(long ts){if(ts<=0)return"";return new SimpleDateFormat("yyyy/MM/dd  HH:mm",Locale.US).format(new Date(ts));}
 /**
  * Bumping "updated" also moves the note to the top of its pinned or unpinned group.
  */
 private void togglePin(JSONObject o){try{o.put("pinned",!o.optBoolean("pinned",false));o.put("updated",System.currentTimeMillis());replace(o);showList();}catch(Exception ignored){}}
 /**
  * Removes every stored entry with the same id, not just the first, after the user confirms.
  */
 private void delete(JSONObject o){new AlertDialog.Builder(this).setMessage("این یادداشت حذف شود؟").setNegativeButton("انصراف",null).setPositiveButton("حذف",(d,w)->{JSONArray old=items(this),next=new JSONArray();for(int i=0;i<old.length();i++){JSONObject item=old.optJSONObject(i);if(item!=null&&!o.optString("id").equals(item.optString("id")))next.put(item);}write(this,next);showList();}).show();}
 /**
  * Acts as an upsert. It drops all entries with o's id and appends o at the end. Store order does
  * not matter because renderList() sorts by pin and time.
  */
 private void replace(JSONObject o){JSONArray old=items(this),next=new JSONArray();for(int i=0;i<old.length();i++){JSONObject item=old.optJSONObject(i);if(item!=null&&!o.optString("id").equals(item.optString("id")))next.put(item);}next.put(o);write(this,next);}
 /**
  * A new note gets a fresh UUID. An existing note keeps its id, or gets a new one if it had none.
  * The initial* values are captured before any edit, and initialInk is the serialized ink array,
  * or "[]" when there is none.
  */
 private void showEditor(JSONObject old){editing=old==null?UUID.randomUUID().toString():old.optString("id",UUID.randomUUID().toString());notePinned=old!=null&&old.optBoolean("pinned",false);noteColor=old==null?0xFFFFF7D6:old.optInt("color",0xFFFFF7D6);initialTitle=old==null?"":old.optString("title","");initialBody=old==null?"":old.optString("body","");initialPinned=notePinned;initialColor=noteColor;initialInk=old!=null&&old.optJSONArray("ink")!=null?old.optJSONArray("ink").toString():"[]";shell(old==null?"یادداشت جدید":"ویرایش یادداشت");LinearLayout top=new LinearLayout(this);top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);top.setPadding(dp(10),dp(6),dp(10),dp(4));Button save=button("✓ ذخیره");top.addView(save,new LinearLayout.LayoutParams(0,dp(48),1));Button close=button("✕ لغو");close.setOnClickListener(v->requestCloseEditor());top.addView(close,new LinearLayout.LayoutParams(0,dp(48),1));Button pin=button(notePinned?"📌 سنجاق‌شده":"📌 سنجاق");pin.setOnClickListener(v->{notePinned=!notePinned;pin.setText(notePinned?"📌 سنجاق‌شده":"📌 سنجاق");});top.addView(pin,new LinearLayout.LayoutParams(0,dp(48),1));base.addView(top);
  // The bottom padding of 110 dp lets the last controls scroll clear of anything BackDock places
  // at the bottom of the base layout.
  ScrollView mainScroll=new ScrollView(this);mainScroll.setVerticalScrollBarEnabled(true);mainScroll.setScrollbarFadingEnabled(false);mainScroll.setFillViewport(false);LinearLayout form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);form.setPadding(dp(12),dp(6),dp(12),dp(110));mainScroll.addView(form);base.addView(mainScroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
  // editorBox is passed to notePalette() so that picking a color can repaint it immediately.
  LinearLayout editorBox=new LinearLayout(this);editorBox.setOrientation(LinearLayout.VERTICAL);editorBox.setPadding(dp(12),dp(10),dp(12),dp(10));editorBox.setBackground(bg(noteColor,17,0xFFD9E2E8));form.addView(editorBox);
  // While the body can scroll either way, the touch listener stops the outer ScrollView from
  // intercepting, so dragging scrolls the text. The block is released on up or cancel. Returning
  // false leaves normal EditText handling in place.
  title=new EditText(this);title.setSingleLine(true);title.setHint("عنوان یادداشت — الزامی");title.setTextSize(19);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);title.setText(old==null?"":old.optString("title"));editorBox.addView(title);body=new EditText(this);body.setHint("اینجا بنویسید...");body.setGravity(Gravity.TOP|Gravity.RIGHT);body.setTextSize(16);body.setText(old==null?"":old.optString("body"));body.setVerticalScrollBarEnabled(true);body.setMovementMethod(new ScrollingMovementMethod());body.setOnTouchListener((v,e)->{v.getParent().requestDisallowInterceptTouchEvent(body.canScrollVertically(-1)||body.canScrollVertically(1));if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL)v.getParent().requestDisallowInterceptTouchEvent(false);return false;});editorBox.addView(body,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(270)));
  TextView colorTitle=text("رنگ برگه",13,Ui.MUTED,true);colorTitle.setPadding(0,dp(8),0,dp(4));form.addView(colorTitle);form.addView(notePalette(editorBox));
  // Ink blocks interception itself on touch down, so strokes on the 760 dp canvas never scroll the
  // form. Touches in the 26 dp side margins do reach the ScrollView. updateTools enables undo and
  // clear only while hasStrokes() is true, and it runs once now for a loaded drawing.
  TextView drawTitle=text("دست‌نویس و طراحی",14,Ui.TEXT,true);drawTitle.setPadding(0,dp(12),0,dp(5));form.addView(drawTitle);LinearLayout tools=new LinearLayout(this);tools.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);form.addView(tools);Button pen=button("✎ قلم"),eraser=button("پاک‌کن"),undo=button("↶ واگرد"),clear=button("پاک‌کردن");for(Button b:new Button[]{pen,eraser,undo,clear})tools.addView(b,new LinearLayout.LayoutParams(0,dp(46),1));ink=new Ink(this);ink.load(old==null?null:old.optJSONArray("ink"));LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(760));ip.setMargins(dp(26),0,dp(26),0);form.addView(ink,ip);Runnable updateTools=()->{boolean has=ink.hasStrokes();undo.setEnabled(has);clear.setEnabled(has);};ink.setChangeListener(updateTools);updateTools.run();
  // Width is clamped to 1..12 dp: from 3, "thicker" gives 4, and at 12 it stays 12. setWidth and
  // setColor also turn the eraser off, while the pen and eraser buttons set the flag directly.
  LinearLayout penTools=new LinearLayout(this);penTools.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);form.addView(penTools);Button penColor=button("رنگ قلم");penColor.setOnClickListener(v->penColorPalette());penTools.addView(penColor,new LinearLayout.LayoutParams(0,dp(44),1));Button thin=button("قلم باریک‌تر");thin.setOnClickListener(v->ink.setWidth(Math.max(1,ink.penWidth-1)));penTools.addView(thin,new LinearLayout.LayoutParams(0,dp(44),1));Button thick=button("قلم ضخیم‌تر");thick.setOnClickListener(v->ink.setWidth(Math.min(12,ink.penWidth+1)));penTools.addView(thick,new LinearLayout.LayoutParams(0,dp(44),1));pen.setOnClickListener(v->ink.erase=false);eraser.setOnClickListener(v->ink.erase=true);undo.setOnClickListener(v->ink.undo());clear.setOnClickListener(v->new AlertDialog.Builder(this).setMessage("دست‌نوشته این یادداشت پاک شود؟").setNegativeButton("انصراف",null).setPositiveButton("پاک‌کردن",(d,w)->ink.clear()).show());
  // An empty title blocks saving with an error and a toast. Otherwise the note is stored and the
  // list is shown again.
  save.setEnabled(true);save.setOnClickListener(v->{if(title.getText().toString().trim().isEmpty()){title.setError("برای ذخیره، یک عنوان برای یادداشت وارد کنید");title.requestFocus();Toast.makeText(this,"عنوان یادداشت الزامی است",Toast.LENGTH_LONG).show();return;}persist();showList();});}
 /**
  * Tapping a swatch sets noteColor, repaints the editor box and moves the checkmark to that cell.
  * A stored color not in this set shows no checkmark until a swatch is picked.
  */
 private View notePalette(LinearLayout box){final int[] colors={0xFFFFF7D6,0xFFFFE8E8,0xFFFFEDF6,0xFFEEE8FF,0xFFE8F1FF,0xFFE6F8F4,0xFFEDF7DF,0xFFF3F4F6};LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER);row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);final TextView[] cells=new TextView[colors.length];for(int i=0;i<colors.length;i++){final int color=colors[i];final int pos=i;TextView cell=new TextView(this);cells[i]=cell;cell.setText(color==noteColor?"✓":"");cell.setTextSize(20);cell.setGravity(Gravity.CENTER);cell.setTextColor(0xFF203A63);cell.setBackground(bg(color,12,0xFFD5DDE5));cell.setOnClickListener(v->{noteColor=color;box.setBackground(bg(color,17,0xFFD9E2E8));for(int j=0;j<cells.length;j++)cells[j].setText(j==pos?"✓":"");});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(42),dp(42));lp.setMargins(dp(3),0,dp(3),0);row.addView(cell,lp);}return row;}
 /**
  * holder lets the swatch click handlers dismiss a dialog that is only created after the loop. The
  * current pen color gets a checkmark.
  */
 private void penColorPalette(){final int[] colors={0xFF17665C,0xFF203A63,0xFF111827,0xFF2563EB,0xFF7C3AED,0xFFDC2626,0xFFEA580C,0xFF059669};android.widget.GridLayout grid=new android.widget.GridLayout(this);grid.setColumnCount(4);grid.setPadding(dp(12),dp(10),dp(12),dp(10));final AlertDialog[]holder=new AlertDialog[1];for(int c:colors){Button b=new Button(this);b.setText(ink.penColor==c?"✓":"");b.setTextSize(22);b.setTextColor(0xFFFFFFFF);b.setBackground(bg(c,13,0xFFD5DDE5));b.setOnClickListener(v->{ink.setColor(c);holder[0].dismiss();});android.widget.GridLayout.LayoutParams lp=new android.widget.GridLayout.LayoutParams();lp.width=dp(64);lp.height=dp(54);lp.setMargins(dp(5),dp(5),dp(5),dp(5));grid.addView(b,lp);}holder[0]=new AlertDialog.Builder(this).setView(grid).setNegativeButton("بستن",null).create();holder[0].show();}
 /**
  * Builds a fresh object from the editor state, stamped with the current time, and upserts it by
  * id. The guards make a call with no open editor or an empty trimmed title do nothing. A JSON
  * failure is reported with a toast.
  */
 private void persist(){if(editing==null||title==null||body==null||ink==null)return;String t=title.getText().toString().trim();String b=body.getText().toString().trim();JSONArray arr=ink.dump();if(t.isEmpty())return;try{JSONObject o=new JSONObject();o.put("id",editing);o.put("title",t);o.put("body",b);o.put("ink",arr);o.put("updated",System.currentTimeMillis());o.put("pinned",notePinned);o.put("color",noteColor);replace(o);}catch(Exception e){Toast.makeText(this,"ذخیره یادداشت انجام نشد",Toast.LENGTH_LONG).show();}}
 @Override protected void onResume(){super.onResume();BackDock.refresh(this);ScrollTopReset.top(this);}
 /**
  * Compares the untrimmed field text, pin, color and serialized ink with the snapshot from
  * showEditor(). Adding and removing a space still counts as a change unless the text ends up
  * identical.
  */
 private boolean dirty(){if(editing==null||title==null||body==null||ink==null)return false;return!initialTitle.equals(title.getText().toString())||!initialBody.equals(body.getText().toString())||initialPinned!=notePinned||initialColor!=noteColor||!initialInk.equals(ink.dump().toString());}
 /**
  * Returns to the list directly when no editor is open or nothing changed. Otherwise the dialog
  * offers to stay, to discard, or to save with the same title check as the save button.
  */
 private void requestCloseEditor(){if(editing==null){showList();return;}if(!dirty()){showList();return;}new AlertDialog.Builder(this).setTitle("تغییرات ذخیره نشده").setMessage("این یادداشت تغییر کرده است. می‌خواهید قبل از بازگشت ذخیره شود؟").setNegativeButton("انصراف",null).setNeutralButton("بدون ذخیره",(d,w)->showList()).setPositiveButton("ذخیره و بازگشت",(d,w)->{if(title.getText().toString().trim().isEmpty()){title.setError("برای ذخیره، یک عنوان برای یادداشت وارد کنید");title.requestFocus();Toast.makeText(this,"عنوان یادداشت الزامی است",Toast.LENGTH_LONG).show();return;}persist();showList();}).show();}
 /**
  * onDockBack returns true only when it handled back by closing the editor. On the list screen,
  * the activity finishes if another activity is below it in the task, and otherwise hands back
  * handling to BackDock.
  */
 @Override public boolean onDockBack(){if(editing!=null){requestCloseEditor();return true;}return false;}private void handleNotebookBack(){if(editing!=null){requestCloseEditor();return;}if(!isTaskRoot()){finish();return;}BackDock.handleBack(this);}@Override public void onBackPressed(){handleNotebookBack();}

 // Each stroke is stored as [color, width in dp, [[x, y], ...]] with x and y scaled to 0..1 of the view size.
 private static final class Ink extends View{
  /**
   * paths holds finished strokes and current holds the stroke being drawn. penColor, penWidth and
   * erase are package-private so the editor buttons can read and set them. hasStrokes() already
   * counts an unfinished pen stroke, so undo and clear enable as soon as drawing starts.
   */
  private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);private JSONArray paths=new JSONArray(),current;int penColor=0xFF17665C;int penWidth=3;boolean erase;private Runnable changeListener;Ink(Context c){super(c);setBackgroundColor(0xFFFFFFFF);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);}private void changed(){if(changeListener!=null)changeListener.run();}boolean hasStrokes(){return paths.length()>0||(current!=null&&!erase);}void setChangeListener(Runnable r){changeListener=r;}void setColor(int c){penColor=c;erase=false;}void setWidth(int w){penWidth=w;erase=false;}
   /**
    * undo() copies every stroke except the last, so on an empty list it stays empty. clear() and
    * undo() notify the listener, while load() does not, which is why the editor calls updateTools
    * itself after loading.
    */
   JSONArray dump(){return paths;}void load(JSONArray a){paths=a==null?new JSONArray():a;invalidate();}void clear(){paths=new JSONArray();invalidate();changed();}void undo(){JSONArray n=new JSONArray();for(int i=0;i<paths.length()-1;i++)n.put(paths.opt(i));paths=n;invalidate();changed();}
   /**
    * Stores x and y as fractions of the view size, clamped to 0..1. On a 500 px wide view, x = 250
    * becomes 0.5 and x = -10 becomes 0. Math.max(1, …) avoids dividing by zero before layout. Each
    * stroke keeps at most 2500 points, and extra points are dropped.
    */
   private void point(JSONArray a,float x,float y){try{if(a.length()<2500){JSONArray p=new JSONArray();p.put(Math.max(0,Math.min(1,x/Math.max(1,getWidth()))));p.put(Math.max(0,Math.min(1,y/Math.max(1,getHeight()))));a.put(p);}}catch(Exception ignored){}}
   /**
    * On move, the batched historical samples are added before the current one, so fast strokes
    * keep their shape. On up, the stroke is stored only while fewer than 500 strokes exist. An
    * eraser stroke on an empty canvas is discarded. An eraser stroke is stored with color -1,
    * which as an ARGB int is 0xFFFFFFFF, the same as the background, and a width of 24 dp.
    */
   @Override public boolean onTouchEvent(MotionEvent e){float x=e.getX(),y=e.getY();switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:getParent().requestDisallowInterceptTouchEvent(true);current=new JSONArray();point(current,x,y);invalidate();if(!erase)changed();return true;case MotionEvent.ACTION_MOVE:if(current!=null){for(int i=0;i<e.getHistorySize();i++)point(current,e.getHistoricalX(i),e.getHistoricalY(i));point(current,x,y);invalidate();}return true;case MotionEvent.ACTION_UP:if(current!=null){point(current,x,y);if(paths.length()<500&&(!erase||paths.length()>0)){JSONArray item=new JSONArray();item.put(erase?-1:penColor);item.put(erase?24:penWidth);item.put(current);paths.put(item);changed();}
   // Cancel discards the unfinished stroke and notifies the listener, because hasStrokes() may
   // have counted it. onDraw paints the stored strokes first, then the live stroke in the same
   // layout, so the stroke being drawn appears on top.
   current=null;invalidate();}getParent().requestDisallowInterceptTouchEvent(false);performClick();return true;case MotionEvent.ACTION_CANCEL:current=null;changed();getParent().requestDisallowInterceptTouchEvent(false);invalidate();return true;}return true;}@Override public boolean performClick(){super.performClick();return true;}@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);for(int i=0;i<paths.length();i++)draw(canvas,paths.optJSONArray(i));if(current!=null){JSONArray live=new JSONArray();live.put(erase?-1:penColor);live.put(erase?24:penWidth);live.put(current);draw(canvas,live);}}
   /**
    * Scales the stored fractions back to the current view size and converts the stored width from
    * dp to pixels. The tiny extra segment after the first point gives a single-point tap a path to
    * stroke, so it shows as a dot with the round cap.
    */
   private void draw(Canvas canvas,JSONArray item){if(item==null)return;JSONArray p=item.optJSONArray(2);if(p==null||p.length()==0)return;paint.setColor(item.optInt(0,penColor));paint.setStrokeWidth(item.optInt(1,3)*getResources().getDisplayMetrics().density);Path path=new Path();for(int j=0;j<p.length();j++){JSONArray xy=p.optJSONArray(j);if(xy==null)continue;float x=(float)xy.optDouble(0)*getWidth(),y=(float)xy.optDouble(1)*getHeight();if(j==0){path.moveTo(x,y);path.lineTo(x+.1f,y+.1f);}else path.lineTo(x,y);}canvas.drawPath(path,paint);}
  }
}
