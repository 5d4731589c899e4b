/*
 * Shows the main month calendar and a detail card for one selected Persian date, building every
 * view in code rather than from layout XML. The state lives in `selected`, `displayedMonth` and
 * `activePlan`. onCreate picks the starting date, builds the UI once and starts background
 * syncing. Every navigation path then updates the two date fields and calls renderMonth followed
 * by renderSelected. renderMonth binds the 42 reusable DayCell views from the month's start week.
 * renderSelected fills the card from the active plan, the event repository and the user events in
 * the database.
 */
package com.ixtevik.taghvimeshift.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtevik.taghvimeshift.core.Event;
import com.ixtevik.taghvimeshift.core.GregorianDate;
import com.ixtevik.taghvimeshift.core.HijriDate;
import com.ixtevik.taghvimeshift.core.JalaliCalendar;
import com.ixtevik.taghvimeshift.core.PersianDate;
import com.ixtevik.taghvimeshift.core.PersianDigits;
import com.ixtevik.taghvimeshift.data.AppDatabase;
import com.ixtevik.taghvimeshift.data.Prefs;
import com.ixtevik.taghvimeshift.data.ShiftPlan;
import com.ixtevik.taghvimeshift.data.ShiftPreferences;
import com.ixtevik.taghvimeshift.data.UserEvent;
import com.ixtevik.taghvimeshift.events.EventRepository;
import com.ixtevik.taghvimeshift.hijri.HijriResolver;
import com.ixtevik.taghvimeshift.reminder.ReminderScheduler;
import com.ixtevik.taghvimeshift.update.AppUpdateManager;
import com.ixtevik.taghvimeshift.update.DataUpdateJobService;
import com.ixtevik.taghvimeshift.widget.ShiftWidgetProvider;
import com.ixtevik.taghvimeshift.work.DayWorkResolver;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends BaseActivity {
	public static final String EXTRA_SKIP_DEFAULT = "skip_default_screen";

	/**
	 * Holds 42 cells in grid order; cell i sits at row 1+i/7 and column 6-i%7, and renderMonth
	 * binds it to the date start+i.
	 */
	private final ArrayList<DayCell> cells=new ArrayList<>();
	private AppDatabase db;
	/**
	 * Date shown in the detail card; cell clicks, long clicks, the picker, the today actions and
	 * month stepping all overwrite it.
	 */
	private PersianDate selected;
	/**
	 * Every assignment in this class stores a first-of-month date, so its year and month identify
	 * the displayed page.
	 */
	private PersianDate displayedMonth;
	/**
	 * Reloaded from the database in onResume, renderMonth and renderSelected, so a plan changed on
	 * another screen shows up on the next render.
	 */
	private ShiftPlan activePlan;
	private GridLayout calendarGrid;
	private TextView monthTitle;
	private TextView selectedTitle;
	private TextView selectedSubTitle;
	private TextView shiftTitle;
	private TextView detailText;

	private void changeMonth(int direction){
		// The value returned by MonthStep is cast to PersianDate, and the displayed month follows
		// the selected date's month.
		selected=(PersianDate)MonthStep.next(this,selected,direction);
		displayedMonth=selected.firstOfMonth();
		renderMonth();renderSelected();
	}

	@Override public boolean dispatchTouchEvent(MotionEvent event){
		// CalendarDrag sees every touch before the child views; when it returns true, normal
		// dispatch is skipped and the touch is treated as consumed.
		if(CalendarDrag.handle(this,event))return true;
		return super.dispatchTouchEvent(event);
	}

	@Override protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		db=AppDatabase.get(this);
		// The starting date is resolved in layers: today in Tehran, then a "date" intent extra,
		// then saved state. A later source overrides an earlier one.
		selected=PersianDate.todayTehran();
		displayedMonth=selected.firstOfMonth();
		String dateLink=getIntent()==null?null:getIntent().getStringExtra("date");
		// An unparsable "date" extra is ignored and leaves today selected.
		if(dateLink!=null){try{selected=PersianDate.parse(dateLink);displayedMonth=selected.firstOfMonth();}catch(RuntimeException ignored){}}
		// The getString defaults are the values resolved so far, so a missing key keeps the
		// earlier choice.
		if(savedInstanceState!=null){try{selected=PersianDate.parse(savedInstanceState.getString("selected",selected.toString()));displayedMonth=PersianDate.parse(savedInstanceState.getString("month",displayedMonth.toString())).firstOfMonth();}catch(RuntimeException ignored){}}
		buildUi();
		Prefs.ensureInitialInstallSource(this);
		DataUpdateJobService.syncSchedule(this);
		AppUpdateManager.maybeCheckDirectInBackground(this);
		// Reminder syncing runs on its own named thread so it stays off the UI thread.
		if(Prefs.reminderEnabled(this))new Thread(()->ReminderScheduler.sync(this),"taghvimeshift-main-reminder").start();
		if(!Prefs.onboardingComplete(this))FirstRunActivity.open(this);
	}

	@Override protected void onResume(){
		super.onResume();
		PageReturn.reset(this);
		CalendarEntryReset.top(this);
		CalendarScrollCue.show(this);
		// The plan is read again here because another screen may have changed it while this
		// activity was paused.
		activePlan=db.activePlan();
		renderMonth();
		renderSelected();
	}

	@Override protected void onSaveInstanceState(Bundle outState){
		// Both dates are saved with toString, which onCreate reads back with PersianDate.parse.
		outState.putString("selected",selected.toString());
		outState.putString("month",displayedMonth.toString());
		super.onSaveInstanceState(outState);
	}

	private void buildUi(){
		LinearLayout root=new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Ui.SURFACE);
		root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

		LinearLayout bar=Ui.toolbar(this,"تقویم شیفت",false);
		Button features=new Button(this);
		features.setText("امکانات");
		features.setTextColor(0xffffffff);
		features.setTextSize(13);
		features.setAllCaps(false);
		features.setBackgroundColor(Color.TRANSPARENT);
		features.setOnClickListener(v->startActivity(new Intent(this,FeatureHubActivity.class)));
		// Each toolbar button is inserted at index 0, so the last one added ends up first. The bar
		// therefore starts with A–D, then the today button, then the features button, ahead of the
		// toolbar's own children.
		bar.addView(features,0,new LinearLayout.LayoutParams(Ui.dp(this,82),Ui.dp(this,52)));
		Button today=new Button(this);
		today.setText("امروز");
		today.setTextColor(0xffffffff);
		today.setTextSize(14);
		today.setAllCaps(false);
		today.setBackgroundColor(Color.TRANSPARENT);
		today.setOnClickListener(v->goToday());
		bar.addView(today,0,new LinearLayout.LayoutParams(Ui.dp(this,78),Ui.dp(this,52)));
		Button fourShift=new Button(this);
		fourShift.setText("A–D");
		fourShift.setTextColor(0xffffffff);
		fourShift.setTextSize(13);
		fourShift.setAllCaps(false);
		fourShift.setBackgroundColor(Color.TRANSPARENT);
		fourShift.setOnClickListener(v->startActivity(new Intent(this,FourShiftActivity.class)));
		bar.addView(fourShift,0,new LinearLayout.LayoutParams(Ui.dp(this,62),Ui.dp(this,52)));
		HeaderPolish.today(bar);
		root.addView(bar);

		ScrollView scroll=new ScrollView(this);
		scroll.setFillViewport(true);
		// A height of 0 with weight 1 makes the scroll area take all vertical space left under the
		// toolbar.
		root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
		LinearLayout body=new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,14));
		scroll.addView(body);

		LinearLayout selectedCard=Ui.card(this);
		selectedTitle=Ui.title(this,"",22);
		selectedSubTitle=Ui.text(this,"",13,Ui.MUTED);
		shiftTitle=Ui.title(this,"",17);
		detailText=Ui.text(this,"",14,Ui.MUTED);detailText.setMinLines(2);
		selectedCard.addView(selectedTitle);
		selectedCard.addView(selectedSubTitle,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,4,0,0));
		selectedCard.addView(shiftTitle,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,10,0,0));
		selectedCard.addView(detailText,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,5,0,0));
		Button record=Ui.button(this,"ثبت یا ویرایش کارکرد این روز");
		record.setOnClickListener(v->editSelected());
		selectedCard.addView(record,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,48),0,12,0,0));
		body.addView(selectedCard,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,12));

		LinearLayout navigation=new LinearLayout(this);
		navigation.setOrientation(LinearLayout.HORIZONTAL);
		navigation.setGravity(Gravity.CENTER);
		navigation.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		Button next=Ui.tonalButton(this,"ماه بعد");
		next.setOnClickListener(v->CalendarMotion.navigate(this,1));
		Button previous=Ui.tonalButton(this,"ماه قبل");
		previous.setOnClickListener(v->CalendarMotion.navigate(this,-1));
		monthTitle=Ui.title(this,"",19);monthTitle.setGravity(Gravity.CENTER);
		// The picker callback sets both the month and the selection, then re-renders in the same
		// order as the other navigation paths.
		monthTitle.setOnClickListener(v->DualDatePicker.show(this,selected,date->{displayedMonth=date.firstOfMonth();selected=date;renderMonth();renderSelected();}));
		// With RTL direction, the first child added (next month) appears at the right edge and
		// previous month at the left.
		navigation.addView(next,new LinearLayout.LayoutParams(Ui.dp(this,92),Ui.dp(this,46)));
		navigation.addView(monthTitle,new LinearLayout.LayoutParams(0,Ui.dp(this,48),1));
		navigation.addView(previous,new LinearLayout.LayoutParams(Ui.dp(this,92),Ui.dp(this,46)));
		body.addView(navigation);

		calendarGrid=new GridLayout(this);
		// Row 0 holds the weekday labels and rows 1–6 hold six weeks of days. The grid is forced
		// LTR so that the mirrored column index 6-i puts the first weekday at the right edge.
		calendarGrid.setColumnCount(7);calendarGrid.setRowCount(7);calendarGrid.setUseDefaultMargins(false);
		calendarGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
		calendarGrid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		calendarGrid.setBackground(Ui.rounded(Ui.SURFACE_ALT,12,this));
		addWeekdayHeaders();addDayCells();
		body.addView(calendarGrid,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,468)));
		TextView hint=Ui.text(this,"لمس روز: نمایش جزئیات  •  نگه\u200cداشتن روز: ثبت سریع کارکرد",12,Ui.MUTED);hint.setGravity(Gravity.CENTER);
		body.addView(hint,Ui.margins(this,ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,38),0,4,0,0));
		DesignPolish.mainLayout(root);
		HeaderPolish.calendarBody(root);
		ScreenPolish.calendar(root);
		setContentView(root);
	}

	private void addWeekdayHeaders(){
		String[] labels={"ش","ی","د","س","چ","پ","ج"};
		for(int i=0;i<7;i++){
			TextView label=Ui.title(this,labels[i],14);label.setGravity(Gravity.CENTER);
			// Index 6 is the last weekday, drawn red to match the dayOfWeek()==6 weekend check in
			// DayCell.bind.
			if(i==6)label.setTextColor(0xffc84a54);
			calendarGrid.addView(label,gridParams(0,6-i,Ui.dp(this,32)));
		}
	}

	private void addDayCells(){
		for(int i=0;i<42;i++){
			DayCell cell=new DayCell();cells.add(cell);
			// For example, i=9 lands in row 2, column 4.
			calendarGrid.addView(cell.root,gridParams(1+i/7,6-i%7,Ui.dp(this,70)));
		}
	}

	private GridLayout.LayoutParams gridParams(int row,int column,int height){
		GridLayout.LayoutParams params=new GridLayout.LayoutParams(GridLayout.spec(row,GridLayout.FILL),GridLayout.spec(column,GridLayout.FILL,1));
		// Width 0 with the column weight of 1 from gridParams makes all seven columns share the
		// grid width equally. The 1dp margin on every side leaves thin gaps between cells.
		params.width=0;params.height=height;params.setMargins(Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1),Ui.dp(this,1));
		return params;
	}

	/**
	 * Builds a bar of five equal-weight buttons. The calendar button returns to today and the
	 * others open the activities named in their listeners.
	 */
	private LinearLayout bottomNavigation(){
		LinearLayout navigation=new LinearLayout(this);
		navigation.setOrientation(LinearLayout.HORIZONTAL);navigation.setGravity(Gravity.CENTER);
		navigation.setPadding(Ui.dp(this,8),Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,5));
		navigation.setBackgroundColor(Ui.CARD);
		navigation.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		navigation.setElevation(Ui.dp(this,8));
		navigation.addView(navButton("تقویم",v->goToday()),navParams());
		navigation.addView(navButton("چهارشیفت",v->startActivity(new Intent(this,FourShiftActivity.class))),navParams());
		navigation.addView(navButton("کارکرد",v->startActivity(new Intent(this,CardexActivity.class))),navParams());
		navigation.addView(navButton("نمودار",v->startActivity(new Intent(this,GeneralSettingsActivity.class))),navParams());
		navigation.addView(navButton("امکانات",v->startActivity(new Intent(this,FeatureHubActivity.class))),navParams());
		DesignPolish.attachNav(navigation);
		return navigation;
	}

	private Button navButton(String text,View.OnClickListener listener){Button button=Ui.tonalButton(this,text);button.setOnClickListener(listener);button.setTextSize(13);button.setPadding(0,0,0,0);return button;}
	/**
	 * Weight 1 with width 0 divides the bar evenly among the buttons.
	 */
	private LinearLayout.LayoutParams navParams(){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,Ui.dp(this,50),1);params.setMargins(Ui.dp(this,2),0,Ui.dp(this,2),0);return params;}

	private void renderMonth(){
		// Returns early if called before buildUi has created the grid.
		if(calendarGrid==null)return;
		activePlan=db.activePlan();
		monthTitle.setText(PersianDigits.of(displayedMonth.monthName()+" "+displayedMonth.year));
		PersianDate first=displayedMonth.firstOfMonth();
		// Cell 0 is the start of the week containing day 1. If day 1 has dayOfWeek 3, cells 0–2
		// show the previous month's last days and cell 3 shows day 1. All 42 cells are bound, so
		// trailing days of the next month are flagged outside.
		long start=first.toJdn()-first.dayOfWeek();
		PersianDate today=PersianDate.todayTehran();
		for(int i=0;i<cells.size();i++){
			PersianDate date=JalaliCalendar.fromJdn(start+i);
			DayCell cell=cells.get(i);
			boolean outside=date.year!=displayedMonth.year||date.month!=displayedMonth.month;
			// A day counts as a holiday if the repository marks it or any user event on it is
			// flagged as a holiday.
			cell.bind(date,!outside,EventRepository.get(this).isHoliday(date)||hasHolidayUserEvent(date),DayWorkResolver.resolve(this,date,activePlan),date.equals(selected),date.equals(today));
		}
		HolidayCalendar.month(this,displayedMonth,calendarGrid);
	}

	private void renderSelected(){
		if(selectedTitle==null)return;
		// Passes true only when the selection is not today's date.
		ScreenPolish.todaySelection(this,!selected.equals(PersianDate.todayTehran()));
		activePlan=db.activePlan();
		GregorianDate gregorian=JalaliCalendar.toGregorian(selected);
		HijriDate hijri=HijriResolver.resolve(this,selected);
		DayWorkResolver.State dayWork=DayWorkResolver.resolve(this,selected,activePlan);
		selectedTitle.setText(PersianDigits.of(selected.displayLong()));
		selectedSubTitle.setText(PersianDigits.of("میلادی: "+gregorian+"  |  قمری: "+hijri.displayLong()));
		ShiftPreferences.Profile profile=dayWork.baseProfile;
		String code=profile.code;
		// Hours are shown only when DayWorkResolver.validWork accepts the profile; otherwise the
		// string stays empty and the hours line is skipped.
		String hours=DayWorkResolver.validWork(profile)?ShiftPreferences.formatMinute(profile.startMinute)+" تا "+ShiftPreferences.formatMinute(profile.endMinute):"";
		StringBuilder shift=new StringBuilder("طبق برنامه: ").append(profile.title).append("  —  ").append(activePlan.displayName());
		if(!hours.isEmpty())shift.append("\nساعت ").append(hours);
		shiftTitle.setText(PersianDigits.of(shift.toString()));shiftTitle.setTextColor(shiftColor(code));
		ArrayList<String> lines=new ArrayList<>();
		// Repository events are listed first, then the user's own events. An empty list shows the
		// fallback sentence instead.
		for(Event event:EventRepository.get(this).forDate(selected))lines.add(event.title);
		for(UserEvent event:db.userEvents(selected))lines.add(event.title);
		detailText.setText(lines.isEmpty()?"برای این روز مناسبتی ثبت نشده است.":join(lines,"\n"));
	}

	/**
	 * Stops at the first user event flagged as a holiday; with no events for the date it returns
	 * false.
	 */
	private boolean hasHolidayUserEvent(PersianDate date){for(UserEvent e:db.userEvents(date))if(e.holiday)return true;return false;}
	/**
	 * The displayed month changes only when the tapped date lies outside it, so tapping a leading
	 * or trailing day moves to that month.
	 */
	private void select(PersianDate date){MonthStep.reset(this);selected=date;if(date.year!=displayedMonth.year||date.month!=displayedMonth.month)displayedMonth=date.firstOfMonth();renderMonth();renderSelected();}
	/**
	 * After the editor finishes, the calendar, the card and every home-screen widget are refreshed
	 * so they show the edited work record.
	 */
	private void editSelected(){CardexEditor.show(this,selected,()->{renderMonth();renderSelected();ShiftWidgetProvider.updateAll(this);});}
	private void goToday(){MonthStep.reset(this);selected=PersianDate.todayTehran();displayedMonth=selected.firstOfMonth();renderMonth();renderSelected();}

	private void showOnboarding(){
		// Lists all plans in a dialog the user cannot cancel. The preselected entry is the last
		// plan whose company equals the literal, or 0 if none matches.
		List<ShiftPlan> plans=db.plans();
		String[] names=new String[plans.size()];int defaultIndex=0;
		for(int i=0;i<plans.size();i++){names[i]=plans.get(i).displayName();if(plans.get(i).company.equals("جنرال"))defaultIndex=i;}
		final int fallbackIndex=defaultIndex;
		new AlertDialog.Builder(this).setTitle("الگوی کاری شما")
			.setMessage("الگوی کاری اولیه را انتخاب کنید. هر زمان بخواهید می\u200cتوانید تاریخ شروع، چرخه و نام گروه را تغییر دهید یا یک الگوی کاملاً سفارشی بسازید.")
			.setSingleChoiceItems(names,defaultIndex,null)
			.setPositiveButton("شروع",(d,w)->{int checked=((AlertDialog)d).getListView().getCheckedItemPosition();db.setActivePlan(plans.get(checked>=0?checked:fallbackIndex).id);Prefs.setOnboardingComplete(this,true);renderMonth();renderSelected();ShiftWidgetProvider.updateAll(this);if(Prefs.reminderEnabled(this))new Thread(()->ReminderScheduler.sync(this),"taghvimeshift-onboarding-reminder").start();})
			.setCancelable(false).show();
	}

	private int shiftColor(String code){return ShiftPreferences.color(this,code);} 

	private int calendarShiftTextColor(boolean currentMonth,boolean weekend){
		// Weekend cells get a red fill, so their shift text is near-white regardless of month.
		if(weekend)return 0xfffffbfc;
		return currentMonth?Ui.PRIMARY:Ui.MUTED;
	}

	private GradientDrawable calendarCellBackground(boolean currentMonth,boolean selectedDate,boolean today,boolean weekend){
		int fill;int stroke;float strokeDp=1f;
		// The branches are tried in order: weekend first, then today, then selected, then plain. A
		// weekend that is also today keeps the red fill but gets the 4dp cyan stroke.
		if(weekend){
			fill=0xffc83b4f;
			stroke=today?0xff00b8d4:(selectedDate?0xffffffff:0xff9f2639);
			strokeDp=today?4f:(selectedDate?2.2f:1.2f);
		}else if(today){
			fill=Ui.SURFACE_ALT;stroke=0xff00b8d4;strokeDp=4f;
		}else if(selectedDate){
			fill=Ui.SURFACE_ALT;stroke=Ui.PRIMARY;strokeDp=2f;
		}else{
			fill=currentMonth?Ui.CARD:calendarOutsideMonthFill();
			stroke=currentMonth?Ui.BORDER:calendarOutsideMonthStroke();
		}
		GradientDrawable drawable=new GradientDrawable();
		drawable.setColor(fill);drawable.setCornerRadius(Ui.dp(this,10));
		drawable.setStroke(Ui.dp(this,strokeDp),stroke);
		return drawable;
	}

	private int calendarOutsideMonthFill(){
		// The "ixtevik" theme uses plain surface colors for days outside the month; other themes
		// tint them with the primary color.
		if("ixtevik".equals(AppTheme.currentKey(this)))return Ui.SURFACE_ALT;
		return mixCalendarColor(Ui.PRIMARY,Ui.SURFACE_ALT,16);
	}

	private int calendarOutsideMonthStroke(){
		if("ixtevik".equals(AppTheme.currentKey(this)))return Ui.BORDER;
		return mixCalendarColor(Ui.PRIMARY,Ui.BORDER,22);
	}

	private int mixCalendarColor(int first,int second,int firstPercent){
		// The percentage is clamped to 0–100 and each channel is mixed with integer math. For
		// example, red 200 and 100 at 16% gives (200*16+100*84)/100 = 116. Color.rgb makes the
		// result fully opaque.
		int f=Math.max(0,Math.min(100,firstPercent));
		int s=100-f;
		int r=(Color.red(first)*f+Color.red(second)*s)/100;
		int g=(Color.green(first)*f+Color.green(second)*s)/100;
		int b=(Color.blue(first)*f+Color.blue(second)*s)/100;
		return Color.rgb(r,g,b);
	}

	/**
	 * Uses the same blend between the muted text color and the surface. Day numbers outside the
	 * month use 58%, and their Gregorian labels use 48%.
	 */
	private int themedFadedText(int strengthPercent){
		int strength=Math.max(0,Math.min(100,strengthPercent));
		int inverse=100-strength;
		int r=(Color.red(Ui.MUTED)*strength+Color.red(Ui.SURFACE)*inverse)/100;
		int g=(Color.green(Ui.MUTED)*strength+Color.green(Ui.SURFACE)*inverse)/100;
		int b=(Color.blue(Ui.MUTED)*strength+Color.blue(Ui.SURFACE)*inverse)/100;
		return Color.rgb(r,g,b);
	}

	/**
	 * The separator goes only between items, so an empty list gives "" and a single item is
	 * returned unchanged.
	 */
	private static String join(List<String> values,String separator){StringBuilder out=new StringBuilder();for(String value:values){if(out.length()>0)out.append(separator);out.append(value);}return out.toString();}

	/**
	 * One reusable grid cell holding a day number over a short shift label. The date field is
	 * replaced on every bind.
	 */
	final class DayCell{
		PersianDate date;
		final LinearLayout root=new LinearLayout(MainActivity.this);
		final TextView day,shift;
		DayCell(){
			root.setOrientation(LinearLayout.VERTICAL);root.setGravity(Gravity.CENTER);root.setPadding(Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,3),Ui.dp(MainActivity.this,2),Ui.dp(MainActivity.this,2));
			day=Ui.title(MainActivity.this,"",15);day.setGravity(Gravity.CENTER);
			shift=Ui.text(MainActivity.this,"",13.5f,Ui.MUTED);shift.setGravity(Gravity.CENTER);shift.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			root.addView(day,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
			root.addView(shift,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(MainActivity.this,24)));
			// The listener reads the date field when clicked, so it always targets the most
			// recently bound date.
			root.setOnClickListener(v->select(date));
			// Selects the day before opening the editor, which works on `selected`. Returning true
			// consumes the long press so no plain click follows.
			root.setOnLongClickListener(v->{select(date);editSelected();return true;});
		}
		void bind(PersianDate value,boolean currentMonth,boolean holiday,DayWorkResolver.State dayWork,boolean selectedDate,boolean today){
			date=value;day.setText(PersianDigits.of(value.day));day.setTextColor(currentMonth?(holiday?0xffc84a54:Ui.TEXT):themedFadedText(58));
			ShiftPreferences.Profile profile=dayWork.baseProfile;shift.setText(profile.shortTitle);root.setContentDescription(value.displayLong()+"، "+profile.title);
			// Only days of the displayed month can be weekend-styled, when they fall on weekday 6
			// or OfficialHoliday marks them.
			boolean weekend=currentMonth&&(value.dayOfWeek()==6||OfficialHoliday.official(MainActivity.this,value));
			shift.setTextColor(calendarShiftTextColor(currentMonth,weekend));shift.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			root.setBackground(calendarCellBackground(currentMonth,selectedDate,today,weekend));
			GregorianDay.attach(MainActivity.this,root,date);
			HolidayCalendar.cell(MainActivity.this,date,root,day);
			// The background and text colors are applied again after GregorianDay and
			// HolidayCalendar have run. If those calls change the cell's look, this method's
			// choice still wins.
			root.setBackground(calendarCellBackground(currentMonth,selectedDate,today,weekend));
			if(weekend){
				day.setTextColor(0xffffffff);shift.setTextColor(0xfffffbfc);
				// The Gregorian label gets a pale tint so it stays readable on the red weekend
				// fill.
				GregorianDay.setTextColor(root,0xfffff1f3);
			}else{
				day.setTextColor(currentMonth?(holiday?0xffc84a54:Ui.TEXT):themedFadedText(58));
				shift.setTextColor(calendarShiftTextColor(currentMonth,false));
				GregorianDay.setTextColor(root,currentMonth?Ui.MUTED:themedFadedText(48));
			}
		}
	}
}
