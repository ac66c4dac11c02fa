/*
 * Lets the user pick an online display definition from a list. populateList starts ProcessXMLTask,
 * which parses every XML file whose name ends in ".display" with xmlFromStream. It reads, in
 * order: the app assets, displays.zip in the external config directory, displays.zip in the
 * private config directory, then loose files from the external and the private config directories.
 * Results are keyed by display name, so a later source with the same name replaces an earlier one.
 * onPostExecute sorts the entries by channel count, fills the activity's list view, and on a tap
 * returns the chosen definition with RESULT_OK and finishes the activity.
 */
package de.vellenia.heally.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.vellenia.heally.R;
import de.vellenia.heally.plot.OnlineDisplayXML;
import de.vellenia.heally.service.MasterService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SelectOnlineDisplayFragment extends Fragment {
	private static final String TAG = SelectOnlineDisplayFragment.class
			.getName();
	/**
	 * Used both as a subdirectory of the external files directory and as the name passed to getDir
	 * for private storage.
	 */
	public static final String CONFIG_DIR = "config";

	/**
	 * One list entry: name fills the first row line, info the second, numChannelsAvail drives
	 * filtering and sorting, and xml is what a tap returns.
	 */
	private class DisplayInfo {
		String info;
		String name;
		int numChannelsAvail;
		OnlineDisplayXML xml;
	}

	/**
	 * Entries must have strictly more channels than this, so a display with 1 available channel is
	 * dropped and one with 2 is kept.
	 */
	public static final int DF_MIN_CHANNELS = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.selectdisplayfrag, container, false);

		return view;
	}

	/**
	 * Read OnlineDisplayXML definition from a raw resource by finding and
	 * resolving the document in the XML file.
	 * 
	 * @param resid
	 *            id of the raw resource-
	 * @return the OnlineDisplayXML if successfull else 'null'
	 */
	public OnlineDisplayXML xmlFromResource(int resid) {
		// Stays null when any caught exception occurs; the exception is only printed, so callers
		// must check for null.
		OnlineDisplayXML xml = null;

		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = db.parse(getResources().openRawResource(resid));
			xml = new OnlineDisplayXML(doc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return xml;
	}

	/**
	 * Read OnlineDisplayXML definition from assets or external storage.
	 * 
	 * @param stream
	 *            file stream to read from
	 * @return the OnlineDisplayXML if successfull else 'null'
	 */
	public OnlineDisplayXML xmlFromStream(InputStream stream) {
		// On success or failure the finally block closes the stream, so callers that pass asset,
		// zip-entry or file streams do not close them.
		OnlineDisplayXML xml = null;

		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = db.parse(stream);
			xml = new OnlineDisplayXML(doc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return xml;
	}

	/**
	 * Runs on the service given to populateList, which is used only for its master descriptor when
	 * counting channels.
	 */
	private class ProcessXMLTask extends
			AsyncTask<MasterService, Integer, Map<String, DisplayInfo>> {
		/**
		 * Spinner created in onPreExecute and dismissed in onPostExecute or onCancelled.
		 */
		Dialog dialog;
		// Taken when the task starts: the fragment loses its activity when the screen is left.
		Activity activity;

		@Override
		protected Map<String, DisplayInfo> doInBackground(
				MasterService... params) {
			MasterService masterService = params[0];

			AssetManager assetManager = activity.getResources().getAssets();
			Map<String, DisplayInfo> infoMap = new HashMap<String, SelectOnlineDisplayFragment.DisplayInfo>();
			// matches() needs the whole name to fit, so "ecg.display" is accepted and
			// "ecg.display.bak" is not.
			Pattern p = Pattern.compile(".*\\.display");
			try {
				// Lists only the top level of the assets, so definitions in asset subfolders are
				// not found.
				String[] rawFiles = assetManager.list("");

				for (String rawname : rawFiles) {
					if (p.matcher(rawname).matches()) {
						DisplayInfo info = new DisplayInfo();

						OnlineDisplayXML xml = xmlFromStream(assetManager
								.open(rawname));
						if (xml != null) {
							info.name = xml.getDisplayName();
							// Asset displays count numeric channels plus each plot's channels; for
							// example, 3 numeric channels and plots of 2 and 1 channels give 6.
							int num = xml.getNumericChannels(
									masterService.getMasterDSC()).size();
							int nPlots = 0;
							for (int i = 0; i < xml.getNumPlots(); i++)
								nPlots += xml.getPlotChannels(
										masterService.getMasterDSC(), i).size();
							info.numChannelsAvail = num + nPlots;
							// The second line shows the numeric channel count and the number of
							// active plot channels, not the total used for sorting.
							info.info = String
									.format(activity.getString(R.string.display_channels_avail),
											num,
											xml.getNumActivePlotsChannels(masterService
													.getMasterDSC()));
							info.xml = xml;
							if (info.numChannelsAvail > DF_MIN_CHANNELS)
								infoMap.put(info.name, info);
						}
					}
				}

				List<File> listFiles = new ArrayList<File>();
				String state = Environment.getExternalStorageState();
				// Without mounted external storage only the external part is skipped; the private
				// config directory below is still scanned.
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					File externalStorage = activity.getExternalFilesDir(null);
					// getExternalFilesDir can return null, in which case internal app storage
					// serves as the base instead.
					if(externalStorage == null)
						externalStorage = activity.getFilesDir();
					File config = new File(externalStorage.getAbsolutePath(),
							CONFIG_DIR);
					if (!config.exists()) {
						Log.i(TAG, "Create dir: " + config.getAbsolutePath());
						// A failed mkdirs is only logged; the zip exists check and the null check
						// on listFiles then find nothing, so the scan goes on.
						if (!config.mkdirs()) {
							Log.e(TAG, String.format(
									activity.getString(R.string.mk_data_dir_failed),
									config.getAbsolutePath()));
						}
					} else {
						Log.i(TAG, "Using config: " + config.getAbsolutePath());
					}
					
					File zipFile = new File(config, "displays.zip");
					if(zipFile.exists()) {
						Log.i(TAG, "Using Zipfile: " + zipFile.getAbsolutePath());
						ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
						Enumeration<? extends ZipEntry> zFiles = zip.entries();
						while(zFiles.hasMoreElements()) {
							ZipEntry entry = zFiles.nextElement();
							// Entry names include their path inside the archive, and ".*" also
							// matches "/", so "sub/a.display" is accepted too.
							if(p.matcher(entry.getName()).matches()) {
								DisplayInfo info = new DisplayInfo();

								OnlineDisplayXML xml = xmlFromStream(zip.getInputStream(entry));
								if (xml != null) {
									info.name = xml.getDisplayName();
									// Zip entries are counted with getAllChannels, unlike assets
									// and loose files, which add numeric and per-plot channels.
									int num = xml.getAllChannels(masterService.getMasterDSC()).size();
									info.numChannelsAvail = num;
									info.info = String
											.format(activity.getString(R.string.display_channels_avail),
													xml.getNumericChannels(
															masterService
																	.getMasterDSC())
															.size(),
													xml.getNumActivePlotsChannels(masterService
															.getMasterDSC()));
									info.xml = xml;
									if (info.numChannelsAvail > DF_MIN_CHANNELS)
										infoMap.put(info.name, info);
								}
							}							
						}
						zip.close();
					}

					// Loose external files are only collected here; they are parsed below together
					// with the private ones, after both zips.
					File[] files = config.listFiles(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							return p.matcher(filename).matches();
						}
					});
					if (files != null) {
						for (File file : files) {
							listFiles.add(file);
						}
					}

				} else {
					Log.i(TAG, "SD card not available?");
				}

				File config = activity.getDir(CONFIG_DIR,
						Context.MODE_PRIVATE);
				if (!config.exists()) {
					Log.i(TAG, "Create dir: " + config.getAbsolutePath());
					if (!config.mkdirs()) {
						Log.e(TAG, String.format(
								activity.getString(R.string.mk_data_dir_failed),
								config.getAbsolutePath()));
					}
				} else {
					Log.i(TAG, "Using config: " + config.getAbsolutePath());
				}
				
				
				// Same handling as the external displays.zip, applied to the private config
				// directory.
				File zipFile = new File(config, "displays.zip");
				if(zipFile.exists()) {
					Log.i(TAG, "Using Zipfile: " + zipFile.getAbsolutePath());
					ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
					Enumeration<? extends ZipEntry> zFiles = zip.entries();
					while(zFiles.hasMoreElements()) {
						ZipEntry entry = zFiles.nextElement();
						if(p.matcher(entry.getName()).matches()) {
							DisplayInfo info = new DisplayInfo();

							OnlineDisplayXML xml = xmlFromStream(zip.getInputStream(entry));
							if (xml != null) {
								info.name = xml.getDisplayName();
								int num = xml.getAllChannels(masterService.getMasterDSC()).size();
								info.numChannelsAvail = num;
								info.info = String
										.format(activity.getString(R.string.display_channels_avail),
												xml.getNumericChannels(
														masterService
																.getMasterDSC())
														.size(),
												xml.getNumActivePlotsChannels(masterService
														.getMasterDSC()));
								info.xml = xml;
								if (info.numChannelsAvail > DF_MIN_CHANNELS)
									infoMap.put(info.name, info);
							}
						}							
					}
					zip.close();
				}
				
				// The name filter is applied in the loop here rather than through a
				// FilenameFilter, with the same effect.
				File[] files = config.listFiles();
				if (files != null) {
					for (File file : files) {
						if (p.matcher(file.getName()).matches())
							listFiles.add(file);
					}
				}

				// External files come first in the list, so a private file with the same display
				// name overwrites the external entry.
				files = listFiles.toArray(new File[listFiles.size()]);
				if (files != null) {
					for (File file : files) {
						try {
							DisplayInfo info = new DisplayInfo();

							// If parsing fails, xml is null and the next call throws; the catch
							// below skips that file and the rest are still read.
							OnlineDisplayXML xml = xmlFromStream(new FileInputStream(
									file));
							info.name = xml.getDisplayName();
							int num = xml.getNumericChannels(
									masterService.getMasterDSC()).size();
							for (int i = 0; i < xml.getNumPlots(); i++)
								num += xml.getPlotChannels(
										masterService.getMasterDSC(), i).size();
							info.numChannelsAvail = num;
							info.info = String
									.format(activity.getString(R.string.display_channels_avail),
											xml.getNumericChannels(
													masterService
															.getMasterDSC())
													.size(),
											xml.getNumActivePlotsChannels(masterService
													.getMasterDSC()));
							info.xml = xml;
							if (info.numChannelsAvail > DF_MIN_CHANNELS)
								infoMap.put(info.name, info);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			return infoMap;
		}

		@Override
		protected void onPostExecute(final Map<String, DisplayInfo> result) {
			// The adapter, list view and result all need the activity, so nothing is shown once it
			// is gone.
			if (getActivity() == null) // the screen was left
				return;
			List<DisplayInfo> channelList = new ArrayList<DisplayInfo>();
			channelList.addAll(result.values());
			// Sorts by numChannelsAvail in descending order; Collections.sort is stable, so ties
			// keep the map's iteration order.
			Collections.sort(channelList, new Comparator<DisplayInfo>() {

				@Override
				public int compare(DisplayInfo object1, DisplayInfo object2) {
					if (object1.numChannelsAvail > object2.numChannelsAvail)
						return -1;
					if (object1.numChannelsAvail < object2.numChannelsAvail)
						return 1;
					return 0;
				}
			});
			// channelList holds exactly result.size() entries, so the loop copies all of them and
			// never reaches the break.
			DisplayInfo[] infoArray = new DisplayInfo[result.size()];
			int i = 0;
			for (DisplayInfo info : channelList) {
				if (i < infoArray.length)
					infoArray[i++] = info;
				else
					break;
			}

			// The single-choice layout passed here is never used, because getView inflates
			// two_line_list_item and reuses convertView when one is offered.
			final ArrayAdapter<DisplayInfo> adapter = new ArrayAdapter<DisplayInfo>(
					getActivity(), android.R.layout.simple_list_item_single_choice,
					infoArray) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = convertView;
					if (view == null) {
						LayoutInflater inflater = getActivity()
								.getLayoutInflater();
						view = inflater.inflate(
								android.R.layout.two_line_list_item, parent,
								false);
					}

					DisplayInfo info = getItem(position);

					TextView tv1 = (TextView) view
							.findViewById(android.R.id.text1);
					tv1.setText(info.name);

					TextView tv2 = (TextView) view
							.findViewById(android.R.id.text2);
					tv2.setText(info.info);

					return view;
				}
			};

			// The list is looked up through the activity, so the fragment's layout must already be
			// attached when the task finishes.
			ListView listView = (ListView) getActivity().findViewById(
					R.id.selectDisplayList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long id) {
					DisplayInfo info = adapter.getItem(pos);
					Intent intent = new Intent();
					// The caller reads the chosen definition from the result intent under the key
					// "OnlineDisplay".
					intent.putExtra("OnlineDisplay", info.xml);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});

			// The spinner is dismissed only after the list and its click handler are in place.
			dialog.dismiss();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Captured on the UI thread before doInBackground, which uses it for assets, strings
			// and directories.
			activity = getActivity();
			dialog = new ProgressDialog(activity,
					ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(R.string.select_display);
			dialog.show();
		}
	}

	/**
	 * Each call starts a new task with its own spinner; AsyncTask requires execute to be called on
	 * the UI thread.
	 */
	public void populateList(MasterService masterService) {

		new ProcessXMLTask().execute(masterService);
	}

}
