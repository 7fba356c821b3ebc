/*
 * Shows a month calendar whose days carry markers fetched from the server, and loads the bill for
 * a chosen date into the menu fragments below it. The calendar callbacks for date selection and
 * month paging record selectYear/selectMonth and call initData. initData posts a "yearmonth"
 * condition, plus any filter conditions held in listConVO, on a background task and turns each
 * returned row's days into scheme markers. Selecting a date rebuilds aggVO with a primary key of
 * the form "pk_org@yyyy-MM-dd". loadBodyData then hands that bill to every menu fragment and
 * reloads the markers for the month read back from the key.
 */
package com.haibin.calendarviewproject;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;

import hd.merp.muap.R;
import hd.muap.itf.pub.IScheduleConfirm;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.CODateFormat;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.pub.tools.ToastUtil;
import hd.muap.ui.bill.BaseFragement;
import hd.muap.ui.bill.CardListActivity;
import hd.muap.ui.pub.ClientEnvironment;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.QueryBillVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PersonScheduleActivity extends CardListActivity implements CalendarView.OnDateSelectedListener, CalendarView.OnMonthChangeListener, CalendarView.OnYearChangeListener, CalendarView.OnDateLongClickListener, View.OnClickListener, IScheduleConfirm {

    TextView mTextMonthDay;

    TextView mTextYear;

    TextView mTextLunar;

    TextView mTextCurrentDay;

    CalendarView mCalendarView;

    RelativeLayout mRelativeTool;

    private int mYear;

    CalendarLayout mCalendarLayout;
    
    /**
     * Both stay -1 until a date is selected or the month changes; a filter returned in
     * onActivityResult reloads markers for these values, or for the current month while they are -1.
     */
    int selectYear=-1;
      int selectMonth=-1;
      
      private ArrayList<ConditionVO> listConVO=new ArrayList<ConditionVO> ();

    @Override
    protected int getContentViewID() {

        return R.layout.schedule;
    }

    @Override
    protected void initViews() {
        super.initViews();    
        findViewById(R.id.img_title_more).setVisibility(View.VISIBLE);
        findViewById(R.id.img_title_more).setOnClickListener(this);
        findViewById(R.id.img_title_back).setOnClickListener(this);
        mTextMonthDay = (TextView) findViewById(R.id.tv_month_day);
        mTextYear = (TextView) findViewById(R.id.tv_year);
        mTextLunar = (TextView) findViewById(R.id.tv_lunar);
        mRelativeTool = (RelativeLayout) findViewById(R.id.rl_tool);
        mCalendarView = (CalendarView) findViewById(R.id.calendarView);
        mTextCurrentDay = (TextView) findViewById(R.id.tv_current_day);
        mTextMonthDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When the layout is collapsed, only the year picker opens and the header is left
                // as it is. When it is expanded, the lunar and year labels are hidden and the
                // header shows the year instead of month and day.
                if (!mCalendarLayout.isExpand()) {
                    mCalendarView.showYearSelectLayout(mYear);
                    return;
                }
                mCalendarView.showYearSelectLayout(mYear);
                mTextLunar.setVisibility(View.GONE);
                mTextYear.setVisibility(View.GONE);
                mTextMonthDay.setText(String.valueOf(mYear));
            }
        });
        findViewById(R.id.fl_current).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mCalendarView.scrollToCurrent();
            }
        });
        // The click listener above reads mCalendarLayout only when the header is clicked, which
        // happens after initViews has assigned it here.
        mCalendarLayout = (CalendarLayout) findViewById(R.id.calendarLayout);
        mCalendarView.setOnYearChangeListener(this);
        mCalendarView.setOnDateSelectedListener(this);
        mCalendarView.setOnMonthChangeListener(this);
        mCalendarView.setOnDateLongClickListener(this, true);
        mTextYear.setText(String.valueOf(mCalendarView.getCurYear()));
        mYear = mCalendarView.getCurYear();
        mTextMonthDay.setText(mCalendarView.getCurMonth() + "月" + mCalendarView.getCurDay() + "日");
        mTextLunar.setText("今日");
        mTextCurrentDay.setText(String.valueOf(mCalendarView.getCurDay()));
        final int year = mCalendarView.getCurYear();
        final int month = mCalendarView.getCurMonth();
        // The first marker load is for today's month; listConVO is still empty, so only the month
        // condition is sent.
        initData(year, month);
    }

    /**
     * Queries in the background and replaces all calendar markers in onPostExecute. Each call
     * starts an independent task, so results of overlapping calls can arrive in any order and the
     * last one to finish wins.
     */
    protected void initData(final int year, final int month) {

        new AsyncTask<Void, Void, Serializable>() {

            @Override
            protected Serializable doInBackground(Void... params) {

                Serializable result = null;
                ConditionAggVO aggVO = new ConditionAggVO();
                ConditionVO conVO = new ConditionVO();
                conVO.setField("yearmonth");
                conVO.setOperate("=");
                // The month is zero-padded so the value is year, dash, two-digit month: month 4
                // becomes "04" and 11 stays "11".
                conVO.setValue(String.valueOf(year) + "-" + (month < 10 ? ("0" + month) : month));
                ArrayList<ConditionVO> conList=new ArrayList<ConditionVO>();
                // Filter conditions from the search screen go first, and the month condition is
                // always appended after them.
                if(listConVO!=null&&listConVO.size()>0) {
                  conList.addAll(listConVO);
                }
                conList.add(conVO);
                aggVO.setConditionVOs(conList.toArray(new ConditionVO[0]));
                try {
                    // The action code is "QUERY_" plus the current menu code. On failure, whatever
                    // PubTools.dealException returns becomes the result, which onPostExecute
                    // toasts if it is non-null.
                    result = (QueryBillVO) HttpClientUtil.post(aggVO, getBillType(), "QUERY_" + curmenuVO.getMenucode());
                } catch (Exception ex) {
                    result = PubTools.dealException(ex);
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Serializable result) {

                // Any result that is not a QueryBillVO counts as an error: its text is toasted and
                // all markers are cleared.
                if (result != null && result instanceof QueryBillVO) {
                    BillVO[] vos = ((QueryBillVO) result).getQueryVOs();
                    // If the query succeeds but carries no rows array, the existing markers stay
                    // as they were.
                    if (vos != null) {
                        List<Calendar> schemes = new ArrayList<>();
                        for (int i = 0; i < vos.length; i++) {
                            HashMap<String, Object> headVO = (HashMap<String, Object>) vos[i].getHeadVO();
                            ArrayList<String> days = (ArrayList<String>) headVO.get("days");
                            Object marker = headVO.get("marker");
                            for (int j = 0; j < days.size(); j++) {
                                // Each entry in days is expected to be a full yyyy-MM-dd string.
                                // substring(8) keeps the two-digit day, so "07" parses to 7.
                                int day = Integer.parseInt(days.get(j).toString().substring(8));
                                // Days from a row with no marker get no scheme. Every marked day
                                // uses the same fixed colour, and the marker text is passed on.
                                if (!BillTools.isNull(marker)) {
                                    schemes.add(getSchemeCalendar(year, month, day, 0xFFE69138, marker.toString()));
                                }
                            }
                        }
                        mCalendarView.setSchemeDate(schemes);
                    }
                } else {
                    if (result != null) {
                        ToastUtil.showToast(getContext(), result.toString());
                    }
                    mCalendarView.setSchemeDate(null);
                }
            }
        }.execute();

    }

    @Override
    protected void initBillUI() {
    }

    @Override
    protected void initBillData() {

        try {
            // The first bill is keyed to today's date for the current organisation, using the same
            // "pk_org@date" form that onDateSelected builds.
            aggVO = new BillVO();
            HashMap<String,Object> headVO=new HashMap<String,Object>();
            String currentDate = CODateFormat.getDateFormat().format(new Date());
            String pk_org=ClientEnvironment.getInstance().getPk_org();
            headVO.put("PK",pk_org+"@"+currentDate);
            headVO.put("pk_org", pk_org);
            ((BillVO)aggVO).setHeadVO(headVO);
            setData();
            updateViewStatus();
            updateButtonStatus();

        } catch (Exception ex) {
            ToastUtil.showToast(PersonScheduleActivity.this, PubTools.dealException(ex));
        }
    }

    @Override
    protected void initEventListener() throws Exception {
    }

    @Override
    protected Fragment getFragment(String menucode) {

        // Fragments are cached per menu code, so each one is created once with the aggVO current
        // at that moment. Later bills reach it through reInitData in loadBodyData.
        Fragment f = fragmentMap.get(menucode);
        if (f == null) {
            f = new ScheduleFragement(aggVO);
            fragmentMap.put(menucode, f);
        }
        return f;
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);
    }

    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {

        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        // Only the first character of the marker text is used as the short label drawn on the day.
        calendar.addScheme(color, "" + text.charAt(0));
        return calendar;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onDateSelected(Calendar calendar, boolean isClick) {

        mTextLunar.setVisibility(View.VISIBLE);
        mTextYear.setVisibility(View.VISIBLE);
        mTextMonthDay.setText(calendar.getMonth() + "月" + calendar.getDay() + "日");
        mTextYear.setText(String.valueOf(calendar.getYear()));
        mTextLunar.setText(calendar.getLunar());
        mYear = calendar.getYear();
        // Remembered so that a filter returned in onActivityResult reloads the month the user is
        // looking at.
        selectYear=calendar.getYear();
        selectMonth=calendar.getMonth();
        aggVO=new BillVO();
        HashMap<String,Object> headVO=new HashMap<String,Object>();
        // Zero-pads month and day to form yyyy-MM-dd; month 3, day 9 gives "-03-09". loadBodyData
        // relies on this layout to read the year and month back out of the key.
        String currentDate =calendar.getYear()+"-"+(calendar.getMonth()<10?("0"+calendar.getMonth()):calendar.getMonth())
                +"-"+(calendar.getDay()<10?("0"+calendar.getDay()):calendar.getDay());
        String pk_org=ClientEnvironment.getInstance().getPk_org();
        headVO.put("PK",pk_org+"@"+currentDate);
        headVO.put("pk_org", pk_org);
        ((BillVO)aggVO).setHeadVO(headVO);
        // aggVO and currentVO both point to the new bill before the fragments are refreshed.
        currentVO=aggVO;
        loadBodyData();
    }

    /**
     * Passes aggVO to the fragment of every menu via reInitData, then reloads the markers for the
     * month named in the bill's primary key. It does nothing when no menu list is loaded.
     */
    protected void loadBodyData() {
        if(menuListVO!=null) {
            for(int i=0;i<menuListVO.getMenuVOs().length;i++) {
                
                BaseFragement bfragement=(BaseFragement)getFragment(menuListVO.getMenuVOs()[i].getMenucode());
                bfragement.reInitData(aggVO);
            }
            if(getCurrentVO()!=null) {
            String pk=getPrimaryKey();
            if(!BillTools.isNull(pk)) {
                // primary key has the form "pk_org@yyyy-MM-dd"
                String[] parts=(pk.split("@"));            
                // Uses the text after the last "@". Characters 0–3 give the year and 5–6 the
                // month, so a key ending in yyyy-MM-dd yields both.
                int year =  Integer.parseInt(parts[parts.length-1].substring(0, 4));
                int month = Integer.parseInt(parts[parts.length-1].substring(5,7));
                initData(year,month);
            }
            }
        }
    }

    @Override
    public void onDateLongClick(Calendar calendar) {

        // A long press only shows a toast with the day's details and does not select the date.
        Toast.makeText(this, "长按不选择日期\n" + getCalendarText(calendar), Toast.LENGTH_SHORT).show();
    }

    private static String getCalendarText(Calendar calendar) {

        // Empty festival and solar-term fields are shown as 无, and a leap month of 0 is shown as
        // 否.
        return String.format("新历%s \n 农历%s \n 公历节日：%s \n 农历节日：%s \n 节气：%s \n 是否闰月：%s",
                        calendar.getMonth() + "月" + calendar.getDay() + "日", calendar.getLunarCakendar().getMonth() + "月" + calendar.getLunarCakendar().getDay() + "日",
                        TextUtils.isEmpty(calendar.getGregorianFestival()) ? "无" : calendar.getGregorianFestival(),
                        TextUtils.isEmpty(calendar.getTraditionFestival()) ? "无" : calendar.getTraditionFestival(),
                        TextUtils.isEmpty(calendar.getSolarTerm()) ? "无" : calendar.getSolarTerm(),
                        (calendar.getLeapMonth() == 0 ? "否" : String.format("闰%s月", calendar.getLeapMonth())));
    }

    @Override
    public void onMonthChange(int year, int month) {

        // Paging months updates the remembered month as well as reloading the markers, so a later
        // filter targets the visible month.
        selectYear=year;
        selectMonth=month;
        initData(year, month);
    }

    @Override
    public void onYearChange(int year) {

        // Only the header text changes; markers are not reloaded on a year change.
        mTextMonthDay.setText(String.valueOf(year));
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Request 3 returns filter conditions, which persist for all later month loads. If no date
        // or month has been chosen yet, today's year and month are reloaded.
        if(requestCode==3&&resultCode==RESULT_OK){
            // The returned list replaces the earlier filter rather than being merged with it.
            listConVO= (ArrayList<ConditionVO> )(data.getExtras().getSerializable("conListVO"));
            initData(selectYear==-1?mCalendarView.getCurYear():selectYear, selectMonth==-1?mCalendarView.getCurMonth():selectMonth);
        }
        if(requestCode==7&&resultCode==RESULT_OK){
            // Request 7 refreshes the fragments and markers from the current aggVO.
            loadBodyData();
        }
    }
    
    @Override
    protected boolean isSearchBtnVisible(String menucode)
    {
        // Visibility ignores the menu code and depends only on whether the QUERY button is
        // visible.
        return isBtnVisible("QUERY");
    }

    @Override
    public void onBoConfirmBack() {
        // Once a schedule confirmation returns, the fragments and markers are reloaded.
        loadBodyData();
    }
}
