/*
 * Lets the user pick a birth date from three pickers and returns it to the step-one screen.
 * onCreateView wires the pickers through setupPickers. Both buttons put the saved national id back
 * into the field of the fragment tagged "step1" and then pop the back stack; only confirm also
 * posts a "datePickerResult" bundle first. onPause does the reverse, copying that field's current
 * text into the host activity's registrationData under "temp_national_id".
 */
package com.belmera.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegisterStep2Fragment extends Fragment {
    public NumberPicker yearPicker, monthPicker, dayPicker;
    public Button confirmButton, backButton;
    public HomePhoneLoginActivity hostActivity;
    /**
     * Month names in picker order; a month picker value is an index into this list, so index 0 is
     * the first month and 11 the last.
     */
    public final List<String> MONTHS = Arrays.asList(
            "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    );

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step2, container, false);

        // The cast assumes the host is HomePhoneLoginActivity; with no attached activity the bare
        // layout is returned with no pickers or listeners set up.
        hostActivity = (HomePhoneLoginActivity) getActivity();
        if (hostActivity == null) return view;

        yearPicker = view.findViewById(R.id.yearPicker);
        monthPicker = view.findViewById(R.id.monthPicker);
        dayPicker = view.findViewById(R.id.dayPicker);
        confirmButton = view.findViewById(R.id.confirmButton);
        backButton = view.findViewById(R.id.backButton);

        setupPickers();

        confirmButton.setOnClickListener(v -> {
            // The year picker holds an index, so its text is read back from the displayed values;
            // value 24, for example, gives "1378".
            String selectedYear = yearPicker.getDisplayedValues()[yearPicker.getValue()];
            String selectedMonth = MONTHS.get(monthPicker.getValue());
            // Day values are real days padded to two digits, while the month number is the index
            // plus one, so index 10 and day 9 give a finalDate like "1378 / 11 / 09".
            String selectedDay = String.format("%02d", dayPicker.getValue());
            String monthNumber = String.format("%02d", monthPicker.getValue() + 1);

            String finalDate = selectedYear + " / " + monthNumber + " / " + selectedDay;

            // ارسال نتیجه به فرگمنت اول
            Bundle result = new Bundle();
            result.putString("fullDate", finalDate);
            result.putString("year", selectedYear);
            result.putString("month", monthNumber);
            result.putString("day", selectedDay);
            // A listener registered for "datePickerResult" on the same fragment manager receives
            // this bundle; the full date and its three parts are all strings.
            getParentFragmentManager().setFragmentResult("datePickerResult", result);

            // Refills the step-one field from the id that onPause saved; if the fragment, its view
            // or the field is missing, the field is left as it is and only the pop happens.
            Fragment fragment = getParentFragmentManager().findFragmentByTag("step1");
            if (fragment instanceof RegisterStep1Fragment) {
                String savedNationalId = hostActivity.registrationData.getString("temp_national_id", "");
                if (fragment.getView() != null) {
                    EditText nationalIdEditText = fragment.getView().findViewById(R.id.national_id_input);
                    if (nationalIdEditText != null) {
                        nationalIdEditText.setText(savedNationalId);
                    }
                }
            }

            getParentFragmentManager().popBackStack();
        });

        backButton.setOnClickListener(v -> {
            Fragment fragment = getParentFragmentManager().findFragmentByTag("step1");
            if (fragment instanceof RegisterStep1Fragment) {
                String savedNationalId = hostActivity.registrationData.getString("temp_national_id", "");
                if (fragment.getView() != null) {
                    EditText nationalIdEditText = fragment.getView().findViewById(R.id.national_id_input);
                    if (nationalIdEditText != null) {
                        nationalIdEditText.setText(savedNationalId);
                    }
                }
            }
            getParentFragmentManager().popBackStack();
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves whatever the step-one field holds now, so the confirm and back handlers can
        // restore it; if the field can't be found nothing is written and any earlier value stays.
        Fragment fragment = getParentFragmentManager().findFragmentByTag("step1");
        if (fragment instanceof RegisterStep1Fragment) {
            if (fragment.getView() != null) {
                EditText nationalIdEditText = fragment.getView().findViewById(R.id.national_id_input);
                if (nationalIdEditText != null) {
                    String currentNationalId = nationalIdEditText.getText().toString();
                    hostActivity.registrationData.putString("temp_national_id", currentNationalId);
                }
            }
        }
    }

    /**
     * Fills the three pickers and ties the day range to the month; it reads the picker fields, so
     * it must run after onCreateView assigns them.
     */
    public final void setupPickers() {
        List<String> years = new ArrayList<>();
        // Years are listed newest first for 100 entries, so picker index i shows 1402 - i, from
        // 1402 at index 0 to 1303 at index 99.
        int currentShamsiYear = 1402;
        for (int i = 0; i < 100; i++) {
            years.add(String.valueOf(currentShamsiYear - i));
        }
        yearPicker.setMinValue(0);
        yearPicker.setMaxValue(years.size() - 1);
        yearPicker.setDisplayedValues(years.toArray(new String[0]));
        yearPicker.setValue(24); // سال 1378

        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(MONTHS.size() - 1);
        monthPicker.setDisplayedValues(MONTHS.toArray(new String[0]));
        monthPicker.setValue(10); // بهمن

        // Days are real day numbers, not indices, unlike the year and month pickers. The preselected
        // month, Bahman, has 30 days.
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(30);
        dayPicker.setValue(9);

        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Month indices 0–5 allow 31 days, 6–10 allow 30 and 11 allows 29. This runs only on
            // user changes, so the maximum for the initial setValue(10) is set above.
            if (newVal <= 5) { // فروردین تا شهریور
                // Lowering the maximum makes NumberPicker pull a higher current day down to it, so
                // day 31 becomes 30 when the month index moves from 5 to 6.
                dayPicker.setMaxValue(31);
            } else if (newVal <= 10) { // مهر تا بهمن
                dayPicker.setMaxValue(30);
            } else { // اسفند (برای سال‌های غیر کبیسه)
                dayPicker.setMaxValue(29);
            }
        });
    }
}
