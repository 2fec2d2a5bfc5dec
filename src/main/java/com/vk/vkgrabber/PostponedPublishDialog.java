/*
 * Drives a dialog where the user picks when a post goes out for each selected group, using year,
 * month, day, hour and minute fields plus either an automatic minute interval or a weekly schedule
 * of per-weekday "HH:mm" lists. refreshTimes is the core: it reads the last stored date and
 * interval for selectedGroup from a per-account preferences file, loads the weekday lists when
 * selectedMode is 0, and writes the proposed time into the fields. The set-time dialog classes
 * edit the list returned by currentTimes() and then call refreshTimes, so those lists are shared
 * live state. On OK every field is validated, the interval and date are stored per group, the
 * listener is told, and the group is removed until none remain. listener, appPrefs and
 * defaultPrefs are public and are read without null checks, so the caller must set them before
 * use.
 */
package com.vk.vkgrabber;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.api.AccountPrefs;
import com.vk.api.ErrorLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PostponedPublishDialog extends DialogFragment implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Called once per scheduled group on OK, so it must be assigned before OK is pressed.
     */
    public TimeSelectListener listener;
    /**
     * 0 means the weekday lists are not loaded yet; 1 to 7 select Sunday to Saturday, the same
     * numbering as Calendar.DAY_OF_WEEK, which refreshTimes relies on when it switches on Calendar
     * constants.
     */
    public int selectedMode = 0;
    /**
     * Clicked time as "HH:mm", or empty to let refreshTimes pick the next listed time after the
     * base time.
     */
    public String selectedTime = "";
    /**
     * Group id appended to the date and interval keys, so each group keeps its own last date and
     * interval.
     */
    public String selectedGroup = "";
    /**
     * Read for the group id set in refreshTimes and for prefKey on OK, so it must be set before
     * either runs.
     */
    public SharedPreferences defaultPrefs;
    /**
     * Source of the group ids in onCreateView, so it must be set before the view is created.
     */
    public SharedPreferences appPrefs;
    public RecyclerView customTimeList;

    /**
     * Key of a long in defaultPrefs that, when present, is reported on OK in place of the computed
     * group time.
     */
    public static String prefKey = "pr";
    /**
     * Prefix of the per-account preferences file name; the account id is appended to it.
     */
    private static String postponedTimePrefix = "postponedTime_";
    /**
     * With the group id appended, holds the last entered publish time in epoch milliseconds.
     */
    private static String dateKey = "date";
    /**
     * With the group id appended, holds the automatic interval in minutes.
     */
    private static String intervalKey = "interval";

    /**
     * Per-weekday lists of "HH:mm" strings, replaced as a whole when refreshTimes loads them in
     * mode 0; the web list and view belong to Wednesday, as highlightDay pairs them with
     * WEDNESDAY.
     */
    private ArrayList monTimes;
    private ArrayList tueTimes;
    private ArrayList webTimes;
    private ArrayList thuTimes;
    private ArrayList friTimes;
    private ArrayList satTimes;
    private ArrayList sunTimes;
    /**
     * Mutable list of group ids; OK removes each group as it is scheduled and closes the dialog
     * once it is empty.
     */
    private ArrayList selectedGroups;
    private Context context;
    private TextView monView;
    private TextView tueView;
    private TextView webView;
    private TextView thuView;
    private TextView friView;
    private TextView satView;
    private TextView sunView;
    private LinearLayout autoIntervalLayout;
    private LinearLayout customTimeLayout;
    private RecyclerView groupSelectList;
    private LinearLayout groupSelectLayout;
    private EditText yearEdit;
    private EditText monthEdit;
    private EditText dayEdit;
    private EditText hourEdit;
    private EditText minuteEdit;
    private EditText intervalEdit;
    private EditText titleEdit;

    /**
     * Takes a Calendar.DAY_OF_WEEK value, stores the matching mode 1 to 7 and notifies the time
     * list so its adapter sees the new day; the chosen label turns dark grey and every other label
     * goes back to the clickable selector. A value outside 1 to 7 leaves selectedMode unchanged
     * and resets all seven labels. It does not recompute the proposed time.
     */
    private void highlightDay(int day) {
        switch (day) {
            case Calendar.SUNDAY:
                selectedMode = 1;
                customTimeList.getAdapter().notifyDataSetChanged();
                sunView.setBackgroundResource(R.color.colorDarkGrey);
                break;
            case Calendar.MONDAY:
                selectedMode = 2;
                customTimeList.getAdapter().notifyDataSetChanged();
                monView.setBackgroundResource(R.color.colorDarkGrey);
                break;
            case Calendar.TUESDAY:
                selectedMode = 3;
                customTimeList.getAdapter().notifyDataSetChanged();
                tueView.setBackgroundResource(R.color.colorDarkGrey);
                break;
            case Calendar.WEDNESDAY:
                selectedMode = 4;
                customTimeList.getAdapter().notifyDataSetChanged();
                webView.setBackgroundResource(R.color.colorDarkGrey);
                break;
            case Calendar.THURSDAY:
                selectedMode = 5;
                customTimeList.getAdapter().notifyDataSetChanged();
                thuView.setBackgroundResource(R.color.colorDarkGrey);
                break;
            case Calendar.FRIDAY:
                selectedMode = 6;
                customTimeList.getAdapter().notifyDataSetChanged();                   friView.setBackgroundResource(R.color.colorDarkGrey);
                break;
            case Calendar.SATURDAY:
                selectedMode = 7;
                customTimeList.getAdapter().notifyDataSetChanged();                    satView.setBackgroundResource(R.color.colorDarkGrey);
                break;
        }

        if (day != Calendar.MONDAY) {
            monView.setBackgroundResource(R.drawable.selector_click_dark_grey);
        }

        if (day != Calendar.TUESDAY) {
            tueView.setBackgroundResource(R.drawable.selector_click_dark_grey);
        }

        if (day != Calendar.WEDNESDAY) {
            webView.setBackgroundResource(R.drawable.selector_click_dark_grey);
        }

        if (day != Calendar.THURSDAY) {
            thuView.setBackgroundResource(R.drawable.selector_click_dark_grey);
        }

        if (day != Calendar.FRIDAY) {
            friView.setBackgroundResource(R.drawable.selector_click_dark_grey);
        }

        if (day != Calendar.SATURDAY) {
            satView.setBackgroundResource(R.drawable.selector_click_dark_grey);
        }

        if (day != Calendar.SUNDAY) {
            sunView.setBackgroundResource(R.drawable.selector_click_dark_grey);
        }
    }

    /**
     * Checks one date, time or interval field against its own range and paints it red when it
     * fails; it never clears the red, which onFocusChange does only after a pass. An empty field
     * is first filled with zeros, so an empty minute counts as 00 and an empty interval as 000,
     * both valid, while an empty month or day becomes 00 and fails.
     */
    private boolean validateField(EditText field) {
        boolean valid = true;
        Calendar calendar = Calendar.getInstance();

        // Если поле ввода пустое:
        if (field.getText().toString().equals("")) {
            // Если это поле "Интервал", то вставить "000", иначе "00"
            field.setText(field.getId() == R.id.et_postponedInterval ? "000" : "00");
        }

        switch (field.getId()) {
            // Only the current year and the next one are accepted.
            case R.id.et_postponedYear:
                if (Integer.parseInt(field.getText().toString()) < calendar.get(Calendar.YEAR) ||
                        Integer.parseInt(field.getText().toString()) > calendar.get(Calendar.YEAR) + 1) {
                    valid = false;
                }
                break;
            case R.id.et_postponedMonth:
                if (Integer.parseInt(field.getText().toString()) <= 0 ||
                        Integer.parseInt(field.getText().toString()) > 12) {
                    valid = false;
                }
                break;
            case R.id.et_postponedDay:
                // The day limit follows the year and month entered in the fields.
                calendar.clear();
                // Calendar months are zero-based, hence the minus one; for month 02 of a leap year
                // the actual maximum is 29, so day 30 fails.
                calendar.set(Integer.parseInt(yearEdit.getText().toString()),
                        Integer.parseInt(monthEdit.getText().toString()) - 1, 1);
                if (Integer.parseInt(field.getText().toString()) <= 0 ||
                        Integer.parseInt(field.getText().toString()) > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    valid = false;
                }
                break;
            // Hours and minutes are only checked against an upper bound; 00 is accepted.
            case R.id.et_postponedHour:
                if (Integer.parseInt(field.getText().toString()) > 23) {
                    valid = false;
                }
                break;
            case R.id.et_postponedMinute:
                if (Integer.parseInt(field.getText().toString()) > 59) {
                    valid = false;
                }
                break;
            // Accepted intervals are 0, 1 and 5 to 180 minutes; 2 to 4 and anything over 180 fail
            // and also show a toast.
            case R.id.et_postponedInterval:
                if ((Integer.parseInt(field.getText().toString()) > 1 &&
                        Integer.parseInt(field.getText().toString()) < 5) ||
                        Integer.parseInt(field.getText().toString()) > 180) {
                    Toast.makeText(context, R.string.postponedPublishInvalidAutoInterval, Toast.LENGTH_LONG).show();
                    valid = false;
                }
                break;
        }

        if (!valid) {
            field.setBackgroundColor(Color.RED);
        }

        return valid;
    }

    /**
     * Recomputes the proposed publish time for selectedGroup and writes it into the five date and
     * time fields. It derives a base time from the stored last date, loads the weekday lists and
     * highlights the base weekday when selectedMode is 0, then uses automatic mode if all seven
     * lists are empty and the day's list or the clicked time otherwise.
     */
    public void refreshTimes() {
        // Если есть только одна группа, то скрыть "Блок выбора групп"
        if (defaultPrefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix +
                AccountPrefs.getAccountId(context), new HashSet()).size() == 1) {
            // Hidden when exactly one group id is stored; this method never shows the block again.
            groupSelectLayout.setVisibility(View.GONE);
        }

        // Предпочтения с данными о времени для текущего аккаунта
        SharedPreferences postponedTimePrefs =
                context.getSharedPreferences(postponedTimePrefix + AccountPrefs.getAccountId(context), Context.MODE_PRIVATE);

        // Текущее время в мс с начала эпохи Unix
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Время последней публикации и интервал берем из данных для текущей группы
        long lastPubDate = postponedTimePrefs.getLong(dateKey + selectedGroup, 0);
        // Both values default to 0 when nothing is stored for the group, which yields a base of
        // now and an interval of 0.
        long postponedInterval = postponedTimePrefs.getLong(intervalKey + selectedGroup, 0);
        // Создаем "базовое время"
        Calendar baseTime = Calendar.getInstance();

        // Настройка базового времени
        if (lastPubDate == 0 || lastPubDate <= currentTime) { // Если базовое время не задано или меньше текущего времени
            // A missing or past last date is replaced by now, so a past date is never used as the
            // base.
            baseTime.setTimeInMillis(currentTime); // то базовое время - это текущее время
            lastPubDate = currentTime; // и время последней публикации тоже текущее время
        } else { // иначе базовое время
            baseTime.setTimeInMillis(lastPubDate); // равно времени последней публикации
        }

        switch (selectedMode) {
            case 0: // Загрузить времена публикации
                // Only mode 0 reloads the lists from storage; highlightDay then sets a mode from 1
                // to 7, so later calls keep the in-memory lists edited through currentTimes().
                HashMap timesMap = new PublishTimeSaver(context).getTimes(AccountPrefs.getAccountId(context),
                        selectedGroup);

                monTimes = (ArrayList) timesMap.get("monTimes");
                tueTimes = (ArrayList) timesMap.get("tueTimes");
                webTimes = (ArrayList) timesMap.get("webTimes");
                thuTimes = (ArrayList) timesMap.get("thuTimes");
                friTimes = (ArrayList) timesMap.get("friTimes");
                satTimes = (ArrayList) timesMap.get("satTimes");
                sunTimes = (ArrayList) timesMap.get("sunTimes");

                // Highlights the weekday of the base time, which is today unless a future last
                // date is stored.
                highlightDay(baseTime.get(Calendar.DAY_OF_WEEK)); // Текущий день
                break;
            default:
                customTimeList.getAdapter().notifyDataSetChanged();
                break;
        }

        // Stays 0 when no listed time qualifies, and is then replaced by the base time further
        // down.
        long publishTime = 0; // Время публикации
        // Если все массивы с временем пустые, то mode автоматический (иначе - ручной)
        if (monTimes.isEmpty() && tueTimes.isEmpty() && webTimes.isEmpty() && thuTimes.isEmpty() && friTimes.isEmpty() && satTimes.isEmpty() && sunTimes.isEmpty()) {
            // Сделать интервал видимым, а "Блок ручного выбора времени" - скрыть
            autoIntervalLayout.setVisibility(View.VISIBLE);
            customTimeList.setVisibility(View.GONE);
            // Время публикации = время последней публикации + интервал
            publishTime = lastPubDate + postponedInterval * 60*1000;

            // Если время публикации меньше текущего времени + 5 минут, то:
            if (currentTime + 5*60*1000 > publishTime) {
                // Keeps at least five minutes of lead; with no stored date and an interval of 0
                // the result is now plus five minutes.
                publishTime = currentTime + 5*60*1000; // время публикации = текущее время + 5 минут
            }

            // Устанавливаем интервал в пикер
            intervalEdit.setText(String.format(Locale.US, "%03d", postponedInterval));

        } else { // Если ручной
            // Сделать интервал невидимым, а "Блок ручного выбора времени" - видимым
            autoIntervalLayout.setVisibility(View.GONE);
            customTimeList.setVisibility(View.VISIBLE);

            // Выбор масива с временем в соответствии с кликнутым днём
            ArrayList pubTimes;

            // Mode values 1 to 7 equal the Calendar constants in these cases, so each mode picks
            // its own weekday list; the default case catches only values outside that range.
            switch (selectedMode) {
                case Calendar.SUNDAY:
                    pubTimes = sunTimes;
                    break;
                case Calendar.MONDAY:
                    pubTimes = monTimes;
                    break;
                case Calendar.TUESDAY:
                    pubTimes = tueTimes;
                    break;
                case Calendar.WEDNESDAY:
                    pubTimes = webTimes;
                    break;
                case Calendar.THURSDAY:
                    pubTimes = thuTimes;
                    break;
                case Calendar.FRIDAY:
                    pubTimes = friTimes;
                    break;
                case Calendar.SATURDAY:
                    pubTimes = satTimes;
                    break;
                default:
                    pubTimes = new ArrayList<>();
                    break;
            }

            // With no clicked time, the first listed time later than the last date on the base day
            // is taken, which relies on the list being sorted. For example, with 09:00, 12:00 and
            // 18:00 and a base of 11:30 that day, 12:00 is chosen and becomes selectedTime.
            if (selectedTime.isEmpty()) {
                // Цикл по всем временам:
                for (int i = 0; i < pubTimes.size(); i++) {
                    // Разделение одного времени на 2 части (часы & минуты),
                    String time = (String) pubTimes.get(i);
                    // Each entry is expected as hours and minutes joined by a colon.
                    String hours = time.split(":")[0];
                    String minutes = time.split(":")[1];
                    // форматирование базовой даты в соотв. с паттерном,
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss", Locale.US);
                    Date parsedDate = null;
                    try {
                        // The month is built without zero padding, which the numeric parse of MM
                        // still accepts.
                        parsedDate = simpleDateFormat.parse(baseTime.get(Calendar.YEAR) + "." + (baseTime.get(Calendar.MONTH) + 1) + "." + baseTime.get(Calendar.DAY_OF_MONTH) +
                                " " + hours + "." + minutes + ".00");
                    } catch (ParseException ex) {
                        Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
                    }

                    // Если найденное время больше времени последней публикации:
                    if (parsedDate != null && parsedDate.getTime() > lastPubDate) {
                        // Время публикации = найденное время
                        publishTime = parsedDate.getTime();
                        // Кликнутое время = найденное время
                        selectedTime = (String) pubTimes.get(i);
                        // Позиция найденного времени в списке
                        customTimeList.getLayoutManager().scrollToPosition(i - 1);
                        break;
                    }
                }

            } else {
                // Разделение одного времени на 2 части (часы & минуты),
                String hours = selectedTime.split(":")[0];
                String minutes = selectedTime.split(":")[1];
                // форматирование даты в соотв. с паттерном,
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss", Locale.US);
                Date parsedDate = null;
                try {
                    parsedDate = simpleDateFormat.parse(yearEdit.getText().toString() + "." + monthEdit.getText().toString() + "." + dayEdit.getText().toString() +
                            " " + hours + "." + minutes + ".00");
                } catch (ParseException ex) {
                    Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
                }

                // Если найденное время больше текущего времени:
                if (parsedDate != null && parsedDate.getTime() > currentTime) {
                    // Время публикации = найденное время
                    publishTime = parsedDate.getTime();
                } else { // иначе кликнутое время = пустое время
                    // Clearing the clicked time makes the next refresh go back to scanning the
                    // day's list.
                    selectedTime = "";
                    Toast.makeText(context, R.string.postponedPublishIncorrectTime, Toast.LENGTH_LONG).show();
                }
            }

            // Если время публикации = 0, то = базовому времени
            if (publishTime == 0) {
                // Falls back to the base time, which is now or the future last date.
                publishTime = lastPubDate;
            }
        }

        // Установка времени публикаци в пикеры дат и времени (часы, минуты)
        Calendar calendar = Calendar.getInstance();
        // The month is shown one-based and every part but the year is two digits wide, so 5
        // becomes 05, the form validateField and onFocusChange work with.
        calendar.setTimeInMillis(publishTime);
        yearEdit.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        monthEdit.setText(String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1));
        dayEdit.setText(String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH)));
        hourEdit.setText(String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY)));
        minuteEdit.setText(String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE)));
    }

    /**
     * Returns the live list for the selected weekday, so callers such as TimeSetClickListener edit
     * the dialog's state directly; mode 0 or any other value returns a new empty list that the
     * dialog does not keep.
     */
    public final ArrayList<String> currentTimes() {
        switch (selectedMode) {
            case 1:
                return sunTimes;
            case 2:
                return monTimes;
            case 3:
                return tueTimes;
            case 4:
                return webTimes;
            case 5:
                return thuTimes;
            case 6:
                return friTimes;
            case 7:
                return satTimes;
            default:
                return new ArrayList();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_postponed_publish, container);
        if (getDialog().getWindow() != null) {
            // Requested here, before the view is placed in the dialog, because window features can
            // only be requested before content is set.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); // Делает заголовок диалога невидимым
        }

        // The hosting activity serves as context for preferences, toasts and the child dialogs.
        context = getActivity();
        titleEdit = (EditText)rootView.findViewById(R.id.et_postponedTitle);
        yearEdit = (EditText)rootView.findViewById(R.id.et_postponedYear);
        monthEdit = (EditText)rootView.findViewById(R.id.et_postponedMonth);
        dayEdit = (EditText)rootView.findViewById(R.id.et_postponedDay);
        hourEdit = (EditText)rootView.findViewById(R.id.et_postponedHour);
        minuteEdit = (EditText)rootView.findViewById(R.id.et_postponedMinute);
        intervalEdit = (EditText)rootView.findViewById(R.id.et_postponedInterval);
        autoIntervalLayout = (LinearLayout)rootView.findViewById(R.id.ll_postponedAutoInterval);
        customTimeLayout = (LinearLayout)rootView.findViewById(R.id.ll_postponedCustomTime);
        customTimeList = (RecyclerView)rootView.findViewById(R.id.rv_postponedCustomTime);
        monView = (TextView)rootView.findViewById(R.id.tv_postponedCustomTimeMon);
        tueView = (TextView)rootView.findViewById(R.id.tv_postponedCustomTimeTue);
        webView = (TextView)rootView.findViewById(R.id.tv_postponedCustomTimeWeb);
        thuView = (TextView)rootView.findViewById(R.id.tv_postponedCustomTimeThu);
        friView = (TextView)rootView.findViewById(R.id.tv_postponedCustomTimeFri);
        satView = (TextView)rootView.findViewById(R.id.tv_postponedCustomTimeSat);
        sunView = (TextView)rootView.findViewById(R.id.tv_postponedCustomTimeSun);
        groupSelectLayout = (LinearLayout)rootView.findViewById(R.id.ll_postponedGroupSelect);
        groupSelectList = (RecyclerView)rootView.findViewById(R.id.rv_postponedGroupSelect);

        // Кастомный лейоут (гор. скролл)
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        customTimeList.setLayoutManager(mLayoutManager);
        // Установка адаптера
        customTimeList.setAdapter(new PostponedAdapter(context, this));

        // Выбор групп (гор. скролл)
        LinearLayoutManager groupSelectLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        groupSelectList.setLayoutManager(groupSelectLayoutManager);

        // Получение ID всех групп
        Set<String> groupIdsSet = appPrefs.getStringSet(PostGroupSelect.GROUP_IDS_KEY, new HashSet<String>());
        // A separate list, so removing scheduled groups on OK leaves the stored set as it is.
        selectedGroups = new ArrayList<>(groupIdsSet);

        // Установка адаптера
        groupSelectList.setAdapter(new PostponedGroupAdapter(context, this, selectedGroups));

        // Если платная версия не установлена
        if (!android.support.a.a.a.hasSession()) {
            customTimeLayout.setVisibility(View.GONE);
            // Растянуть "Блок выбора групп" на всю ширину
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0);
            groupSelectLayout.setLayoutParams(params);
        }

        // All six fields share onFocusChange, which empties a field on focus and validates and
        // pads it on blur.
        yearEdit.setOnFocusChangeListener(this);
        monthEdit.setOnFocusChangeListener(this);
        dayEdit.setOnFocusChangeListener(this);
        hourEdit.setOnFocusChangeListener(this);
        minuteEdit.setOnFocusChangeListener(this);
        intervalEdit.setOnFocusChangeListener(this);
        // One onClick handles reset, the seven day labels, schedule setup, cancel and OK, told
        // apart by view id.
        rootView.findViewById(R.id.iv_postponedTimeReset).setOnClickListener(this);
        monView.setOnClickListener(this);
        tueView.setOnClickListener(this);
        webView.setOnClickListener(this);
        thuView.setOnClickListener(this);
        friView.setOnClickListener(this);
        satView.setOnClickListener(this);
        sunView.setOnClickListener(this);
        rootView.findViewById(R.id.tv_postponedCustomTime).setOnClickListener(this);
        rootView.findViewById(R.id.tv_postponeCancel).setOnClickListener(this);
        rootView.findViewById(R.id.tv_postponeOk).setOnClickListener(this);

        return rootView;
    }

    /**
     * On focus the old text is kept in the tag and the field is emptied for new input, since val
     * stays empty; on blur an empty field gets the tagged text back, is validated, and is
     * re-padded to three digits for the interval or two otherwise, so "7" becomes "07" and "45"
     * becomes "045". A failed field stays red.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        EditText field;
        String val;

        if (hasFocus) { // В момент получения фокуса:
            field = (EditText) view;
            // Курсор видим, цвет фона - серый, а текущее значение поля сохраняется в переменную тэга
            field.setCursorVisible(true);
            view.setBackgroundColor(Color.GRAY);
            // The tag holds the only copy of the previous value, used to restore a field left
            // empty.
            view.setTag(field.getText().toString());

            val = "";
        } else { // В момент потери фокуса:
            // Если поле пустое, то значение тэга заносится в поле
            if (((TextView)view).getText().toString().equals("")) {
                ((EditText) view).setText((String) view.getTag());
            }

            field = (EditText) view;
            field.setCursorVisible(false);

            if (validateField(field)) {
                // Если все проверки пройдены, цвет фона - прозрачный
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            // Parsing relies on the field holding digits by now, as validateField has already
            // replaced empty text with zeros.
            val = String.format(Locale.US, (field.getId() == R.id.et_postponedInterval ? "%03d" : "%02d"), Integer.parseInt(field.getText().toString()));
        }

        field.setText(val);
    }

    @Override
    public void onClick(View v) {
        // Редактор для сохранения данных о времени публикации
        SharedPreferences.Editor postponedTimePrefsEditor =
                context.getSharedPreferences(postponedTimePrefix + AccountPrefs.getAccountId(context), Context.MODE_PRIVATE).edit();

        switch (v.getId()) {
            case R.id.tv_postponedCustomTimeMon: // Понедельник
                // Day labels pass Calendar.DAY_OF_WEEK values, e.g. 2 for Monday, which
                // highlightDay maps to mode 2.
                highlightDay(2);
                break;
            case R.id.tv_postponedCustomTimeTue: // Вторник
                highlightDay(3);
                break;
            case R.id.tv_postponedCustomTimeWeb: // Среда
                highlightDay(4);
                break;
            case R.id.tv_postponedCustomTimeThu: // Четверг
                highlightDay(5);
                break;
            case R.id.tv_postponedCustomTimeFri: // Пятница
                highlightDay(6);
                break;
            case R.id.tv_postponedCustomTimeSat: // Суббота
                highlightDay(7);
                break;
            case R.id.tv_postponedCustomTimeSun: // Воскресенье
                highlightDay(1);
                break;
            case R.id.iv_postponedTimeReset: // Сбросить настройки автоматического режима
                // Удалить данные о дате последней публикации из настроек
                postponedTimePrefsEditor.remove(dateKey + selectedGroup).apply();
                // Удалить данные об интервале публикации из настроек
                postponedTimePrefsEditor.remove(intervalKey + selectedGroup).apply();

                // Mode 0 forces the weekday lists to reload and the base weekday to be
                // highlighted.
                selectedMode = 0;
                selectedTime = "";

                refreshTimes();
                Toast.makeText(context, R.string.postponedPublishTimeReset, Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_postponedCustomTime: // Настройка расписания
                // The schedule dialog and its help open only when this check passes; otherwise a
                // notice dialog is shown.
                if (android.support.a.a.a.hasSession()) {
                    TimeSetDialog.showSetTimeDialog(context, this);
                    HelpDialog.show(context, "postponedScheduleSettings", true);
                } else {
                    NeedProDialog.show(context, "needProPostponedScheduleSettings");
                }
                break;
            case R.id.tv_postponeCancel: // Кнопка "Отмена"
                dismiss();
                break;
            case R.id.tv_postponeOk: // Кнопка "ОК"
                boolean validate = true;
                // Цикл по всем полям
                for (EditText field : new EditText[] {
                        yearEdit,
                        monthEdit,
                        dayEdit,
                        hourEdit,
                        minuteEdit,
                        intervalEdit
                }) {
                    // Проверка значения поля
                    if (!validateField(field)) {
                        validate = false;
                    }
                    // Потеря фокуса на поле
                    field.clearFocus();
                }

                if (validate) {
                    long groupTime = 0; // Время публикации, поделённое на delta
                    final int delta = android.support.a.a.a.parseSignatureDigit(775, 779); // Делитель для времени публикации

                    // Форматирование введённой даты в соотв. с паттерном
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss", Locale.US);
                    Date date = null;
                    try {
                        // The entered time and interval are stored for this group, so the next
                        // refreshTimes uses them as the last date and interval.
                        date = sdf.parse(yearEdit.getText().toString() + "." + monthEdit.getText().toString() + "." +
                                dayEdit.getText().toString() + " " + hourEdit.getText().toString() + "." + minuteEdit.getText().toString() + ".00");

                        postponedTimePrefsEditor.putLong(intervalKey + selectedGroup, Long.parseLong(intervalEdit.getText().toString()))
                                .putLong(dateKey + selectedGroup, date.getTime()).apply();
                    } catch (ParseException ex) {
                        Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
                        ErrorLogger.logError(ErrorLogger.tagDpp, ex.toString(), "");
                    }

                    if (date != null) {
                        // If parsing failed, groupTime stays 0.
                        groupTime = (date.getTime()) / delta;
                    }

                    // A value stored under prefKey takes precedence; groupTime is used only when
                    // that key is absent.
                    long lastTime = defaultPrefs.getLong(prefKey, groupTime);

                    // The listener is told about one group at a time, with the value passed as
                    // decimal text.
                    listener.onScheduled(new ArrayList<>(Collections.singleton(selectedGroup)), String.valueOf(lastTime));
                    // A scheduled group leaves the list, and the dialog stays open for the
                    // remaining ones.
                    selectedGroups.remove(selectedGroup);

                    if (selectedGroups.isEmpty()) {
                        dismiss(); // Закрытие диалога
                        break;
                    }

                    // State is reset for the next group and the group list is refreshed; the date
                    // fields keep their values until refreshTimes runs again.
                    selectedMode = 0;
                    selectedTime = "";
                    selectedGroup = "";
                    groupSelectList.getAdapter().notifyDataSetChanged();
                } else {
                    // Nothing is stored or reported while any field is invalid.
                    Toast.makeText(context, R.string.postponedPublishInvalidDate, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog().getWindow() != null) {
            // Each time the dialog resumes, its window is set to full screen width, with height
            // fitting the content.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
