/*
 * Hosts a plot fragment and, once MasterServiceActivity reports the service connected, hands the
 * service to it so it can create its data sources, if the layout contains that fragment.
 */
package de.vellenia.heally.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import de.vellenia.heally.R;
import de.vellenia.heally.fragments.PlotFragment;

public class PlotFragmentActivity extends MasterServiceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plotactivity);
    }

    @Override
    public void onMasterServiceConnect() {
        FragmentManager fm = getSupportFragmentManager();

        PlotFragment pFragment = (PlotFragment) fm.findFragmentById(R.id.onlineplotfragment);

        if (pFragment != null) {
            pFragment.createDataSources(masterService);
        }
    }
}
