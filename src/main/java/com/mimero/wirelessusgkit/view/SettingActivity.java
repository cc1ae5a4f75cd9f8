/*
 * Lets the user pick the probe's Wi-Fi channel from the 2.4 GHz or 5 GHz list chosen by the
 * caller, and switch the information overlay on or off. Cancel closes without setting a result, so
 * the caller gets RESULT_CANCELED. OK applies the overlay through the fragment at once and hands
 * the channel back.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimero.wirelessusgkit.R;

import java.util.Arrays;
import java.util.List;

/**
 * The settings screen: the probe's Wi-Fi channel among its band's channels (extras "channel" and
 * "is5g") and the image information overlay (extra "information"). OK applies the overlay and
 * returns RESULT_OK with the chosen "channel"; the fragment sends it to the probe.
 */
public class SettingActivity extends Activity {
    /**
     * Offered when the is5g extra is false or absent.
     */
    private static final List<Integer> CHANNELS_24 = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
    /**
     * Offered when is5g is true; a 2.4 GHz channel passed in is not found in this list.
     */
    private static final List<Integer> CHANNELS_5 = Arrays.asList(149, 153, 157, 161, 165);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        Intent intent = getIntent();
        boolean is5g = intent.getBooleanExtra("is5g", false);
        List<Integer> channels = is5g ? CHANNELS_5 : CHANNELS_24;
        ((TextView) findViewById(R.id.setting_channel_label)).setText(is5g ? R.string.channel_5g : R.string.channel_24g);

        final Spinner channel = (Spinner) findViewById(R.id.setting_channel);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, channels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channel.setAdapter(adapter);
        // A channel that is not in the list, or a missing extra, gives indexOf −1, so the first
        // entry is selected; channel 36 on 5 GHz selects 149.
        channel.setSelection(Math.max(0, channels.indexOf(intent.getIntExtra("channel", 0))));

        final CompoundButton information = (CompoundButton) findViewById(R.id.setting_information);
        // The overlay is on when the caller passes no extra.
        information.setChecked(intent.getBooleanExtra("information", true));

        ((Button) findViewById(R.id.setting_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is applied here, only on OK, rather than left to the caller.
                WirelessUSGFragment.setImageShowInformation(information.isChecked());
                // The spinner holds Integer items, so the selected one goes back as an int extra.
                setResult(RESULT_OK, new Intent().putExtra("channel", (Integer) channel.getSelectedItem()));
                finish();
            }
        });
        ((Button) findViewById(R.id.setting_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
