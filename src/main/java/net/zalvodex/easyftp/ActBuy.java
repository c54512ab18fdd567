package net.zalvodex.easyftp;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.StatusBarActivity;

/**
 * The upgrade screen that the Upgrade actions open. No purchase is made here: it shows the
 * transfer allowance that remains and what upgrading would lift. The unlock flag is only read.
 */
public class ActBuy extends StatusBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_buy);

        setTitle(R.string.upgrade);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((App) getApplication()).resumeLock(this);

        // Read on every resume, so a transfer that ran meanwhile shows in the figure.
        TextView allowance = (TextView) findViewById(R.id.txt_available);
        if (SettingsStore.isUnlockEnabled(this)) {
            allowance.setText(R.string.upgrade_unlocked);
        } else {
            allowance.setText(getString(R.string.available_bytes, AppUtils.formatFileSize(SettingsStore.getStorageLimit(this))));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((App) getApplication()).onBackgrounded();
    }
}
