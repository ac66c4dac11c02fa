/*
 * Draws live signal plots for each channel the host activity's online-display description names,
 * using an androidplot chart and a render surface per plot. onCreate must run before
 * createDataSources, and the fragment's view must already exist, because that method fills the map
 * and lists made in onCreate and adds views to the inflated layout. Incoming samples reach
 * processOnlineData and go, by channel number, to the surface view that owns that channel. Between
 * onResume and onPause the fragment is registered with the activity, and a handler asks every
 * surface to redraw every 50 ms.
 */
package de.vellenia.heally.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidplot.Plot;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

import de.vellenia.heally.R;
import de.vellenia.heally.activities.OnlineActivity;
import de.vellenia.heally.opengles.PlotSurfaceView;
import de.vellenia.heally.plot.FastChannelXYDataSource;
import de.vellenia.heally.plot.HeallyDataProcessor2;
import de.vellenia.heally.plot.OnlineDisplayXML;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;
import de.vellenia.healthlab.heally.data.THeallyDataProcessor;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlotFragment extends Fragment implements HeallyDataProcessor2{

	/**
	 * Copy-on-write list, so the render loop walks a snapshot and a plot added during a pass does
	 * not break the iteration.
	 */
	private List<PlotSurfaceView> plotSurfaceList;
	private List<XYPlot> xyPlotList;
	private static final int WHAT_UI_UPDATE = 1;
	private UiUpdateHandler handler;
	public final static long delayMS = 50;
	/**
	 * Maps a channel number to the surface view that draws it; filled only in createDataSources.
	 */
	private Map<Integer,THeallyDataProcessor> processorMap;
	
	public PlotFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.plottest, container, false);
		return view;
	}

	/**
	 * Styles one chart: integer domain labels, no border, black grid with dark-gray lines, and a
	 * range label column of zero width.
	 */
	private void setupPlot(XYPlot dynamicPlot) {
		DecimalFormat df = new DecimalFormat("0");
		dynamicPlot.getGraphWidget().setDomainValueFormat(df);
		dynamicPlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
		dynamicPlot.getLegendWidget().setPaddingBottom(3);
		dynamicPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
		dynamicPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.DKGRAY);
		dynamicPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.DKGRAY);
		dynamicPlot.setGridPadding(5, 0, 5, 0);

		dynamicPlot.setDomainStepMode(XYStepMode.SUBDIVIDE);
		dynamicPlot.setDomainLabel("signal");
		dynamicPlot.setRangeLabel("data");
		dynamicPlot.setTicksPerDomainLabel(15);
		dynamicPlot.setTicksPerRangeLabel(30);

		dynamicPlot.getGraphWidget().setRangeLabelWidth(0);
	}
	
	/**
	 * Builds one chart-and-surface pair per plot that has at least one channel. It registers each
	 * channel with both the chart series and the surface view.
	 */
	public void createDataSources(MasterService masterService) {

		Intent intent = getActivity().getIntent();
		OnlineDisplayXML xml = intent.getParcelableExtra(
				"OnlineDisplay");
		// With zero plots nothing is added, and no channel gets a processor, so all incoming data
		// is dropped.
		int numPlots = xml.getNumPlots();
		//this view contains a series of surface views, for the varying signal sources per graph.
		if (numPlots >= 1){
			ViewGroup root = (ViewGroup) getView().findViewById(R.id.dynamicPlotLayout);
			for (int plotNum = 0; plotNum < numPlots; plotNum++) {
				List<TSatChannelDescriptor> satChann = xml.getPlotChannels(
						masterService.getMasterDSC(),plotNum);
				// A plot whose channel list is empty gets no view at all.
				if (satChann.size() >= 1) {
					ViewGroup vg = (ViewGroup) getActivity().getLayoutInflater().inflate(
							R.layout.surfacetest, null);
					XYPlot dynamicPlot = (XYPlot) vg.findViewById(R.id.dynamicPlot2);
					// Zero height with weight 1 lets a LinearLayout parent split its height
					// evenly, so three plots each take a third.
					vg.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
					
					root.addView(vg);
					
					PlotSurfaceView plotSView = (PlotSurfaceView) vg.findViewById(R.id.PlotSurface1);
					setupPlot(dynamicPlot); 
					
            		int seconds = xml.getPlotSeconds(plotNum);
            		int nPixels = 1000;
            		for(int i=0;i<satChann.size();i++){
                    	TSatChannelDescriptor tSatChannelDescriptor = satChann.get(i);
                    	int color = xml.getPlotColor(plotNum, i);
                    	LineAndPointFormatter seriesFormat = new LineAndPointFormatter(color,
      							null, Color.rgb(0, 0, 80), null);
                    	seriesFormat.setFillPaint(null);
      					FastChannelXYDataSource source = new FastChannelXYDataSource(
      							tSatChannelDescriptor.getChannelLabel(),
      							tSatChannelDescriptor,seconds,nPixels);
                    	
                    	//add a new series' to the xyPlot:
                    	dynamicPlot.addSeries(source, seriesFormat);
      					plotSView.addDataChannel(tSatChannelDescriptor,seconds,color);
                    	
      					// If a channel number appears in more than one plot, the later plot's
      					// surface replaces the earlier one here.
      					processorMap.put(tSatChannelDescriptor.getChannelNr(), 
      							plotSView);
                    }
            		xyPlotList.add(dynamicPlot);
            		plotSurfaceList.add(plotSView);
				}
			}
		}
	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	
	/**
	 * Data for channels with no entry in the map is ignored.
	 */
	@Override
	public void processOnlineData(Integer channelID, byte channel, int value) {
		THeallyDataProcessor proc = processorMap.get(channelID);
		if (proc != null)
			proc.processOnlineData(channel, value);
	}

	@Override
	public void onPause() {
		((OnlineActivity)getActivity()).detachProcessor(this); //clears me from singleton interface
		// Dropping the queued message stops the redraw loop; otherwise it would keep requesting
		// renders while paused.
		handler.removeMessages(WHAT_UI_UPDATE);
		for(PlotSurfaceView pview: plotSurfaceList){
			pview.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		((OnlineActivity)getActivity()).attachProcessor(this); //registers me with singleton interface
		// Starts the redraw loop at once; the handler then reschedules itself.
		handler.sendEmptyMessage(WHAT_UI_UPDATE);
		for(PlotSurfaceView pview: plotSurfaceList){
			pview.onResume();
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new UiUpdateHandler();

		// Map and lists are created here, not in createDataSources, so they exist before any plots
		// are added.
		processorMap = new HashMap<Integer,THeallyDataProcessor>();
		xyPlotList = new ArrayList<XYPlot>();
		plotSurfaceList = new CopyOnWriteArrayList<PlotSurfaceView>();
	}
	
	/**
	 * Redraw loop: each message renders every surface and queues the next one.
	 */
	private class UiUpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_UI_UPDATE) {
				for(PlotSurfaceView plotS : plotSurfaceList){
					plotS.requestRender();
				}
				// A 50 ms delay gives about 20 redraws per second until onPause removes the
				// pending message.
				sendEmptyMessageDelayed(WHAT_UI_UPDATE, delayMS);
			}
		}

	}
}
