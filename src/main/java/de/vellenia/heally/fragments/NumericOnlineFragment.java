/*
 * Shows live numeric readings, with one list row per channel. populate reads the OnlineDisplay
 * description from the activity's intent and builds one TChannelView per numeric channel, each
 * with its own DecimalFormat. It indexes these views by channel number and binds them to the list.
 * While the fragment is attached to OnlineActivity, between onResume and onPause,
 * processOnlineData only stores each incoming word in that channel's TKValue. A self-reposting
 * Handler message redraws the list every delayMS, so rows show the latest stored value instead of
 * redrawing on every sample.
 */
package de.vellenia.heally.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.vellenia.heally.R;
import de.vellenia.heally.activities.OnlineActivity;
import de.vellenia.heally.plot.HeallyDataProcessor2;
import de.vellenia.heally.plot.OnlineDisplayXML;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;
import de.vellenia.healthlab.heally.data.TKSignalKindUnits;
import de.vellenia.healthlab.heally.data.TKValue;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NumericOnlineFragment extends Fragment implements HeallyDataProcessor2 {

    /**
     * Redraw period in milliseconds, giving four list refreshes per second.
     */
    public static final long delayMS = 250;
    private static final int WHAT_UI_UPDATE = 3;

    ArrayAdapter<TChannelView> channelArrayAdapter;
    /**
     * Lets processOnlineData find a channel's row by its channel number without scanning the
     * array.
     */
    Map<Integer, TChannelView> channelHash;

    TChannelView[] channelViews;
    private UiUpdateHandler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.numeric_online, container,
                false);
        return view;
    }

    /**
     * Must run after the activity's layout holds NumOnlineListView. satChannels and formatStrings
     * are paired by index, so there must be a format string for every channel.
     */
    public void populate(MasterService masterService) {
        OnlineDisplayXML display = getActivity().getIntent().getParcelableExtra(
                "OnlineDisplay");
        List<TSatChannelDescriptor> satChannels = display
                .getNumericChannels(masterService.getMasterDSC());
        List<String> formatStrings = display
                .getNumericFormats(masterService.getMasterDSC());

        channelHash = new HashMap<>();
        channelViews = new TChannelView[satChannels.size()];
        for (int i = 0; i < channelViews.length; ++i) {
            channelViews[i] = new TChannelView();
            channelViews[i].dsc = satChannels.get(i);
            channelViews[i].formatter = new DecimalFormat(formatStrings.get(i));
            // If two descriptors share a channel number, only the later row is in the hash, and
            // the earlier row never receives data.
            channelHash.put(channelViews[i].dsc.getChannelNr(), channelViews[i]);
        }

        channelArrayAdapter = new ArrayAdapter<NumericOnlineFragment.TChannelView>(
                getActivity(), R.layout.numeric_row, channelViews) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater inflater = getActivity()
                            .getLayoutInflater();
                    view = inflater.inflate(R.layout.numeric_row, parent,
                            false);
                }

                // The adapter reads from the fragment's current array rather than its own copy, so
                // rows always follow the latest populate call.
                if (channelViews != null) {
                    TChannelView vch = channelViews[position];

                    TextView label = (TextView) view
                            .findViewById(R.id.NumericViewSignal),
                            unit = (TextView) view
                                    .findViewById(R.id.NumericViewUnit);
                    unit.setText(TKSignalKindUnits.getSignalUnit(vch.dsc.getbSignalKind()));
                    label.setText(vch.dsc.getChannelLabel());
                    TextView tv = (TextView) view
                            .findViewById(R.id.NumericSignalValue);

                    // Converts the raw reading to a physical value as (raw - offset) / gain. For
                    // example, raw 1500 with offset 500 and gain 2 gives 500.0, which is then
                    // formatted with the channel's pattern.
                    float fval = (vch.kValue.value1 - vch.dsc.getOffset())
                            / vch.dsc.getfGain();
                    tv.setText(vch.formatter.format(fval));

                }
                return view;
            }
        };

        ListView lv = (ListView) this.getActivity().findViewById(
                R.id.NumOnlineListView);
        lv.setAdapter(channelArrayAdapter);
    }

    @Override
    public void processOnlineData(Integer channelID, byte channel, int value) {
        // Data for a channel that is not shown is dropped. Nothing is redrawn here; the new value
        // appears on the next handler tick.
        TChannelView ch = channelHash.get(channelID);
        if (ch != null) {
            ch.kValue.decodeHLword(channel, value);
        }
    }

    private class TChannelView {
        TSatChannelDescriptor dsc;
        DecimalFormat formatter;
        TKValue kValue = new TKValue();
    }

    @Override
    public void onPause() {
        ((OnlineActivity) getActivity()).detachProcessor(this);
        handler.removeMessages(WHAT_UI_UPDATE);
        super.onPause();
    }

    @Override
    public void onResume() {
        ((OnlineActivity) getActivity()).attachProcessor(this);
        // Starts the redraw loop at once. Each message posts the next one, so a single message
        // keeps it running until onPause removes it.
        handler.sendEmptyMessage(WHAT_UI_UPDATE);
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onResume posts to it; Handler's default constructor
        // binds it to the calling thread's looper.
        handler = new UiUpdateHandler();
    }

    private class UiUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_UI_UPDATE) {

                // The adapter stays null until populate runs, but the loop may start before that,
                // so this guard keeps ticks harmless.
                if (channelArrayAdapter != null)
                    channelArrayAdapter.notifyDataSetChanged();
                // Re-posting only for this message code means one outstanding message at a time
                // drives the loop.
                sendEmptyMessageDelayed(WHAT_UI_UPDATE, delayMS);
            }
        }
    }
}
