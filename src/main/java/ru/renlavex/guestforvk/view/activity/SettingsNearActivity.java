/*
 * Edits the nearby-search filter: sex, an age range, busy and closedLs flags, and a name. It loads
 * the saved values from FilterPreferences into the widgets. On the Done menu item it writes them
 * back and asks the shared SearchNearHeap to apply the filter. The two sex switches keep at least
 * one checked, so the state maps to man, girl or all. The age range is a RangeSeekBar built in
 * code, and its listeners mirror the selected bounds into two text views.
 */
package ru.renlavex.guestforvk.view.activity;

import android.os.Bundle;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rey.material.widget.Switch;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.FilterPreferences;
import ru.renlavex.guestforvk.preferences.SearchNearHeap;
import ru.renlavex.guestforvk.utils.RangeSeekBar;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.adapter.AutoCompleteAdapter;

public class SettingsNearActivity extends BaseActivity {

    private AutoCompleteAdapter adapter;
    private RangeSeekBar<Integer> seekBar;
    private SearchNearHeap searchHeap;
    EditText nameET;
    TextView minAgeValue;
    TextView maxAgeValue;
    Switch femaleSW;
    Switch maleSW;
    Switch closedLSSW;
    Switch busySW;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d("onCreate SettingsNearActivity");
        setContentView(R.layout.activity_near_settings);
        maleSW = findViewById(R.id.maleSW);
        femaleSW = findViewById(R.id.femaleSW);
        busySW = findViewById(R.id.busySW);
        closedLSSW = findViewById(R.id.closedLSSW);
        minAgeValue = findViewById(R.id.minAgeValue);
        maxAgeValue = findViewById(R.id.maxAgeValue);
        nameET = findViewById(R.id.nameET);

        searchHeap = SearchNearHeap.getInstance();
        initToolBar();
        setupUI();
    }

    private void setupUI() {

        // Unchecking one sex switch forces the other on, so these listeners never leave both off;
        // saveProperties relies on this mapping.
        maleSW.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (!checked) {
                    femaleSW.setChecked(true);
                }
            }

        });

        femaleSW.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (!checked) {
                    maleSW.setChecked(true);
                }
            }

        });

        // The seek bar must exist before fillData, which sets its selected values.
        setupAgeSeekBar();
        fillData();
    }

    private void fillData() {
        // Any stored value other than SEX_MAN or SEX_GIRL, SEX_ALL included, checks both switches.
        if (FilterPreferences.getSexType(getApplicationContext()) == FilterPreferences.SEX_MAN) {
            maleSW.setChecked(true);
        } else if (FilterPreferences.getSexType(getApplicationContext()) == FilterPreferences.SEX_GIRL) {
            femaleSW.setChecked(true);
        } else {
            maleSW.setChecked(true);
            femaleSW.setChecked(true);
        }
        busySW.setChecked(FilterPreferences.getBusy(getApplicationContext()));
        closedLSSW.setChecked(FilterPreferences.getClosedLs(getApplicationContext()));
        seekBar.setSelectedMinValue(FilterPreferences.getAgeFrom(getApplicationContext()));
        seekBar.setSelectedMaxValue(FilterPreferences.getAgeTo(getApplicationContext()));
        minAgeValue.setText("" + FilterPreferences.getAgeFrom(getApplicationContext()));
        maxAgeValue.setText("" + FilterPreferences.getAgeTo(getApplicationContext()));
        nameET.setText(FilterPreferences.getName(getActivity()));
    }

    private void setupAgeSeekBar() {
        ViewGroup seekBarInLL = findViewById(R.id.seekBarInLL);
        // The bar is created in code between AGE_MIN and AGE_MAX and added into seekBarInLL.
        seekBar = new RangeSeekBar<Integer>(FilterPreferences.AGE_MIN, FilterPreferences.AGE_MAX, getApplicationContext());
        // Both listeners copy the selected bounds into the two labels, one during drag events and
        // one on value changes.
        seekBar.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                minAgeValue.setText("" + seekBar.getSelectedMinValue());
                maxAgeValue.setText("" + seekBar.getSelectedMaxValue());
                return false;
            }
        });
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                minAgeValue.setText(minValue.toString());
                maxAgeValue.setText(maxValue.toString());
            }
        });
        seekBarInLL.addView(seekBar);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Values are saved before applyFilterUsers is called, so the filter runs after the new
        // settings are stored.
        if (id == R.id.done) {
            saveProperties();
            finish();
            searchHeap.applyFilterUsers();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveProperties() {
        FilterPreferences.setName(getApplicationContext(), nameET.getText().toString());
        // Male off maps to SEX_GIRL, female off maps to SEX_MAN, and both on maps to SEX_ALL,
        // checked in that order.
        if (!maleSW.isChecked()) {
            FilterPreferences.setSexType(getApplicationContext(), FilterPreferences.SEX_GIRL);
        } else if (!femaleSW.isChecked()) {
            FilterPreferences.setSexType(getApplicationContext(), FilterPreferences.SEX_MAN);
        } else {
            FilterPreferences.setSexType(getApplicationContext(), FilterPreferences.SEX_ALL);
        }
        FilterPreferences.setAgeFrom(getApplicationContext(), seekBar.getSelectedMinValue());
        FilterPreferences.setAgeTo(getApplicationContext(), seekBar.getSelectedMaxValue());
        FilterPreferences.setBusy(getApplicationContext(), busySW.isChecked());
        FilterPreferences.setClosedLs(getApplicationContext(), closedLSSW.isChecked());
    }
}
