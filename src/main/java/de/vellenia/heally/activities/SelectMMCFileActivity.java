/*
 * Lists the data files stored on a master device's memory card and copies chosen ones into a local
 * directory. Once the bound MasterService connects, ListFilesTask reads the master's directory
 * into mmcFiles. That list backs the list adapter and is retained across configuration changes.
 * Clicks, the context menu and the options menu hand DirEntry objects to ReadFileAsyncTask, which
 * opens each file on the master, pulls it in block requests whose size grows on success and halves
 * on failure, and writes it under the directory from getDestDir. DeleteFileAsyncTask erases a file
 * on the master, and GetLogfileTask packs the master's LOGMSG files into one zip.
 */
package de.vellenia.heally.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import de.vellenia.heally.R;
import de.vellenia.heally.service.MasterService;
import de.vellenia.healthlab.heally.comm.DirEntry;
import de.vellenia.healthlab.heally.comm.TDSC_Master;
import de.vellenia.healthlab.heally.comm.TMasterController;
import de.vellenia.healthlab.heally.comm.TRCMasterCommand;
import de.vellenia.healthlab.heally.comm.TSimpleMasterCommand;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_Cmd;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_LineStatus;
import de.vellenia.healthlab.heally.intf.MasterCmdData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Show the Dir Entries from the master in a list
 * 
 */
public class SelectMMCFileActivity extends ListActivity {
	/**
	 * Upper bound for the adaptive number of blocks requested per read; both read loops raise
	 * their count by one per successful read until it reaches this value.
	 */
	public static final int	DF_MAX_BLOCKS	= 240;
	private static final String TAG = SelectMMCFileActivity.class.getName();
	/**
	 * Binding callback; its onServiceConnected triggers the first list build, so the directory
	 * listing waits for the service binding.
	 */
	private ServiceConnection	serviceConnectionMaster;
	private MasterService		masterService;
	/**
	 * Entries shown in the list, in adapter order: positions from clicks and context menus index
	 * straight into it. It is handed back by onRetainNonConfigurationInstance, replaced by
	 * ListFilesTask and shortened on delete.
	 */
	List<DirEntry> mmcFiles;
	
	/**
	 * Entry chosen for deletion from the context menu; the delete dialog's message and OK handler
	 * both read it.
	 */
	private DirEntry deleteEntry;
	
	public static final int	DIALOG_DELETE	= 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.serviceConnectionMaster = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				masterService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
		        // This is called when the connection with the service has been
				// established, giving us the service object we can use to
				// interact with the service. Because we have bound to a explicit
				// service that we know is running in our own process, we can
				// cast its IBinder to a concrete class and directly access it.
				masterService = ((MasterService.LocalBinder) service).getService();
				// The list is built only now, because a missing list has to be read from the
				// master through the service.
				createArrayList();
			}
		};

		// After a configuration change this returns the list kept by
		// onRetainNonConfigurationInstance, so createArrayList reuses it instead of querying the
		// master again; on a fresh start it is null.
		mmcFiles = (List<DirEntry>) getLastNonConfigurationInstance();
		
		// Long-pressing an entry opens the popup built in onCreateContextMenu.
		registerForContextMenu(getListView());
		

		// Establish a connection with the service. We use an explicit
		// class name because we want a specific service implementation that
		// we know will be running in our own process (and thus won't be
		// supporting component replacement by other applications).
		bindService(new Intent(this, MasterService.class), this.serviceConnectionMaster,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Das Zielverzeichnis für RawData Dateien bestimmen
	 * 
	 * @return das Zielverzeichnis
	 */
	private File getDestDir() {
		File dir;
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		String studyName = preferences.getString("mmc_study_dir",
				"RawData");

		// The shared external storage root is used only when the preference (default true) allows
		// it and the medium is mounted; otherwise the app-specific external directory is used, and
		// if that is null, the internal files directory.
		if (preferences.getBoolean("mmc_use_publicdir", true)
				&&
			Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			
			File ExternalStorageDir = Environment.getExternalStorageDirectory();
			dir = new File(ExternalStorageDir.getAbsolutePath(), studyName);
		} else {
			File ExternalStorageDir = getExternalFilesDir(null);
			if (ExternalStorageDir == null)
				// wenn kein mmc Speicher verfügbar oder gemountet ist, dann nehme den privaten Bereich
				ExternalStorageDir = getFilesDir();
			dir = new File(ExternalStorageDir.getAbsolutePath(), studyName);
		}		

		// A failed mkdirs only shows a toast; the path is returned anyway.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Toast t = Toast.makeText(this, String.format(getString(R.string.mk_data_dir_failed),
												dir.getAbsolutePath()), Toast.LENGTH_LONG);
				
				t.show();
			}
		}
		return dir;
	}

	/**
	 * Prüft, ob die Datei innerhalb des Verzeichnisses liegt
	 */
	private static boolean isWithinDir(File dir, File file) {
		try {
			// Canonical paths resolve '..' segments, so a name like ../x under /sdcard/RawData
			// resolves to /sdcard/x and fails the prefix test.
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator keeps a sibling such as /sdcard/RawData2/f from matching the
			// base /sdcard/RawData.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			// If either path cannot be resolved, the file is treated as outside the directory.
			return false;
		}
	}

	/**
	 * Starts ListFilesTask to read the master's directory when no list exists yet; otherwise, as
	 * after a configuration change, it shows the retained list at once.
	 */
	protected void createArrayList() {
		if (mmcFiles == null) {
			ListFilesTask listFilesTask = new ListFilesTask();
			// The single null argument is ignored by doInBackground.
			listFilesTask.execute((Integer)null);			
		} else {
			ArrayAdapter<DirEntry> adapter = new ArrayAdapter<DirEntry>(this,
					android.R.layout.simple_list_item_single_choice,
					mmcFiles.toArray(new DirEntry[mmcFiles.size()]));

			setListAdapter(adapter);			
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate.
		unbindService(this.serviceConnectionMaster);
		super.onDestroy();
	}
	
	/**
	 * True from ReadFileAsyncTask.onPreExecute until that task finishes or is cancelled; onPause
	 * and onResume use it to show or clear the blinking-LED notification.
	 */
	private boolean isActive = false;
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The position matches mmcFiles because every adapter is built from that list in the same
		// order.
		DirEntry readFileEntry = mmcFiles.get(position);
		DirEntry Entries[] = {readFileEntry};
		ReadFileAsyncTask readFileTask = new ReadFileAsyncTask();
		readFileTask.execute(Entries);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Keeps the directory list across a configuration change, so onCreate can pick it up
		// without a new master query.
		return mmcFiles;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.selectmmcfilemenu, menu);
		
		// The log zip item is enabled only when satellite 0's CPU hardware value equals 0x3E.
		// masterService is used directly, so the service must be bound by the time the menu is
		// created.
		TDSC_Master dsc = masterService.getMasterDSC();
		menu.findItem(R.id.getMasterLogsZip).setEnabled(dsc.getSatDSC(0).getbCPU_Hardware() == 0x3E);
		
		return true;
	}
	
	/**
	 * Starts one ReadFileAsyncTask for all selected entries. With onlyNewer, an entry is kept only
	 * if its local copy is missing or has a different length. Example: a master size of 1200
	 * against a local file of 1000 bytes is read again, while a local file of 1200 bytes is
	 * skipped.
	 */
	public void readAllMMCfiles(boolean onlyNewer) {
		File destDir = getDestDir();
		
		ArrayList<DirEntry> todoFiles = new ArrayList<DirEntry>(mmcFiles.size());

		if (onlyNewer) {
			for (DirEntry dirEntry:mmcFiles) {
				File dest = new File(destDir, dirEntry.FileName);
				if (dest.exists()) {
					if (dest.length() != dirEntry.FileSize) {
						todoFiles.add(dirEntry);
					}
				} else
					todoFiles.add(dirEntry);
			}
		} else
			todoFiles.addAll(mmcFiles);		
		
		// When nothing is left to read, a dialog says so, titled after the chosen menu action.
		if (todoFiles.size() > 0) {
			ReadFileAsyncTask readFileTask = new ReadFileAsyncTask();
			readFileTask.execute(todoFiles.toArray(new DirEntry[todoFiles.size()]));
		} else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	if (onlyNewer) {
    	        builder.setTitle(R.string.mmc_read_newer);
		        builder.setMessage(getString(R.string.no_new_files_found));
			} else {
				builder.setTitle(R.string.mmc_read_all);
		        builder.setMessage(getString(R.string.no_files_found));				
			}
	        builder.setCancelable(true);
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	            }
	        });
	        AlertDialog alert = builder.create();
	        
	        alert.show();			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Unknown items return false so the framework can handle them; each handled item returns
		// true.
		switch (item.getItemId()) {
		case R.id.mmc_read_newer:
			readAllMMCfiles(true);
			break;
		case R.id.mmc_read_all:
			readAllMMCfiles(false);
			break;
		case R.id.preferences:
			startActivity(new Intent(this, SelectMMCPrefs.class));
			break;
		case R.id.getMasterLogsZip:
			GetLogfileTask task = new GetLogfileTask();
			task.execute();
			break;
		default:
			return false;
		}
		return true;

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		// While a read runs in the background, leaving the activity posts an ongoing,
		// non-clearable notification that blinks the LED blue, 60 ms on and 440 ms off, a 500 ms
		// cycle.
		if (isActive) {
			Log.v(TAG, "Blink LED");
			Notification notification = new Notification();
			notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT
									| Notification.FLAG_NO_CLEAR;
			notification.ledARGB = Color.BLUE;
			notification.ledOnMS = 60;
			notification.ledOffMS = 440;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The string resource id serves as the notification id; onResume, the else branch and
			// ReadFileAsyncTask.onPostExecute cancel it with the same id.
			mNotificationManager.notify(R.string.readdatafrommaster, notification);
			
		} else {
			// evtl. eben gestartete Notification wieder löschen
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(R.string.readdatafrommaster);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Coming back to the front during a read removes the LED notification posted by onPause.
		if (isActive) {		
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(R.string.readdatafrommaster);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info =
		    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    
		switch (item.getItemId()) {
		case R.id.mmcReadFile:
			{
				// Verwende die selbe Methode, wie beim einfachen Click auf den Eintrag
				DirEntry readFileEntry = mmcFiles.get(info.position);
				DirEntry Entries[] = {readFileEntry};
				ReadFileAsyncTask readFileTask = new ReadFileAsyncTask();
				readFileTask.execute(Entries);
			}
			break;
		case R.id.deleteFileFromMaster:
			{
				DirEntry readFileEntry = mmcFiles.get(info.position);
				// deleteEntry must be set before showDialog, because onCreateDialog reads it for
				// the message and the OK action.
				deleteEntry = readFileEntry;
				removeDialog(DIALOG_DELETE);
				showDialog(DIALOG_DELETE);
			}
			break;
		default:
			// Unhandled items fall through to the default handling.
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();

		AdapterView.AdapterContextMenuInfo info =
		    (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The popup's header and read option depend on the long-pressed entry.
		DirEntry entry = mmcFiles.get(info.position);
		
		inflater.inflate(R.menu.mmcfilepopup, menu);		
		
		// wenn Datei schon empfangen wurde, dann macht ein erneutes empfangen nur Sinn wenn sich die Größe geändert hat		
		File dest = getDestDir();
		File f = new File(dest, entry.FileName);
		
		// A local copy with the same length counts as already received, so the first item, the
		// read action, is shown checked and retitled as re-read. A different length or no copy
		// leaves the plain read title.
		if (f.exists() && f.length() == entry.FileSize) {
			menu.getItem(0).setCheckable(true).setChecked(true).setTitle(R.string.mmc_reread_file);
		}
		
		menu.setHeaderTitle(entry.toString());

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_DELETE:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.mmc_deletefile_p);
	        // onCreateDialog runs once per id; the context menu removes the dialog before showing
	        // it, so this message names the entry of each deletion.
	        builder.setMessage(deleteEntry.FileName);
	        builder.setPositiveButton(R.string.OK,
	        				new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	DeleteFileAsyncTask deleteTask = new DeleteFileAsyncTask();
	            	// Erasure on the master runs in the background, while the entry is removed
	            	// from the list and a new adapter is built at once without waiting for the
	            	// erase result. The new adapter keeps list positions aligned with mmcFiles.
	            	deleteTask.execute(deleteEntry);
	                mmcFiles.remove(deleteEntry);
	            	ArrayAdapter<DirEntry> adapter = new ArrayAdapter<DirEntry>(SelectMMCFileActivity.this,
	            			android.R.layout.simple_list_item_single_choice,
	            			mmcFiles.toArray(new DirEntry[mmcFiles.size()]));
	            	
	            	setListAdapter(adapter);
	                
	                dialog.dismiss();
	            }
	        });
	        builder.setNegativeButton(R.string.dlg_cancel,
	        				new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	        dialog = builder.create();
	        break;
		default:
			dialog = super.onCreateDialog(id);
			break;	        
		}
		return dialog;
	}

	/**
	 * Erases each given file on the master in turn and returns how many erase calls were made.
	 */
	private class DeleteFileAsyncTask extends AsyncTask<DirEntry, Long, Long> {
		@Override
		protected Long doInBackground(DirEntry... params) {
			long nFiles = 0;
			for (DirEntry entry : params) {
				masterService.MMCEraseFile(entry.FileName);
				nFiles++;
			}
			
			return nFiles;
		}
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Copies master files into destDirectory. Its fields carry state between the UI-thread
	 * callbacks and doInBackground: totals and the current name for progress, the open output
	 * stream that cancel handlers close, and the wake lock and timing for the summary.
	 */
	private class ReadFileAsyncTask extends
			AsyncTask<DirEntry, Long, Long> {

		/**
		 * startTime is taken after the dialog is shown; finalTime is overwritten after each file,
		 * so it ends as the time the last file finished.
		 */
		long startTime;
		long finalTime;
		/**
		 * Sum of FileSize over all requested entries; the progress maximum and the summary are
		 * based on it.
		 */
		long maxAllBytes;
		/**
		 * Cleared at the start of each file, so the next progress update sets the dialog's maximum
		 * and message once.
		 */
		boolean isSet;
		String currentName;
		/**
		 * Stream of the file being written; the cancel listeners on the UI thread close it.
		 */
		OutputStream output;
		PowerManager.WakeLock wakeLock;
		ProgressDialog dialog;
		File destDirectory;
		
		@Override
		protected Long doInBackground(DirEntry... params) {
			// die gesamt größe aller Dateien bestimmen
			maxAllBytes = 0;
			// Running byte count over all files, which drives the progress bar.
			long currentOutAllPos = 0;
			// Total for the progress maximum: for entries of 100000 and 200000 bytes, maxAllBytes
			// is 300000, shown as 292 KB.
			for (DirEntry fileName:params) {
				maxAllBytes += fileName.FileSize;
			}
			
			// erst mal 32 Blöcke lesen
			int numOfBlocks = 32;
			
			// numOfBlocks starts at 32 and is declared outside this loop, so the block count
			// reached for one file carries over to the next.
			for (DirEntry entry : params) {
				currentName = entry.toString();
				isSet = false;
				// Two values set both primary and secondary progress to the bytes done so far.
				// Because isSet is false, the update also switches the dialog to this file's name.
				publishProgress(Long.valueOf(currentOutAllPos), Long.valueOf(currentOutAllPos));
				File currentFile = new File(destDirectory, entry.FileName);							
				// A FileName that would resolve outside the destination directory stops the whole
				// task with null.
				if (!isWithinDir(destDirectory, currentFile)) {
					Log.e(TAG, "Invalid file name " + entry.FileName);
					return null;
				}
		        try {
					// Uses a 128 KB buffer; an existing local file of the same name is overwritten
					// from the start.
					output = new BufferedOutputStream(new FileOutputStream(currentFile), 128*1024);
					Log.i(TAG, "Open output file: " + currentFile.getAbsolutePath());
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Error opening " + currentFile.getAbsolutePath(), e);
					e.printStackTrace();
					return null;
				}
				TMasterController masterControl = 
					(TMasterController) masterService.getMasterControl();
				// Close command without data, sent here to end any file the master still has open
				// before this one is opened, and reused after the transfer.
				TSimpleMasterCommand closeCmd = new TSimpleMasterCommand(masterControl,
						new MasterCmdData() {
							
							@Override
							public byte getCMDByte() {
								return THCC_Cmd.CmdMMCCloseFile;
							}

							@Override
							public byte[] getCMDData() {
								return null;
							}
						});
				
				if (!closeCmd.getAckResultWait())
					Log.v(TAG, "1st close NAK");
				
				try {
					final String fName = entry.FileName;
					// The file name is sent as UTF-8 bytes in the open command's data.
					final byte[] fileNameBytes = fName.getBytes("UTF-8");
					
					Log.d(TAG, "Try to open file: " + fName);
					
					TSimpleMasterCommand openCommand = new TSimpleMasterCommand(masterControl, new MasterCmdData() {
						
						@Override
						public byte getCMDByte() {
							return THCC_Cmd.CmdMMCOpenFile;
						}
						
						@Override
						public byte[] getCMDData() {
							return fileNameBytes;
						}
					}) {
						@Override
						public long getCommandTimeoutMS() {
							return 15000;	// max. 15 Sek. warten bei Open
						}
					};
					
					// Only a null frame counts as a failed open, which ends the task with null.
					byte[] response = openCommand.getFrameResultWait();
					if (response == null) {
						Log.w(TAG, String.format("Open failed for %s", entry.FileName));
						return null;
					}
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "UTF-8 Encoding not supported?!", e);
					e.printStackTrace();
					return null;
				}
				
				// jetzt mit dem Lesen der Datei im Block-Modus beginnen
				long currentFilePos = 0;
			
				// One command object and its wrapper are reused for every block request of this
				// file.
				TrcHL5Cmd hl5cmd = new TrcHL5Cmd();
				TRCMasterCommand readCommand = new TRCMasterCommand(masterControl, hl5cmd);
				
				long fileSize = entry.FileSize;
				while ((currentFilePos < fileSize) && !isCancelled()) {
					// Requests up to numOfBlocks blocks starting at currentFilePos; after
					// processCommand, ResultStatus and RX_data hold the outcome.
					hl5cmd.MMCReadCmd(currentFilePos, fileSize, numOfBlocks);
					readCommand.processCommand();
					// On success the block count grows by one, up to DF_MAX_BLOCKS: starting at
					// 32, ten good reads in a row give 42.
					if (hl5cmd.ResultStatus.isSuccessfull()) {
						// TODO: Verbindung Master/Repeater/Handy evtl. mit Kapazität versehen
						if (numOfBlocks < DF_MAX_BLOCKS)	// max. 240 Blöcke
							numOfBlocks++;
						// schreibe die empfangenen Daten in die Datei
						try {
							// The position advances by the bytes actually received, not by the
							// requested block count, so a short reply is continued from its end.
							output.write(hl5cmd.RX_data);
							currentFilePos += hl5cmd.RX_data.length;
							currentOutAllPos += hl5cmd.RX_data.length;
							// A single value updates only the primary progress.
							publishProgress(Long.valueOf(currentOutAllPos));
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
					} else {
						// An aborted line ends the task; any other failure is retried from the
						// same position.
						if (hl5cmd.ResultStatus.getLineStatus() == THCC_LineStatus.hcc_Abort)
							return null;

						// hier evtl. einen Timeout
						Log.i(TAG, "MMCBkReadFile timeout file " + entry.FileName
								+ " at " + Long.toString(currentFilePos) + " blocks: " + Integer.toString(numOfBlocks));
						
						masterControl.TX_QueueCmd(THCC_Cmd.CmdNOP);	// writing NOP once to clr Lowlev errors
						masterControl.TX_QueueCmd(THCC_Cmd.CmdNOP);	// writing NOP once to clr Lowlev errors
						masterControl.ReadLCD();
						// Halving keeps at least one block: 42 becomes 21, 3 becomes 1, and 1
						// stays 1.
						if (numOfBlocks > 1)
							numOfBlocks /= 2;	// timeout--> halbiere die geforderte Blockmenge
						// an der aktuellen Position neu aufsetzen
						final int	fileCurPos = (int)currentFilePos;
						// Seeks back to currentFilePos, so the next read starts right after the
						// last byte written. The offset is cast to int, and the command data is
						// five bytes: four from inttobytes and an MMC number of 0.
						TSimpleMasterCommand seekCommand = new TSimpleMasterCommand(masterControl,
								new MasterCmdData() {
									
									@Override
									public byte getCMDByte() {
										return THCC_Cmd.CmdMMCSeekFile;
									}
									
									@Override
									public byte[] getCMDData() {
										byte[]	seekData = new byte [5];
										// erzeuge die Kommandodaten
										TrcHL5Cmd.inttobytes(fileCurPos, seekData, 0);
										seekData[4] = 0;	// MMC-Nr.
										
										return seekData;
									}
								});
						
						// A failed seek ends the task with null.
						if (seekCommand.getFrameResultWait() == null) {
							Log.e(TAG, String.format("SEEK command failed, File %s Offset %d ",
									entry.FileName, fileCurPos));
							return null;
						}
					}
				} // while (loop to read all bytes)
				
				// Reached when the file is complete or the task was cancelled; the stream is
				// flushed and closed, and close errors are only logged.
				try {
					output.flush();
					output.close();
				} catch (IOException e) {
					Log.w(TAG, "Error closing output " + currentFile.getAbsolutePath(), e);
				}
				
				finalTime = System.currentTimeMillis();
				
				// Closes the file on the master with the same command object that was sent before
				// opening.
				if (!closeCmd.getAckResultWait())
					Log.w(TAG, "Close command failed for " + entry.FileName);

			} // for each file
			
			// Total bytes written over all files; null from any early return marks an error for
			// onPostExecute.
			return Long.valueOf(currentOutAllPos);
		}
		
		@Override
		protected void onPostExecute(Long result) {
			// Runs on the UI thread after a normal finish: it releases the wake lock and removes
			// the dialog and any LED notification, then shows a summary.
			wakeLock.release();
			dialog.dismiss();
			isActive = false;
			// evtl. gestartete Notification wieder löschen
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(R.string.readdatafrommaster);
			
			// Integer division of bytes by milliseconds gives about kilobytes per second:
			// 2,000,000 bytes in 4000 ms shows 500 KB/s. The figure uses maxAllBytes, the
			// requested total.
			String	stat = Long.toString(Math.round(maxAllBytes / (finalTime - startTime)));
		        AlertDialog.Builder builder = new AlertDialog.Builder(SelectMMCFileActivity.this);
		        builder.setMessage("Size: " + Long.toString(maxAllBytes) + "\n"
		        		+ stat + " KB/s")
		               .setCancelable(false)
		               .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   dialog.dismiss();
		                   }
		               });
		        // A null result replaces the size and rate text with the error message.
		        if (result == null) {
		        	builder.setMessage(R.string.mmc_read_error);
		        }
		        AlertDialog alert = builder.create();
		        
		        alert.show();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
				// A partial wake lock keeps the CPU running during the transfer even if the screen
				// turns off; onPostExecute releases it.
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, 
											this.getClass().getName());
				wakeLock.acquire();
				
				isActive = true;
				// Resolved on the UI thread before doInBackground starts, since getDestDir may
				// show a toast.
				destDirectory = getDestDir();
				dialog = new ProgressDialog(SelectMMCFileActivity.this, AlertDialog.THEME_TRADITIONAL);
				dialog.setTitle(getString(R.string.readdatafrommaster));
				dialog.setMessage("---");
				// This maximum is replaced by maxAllBytes in KB at the first progress update.
				dialog.setMax(masterService.getMasterDSC().getNumDataSets());
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The cancel button and the dialog's cancel listener act the same way:
				// cancel(true) stops the read loop at its isCancelled check, and the output stream
				// is closed from the UI thread.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancel(true);
								try {
									output.close();
								} catch (IOException e) {
									Log.v(TAG, "Close output in cancel", e);
								}
							}
						});
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									cancel(true);
									try {
										output.close();
									} catch (IOException e) {
										Log.v(TAG, "Close output in cancel", e);
									}										
								}
				});
				dialog.show();
				
				// Timing starts after setup, so building the dialog does not count toward the
				// rate.
				startTime = System.currentTimeMillis();
		}
		
		@Override
		protected void onProgressUpdate(Long... values) {
			// Byte counts are shown in KB: 2048 bytes become 2.
			dialog.setProgress((int) (values[0].longValue() / 1024));
			if (values.length > 1)
				dialog.setSecondaryProgress((int) (values[1].longValue() / 1024));
			// Runs once per file, because doInBackground clears isSet at the start of each file.
			if (! isSet) {
				dialog.setMax((int) (maxAllBytes / 1024L));
				dialog.setMessage(currentName);
				isSet= true;
			}
		}
		@Override
		protected void onCancelled() {
			isActive = false;
			super.onCancelled();
		}
	}

	/**
	 * Reads the master's RAWDATA directory entry by entry into a new mmcFiles list, sorts it and
	 * shows it.
	 */
	private class ListFilesTask extends
			AsyncTask<Integer, Integer, Long> {
		ProgressDialog dialog;
		
		@Override
		protected Long doInBackground(Integer... params) {
			try {
				// zuerst ins RAWDATA Verzeichnis
				final byte[] raw = "RAWDATA".getBytes("UTF-8");
				TSimpleMasterCommand changeDir = new TSimpleMasterCommand(
			(TMasterController) masterService.getMasterControl(), new MasterCmdData() {
					
					@Override
					public byte getCMDByte() {
						return THCC_Cmd.CmdMMCSetDir;
					}
					
					@Override
					public byte[] getCMDData() {
						return raw;
					}
				});
				
				if (! changeDir.getAckResultWait()) {
					Log.e(TAG, "Could not change dir to RAWDATA!");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			int dirIndex = 0;
			// mmcFiles is replaced here on the background thread; the adapter is built from it
			// only in onPostExecute.
			mmcFiles = new ArrayList<DirEntry>();
			for (;;) {
				// Entries are fetched by increasing index; the progress shows how many have been
				// asked for.
				DirEntry entry = masterService.getMasterControl().listMMCDirectory(dirIndex);
				dirIndex++;
				
				publishProgress(dirIndex);
				
				// Only valid entries are kept. The loop ends on a null entry, on an entry flagged
				// isEnd (still kept if valid), or on cancellation.
				if (entry != null) {
					if (entry.isValid)
						mmcFiles.add(entry);
				}
				if ((entry == null)
					||
					entry.isEnd)
				{
					break;
				}
				// Abbruch durch den Benutzer
				if (isCancelled())
					break;
			}
			
			// jetzt sortiere die Entries absteigend nach Dateiname
			Collections.sort(mmcFiles, new Comparator<DirEntry>() {
				
				// Descending and case-insensitive: names a1, A2 and b0 are listed as b0, A2, a1.
				@Override
				public int compare(DirEntry object1, DirEntry object2) {
					int compare = object1.FileName.compareToIgnoreCase(object2.FileName);
					return -compare;
				}
			});
			return Long.valueOf(mmcFiles.size());
		}
		
		@Override
		protected void onPostExecute(Long result) {
			ArrayAdapter<DirEntry> adapter = new ArrayAdapter<DirEntry>(SelectMMCFileActivity.this,
						android.R.layout.simple_list_item_single_choice,
						mmcFiles.toArray(new DirEntry[mmcFiles.size()]));
			
			setListAdapter(adapter);
			dialog.dismiss();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(SelectMMCFileActivity.this, AlertDialog.THEME_TRADITIONAL);
			dialog.setTitle(getString(R.string.readdatafrommaster));
			dialog.setMessage(getString(R.string.readMasterDirMsg));
			// The maximum is the master's data set count, compared against the number of entries
			// queried.
			dialog.setMax(masterService.getMasterDSC().getNumDataSets());
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Cancelling the dialog stops the loop at its next isCancelled check and closes the
			// activity, since there is no list to show.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(false);
					finish();	// wenn abgebrochen wurde, dann über BACK zurück
				}
			});
			
			dialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			dialog.setProgress(values[0].intValue());
		}
	}

	/**
	 * Task to read the RawData from the LogDir from Master
	 * 
	 */
	public class GetLogfileTask extends AsyncTask<Integer, Integer, Long> {
		
		/**
		 * Shown from onPreExecute until onPostExecute or onCancelled dismisses it.
		 */
		private ProgressDialog dialog;
		/**
		 * Name of the current log entry, which onProgressUpdate shows once per file, guarded by
		 * isSet.
		 */
		private String message;
		boolean	isSet;
				
		/**
		 * Switches the master to LOGMSG, writes LOGS_<master name>_<yyyyMMdd>.zip and streams each
		 * valid entry into its own zip entry, then switches back to RAWDATA. Returns -1 when
		 * LOGMSG cannot be entered, the zip name escapes the destination, or an open fails; null
		 * on a write error, abort or failed seek; 0 otherwise, including after a caught
		 * IOException.
		 */
		@Override
		protected Long doInBackground(Integer... params) {

			String fName;
			
			File destDir = getDestDir();
			// Locale.US keeps the date digits in ASCII whatever the device locale is.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);

			try {
				final byte[] LOGMSG = "LOGMSG".getBytes("UTF-8");
				
				TMasterController masterControl = 
					(TMasterController) masterService.getMasterControl();
				
				// zuerst in das LOGMSG Verzeichnis wechseln!
				TSimpleMasterCommand changeDir = new TSimpleMasterCommand(
						masterControl, new MasterCmdData() {

					@Override
					public byte getCMDByte() {
						return THCC_Cmd.CmdMMCSetDir;
					}

					@Override
					public byte[] getCMDData() {
						return LOGMSG;
					}
				});
		
				// Without a LOGMSG directory on the master, the task stops with -1 before any
				// local file is created.
				if (!changeDir.getAckResultWait()) {
					Log.i(TAG, "No LOGMSG Dir");
					return Long.valueOf(-1); // Error wenn kein Logdir auf Master
				}
			
				// The master name becomes part of the file name, which is why isWithinDir checks
				// the result: a name containing ../ would be rejected.
				fName = String.format("LOGS_%s_%s.zip",
									masterService.getMasterName(),
									df.format(new Date(System.currentTimeMillis())));

				File zipFile = new File(destDir, fName);
				if (!isWithinDir(destDir, zipFile)) {
					Log.e(TAG, "Invalid file name " + fName);
					return Long.valueOf(-1);
				}

				// A 64 KB buffer sits under the zip stream; an existing zip with the same name and
				// day is overwritten.
				ZipOutputStream mOutput = new ZipOutputStream(
						new BufferedOutputStream(new FileOutputStream(zipFile), 65536));
	
				TSimpleMasterCommand closeCmd = new TSimpleMasterCommand(
						masterControl, new MasterCmdData() {

							@Override
							public byte getCMDByte() {
								return THCC_Cmd.CmdMMCCloseFile;
							}

							@Override
							public byte[] getCMDData() {
								return null;
							}
						});

				if (!closeCmd.getAckResultWait()) // close any open File
					Log.d(TAG, "No file Open..?");

				// The block count, byte total and directory index are shared across all log files,
				// so the adaptive block count carries over from one file to the next.
				int numOfBlocks = 32;
				int currentOutAllPos = 0;
				int dirIndex = 0;
				List<DirEntry> logFiles = new ArrayList<DirEntry>();
				
				for (;;) {
					DirEntry entry = masterService.getMasterControl()
							.listMMCDirectory(dirIndex);
					dirIndex++;

					// Progress is published per directory index here and per byte count below;
					// onProgressUpdate uses these calls only to set the message.
					publishProgress(Integer.valueOf(dirIndex));
					// nur gültige Einträge hinzufügen
					if ((entry != null) && entry.isValid) {
						logFiles.add(entry);
						
						fName = entry.FileName;
						
			        ZipEntry zentry = new ZipEntry(fName);
			        // The zip entry takes the master's write time for the file.
			        zentry.setTime(entry.FileWrTime);
						
						message = entry.toString();
						
						// Cleared so the next progress update shows this entry's name.
						isSet = false;
						
						final byte[] fileNameBytes = fName.getBytes("UTF-8");
						
						Log.d(TAG, "Try to open file: " + fName);
						
						TSimpleMasterCommand openCommand = new TSimpleMasterCommand(masterControl, new MasterCmdData() {
							
							@Override
							public byte getCMDByte() {
								return THCC_Cmd.CmdMMCOpenFile;
							}
							
							@Override
							public byte[] getCMDData() {
								return fileNameBytes;
							}
						}) {
							@Override
							public long getCommandTimeoutMS() {
								return 15000;	// max. 15 Sek. warten bei Open
							}
						};
						
						byte[] response = openCommand.getFrameResultWait();
						if (response == null) {
							Log.w(TAG, String.format("Open failed for %s", entry.FileName));
							return Long.valueOf(-1);
						}
						
						// jetzt mit dem Lesen der Datei im Block-Modus beginnen
						long currentFilePos = 0;
						
						TrcHL5Cmd hl5cmd = new TrcHL5Cmd();
						TRCMasterCommand readCommand = new TRCMasterCommand(
								masterControl, hl5cmd);
						
						// The zip entry is opened only after the master file has opened.
						mOutput.putNextEntry(zentry);
						
						long fileSize = entry.FileSize;
						// Same adaptive scheme as ReadFileAsyncTask: one more block per good read
						// up to DF_MAX_BLOCKS, half as many after a failure, then a seek to the
						// current offset and a retry.
						while ((currentFilePos < fileSize) && !isCancelled()) {
							hl5cmd.MMCReadCmd(currentFilePos, fileSize, numOfBlocks);
							readCommand.processCommand();
							if (hl5cmd.ResultStatus.isSuccessfull()) {
								if (numOfBlocks < DF_MAX_BLOCKS)	// max. 240 Blöcke
									numOfBlocks++;
								// schreibe die empfangenen Daten in die Datei
								try {
									mOutput.write(hl5cmd.RX_data);
									currentFilePos += hl5cmd.RX_data.length;
									currentOutAllPos += hl5cmd.RX_data.length;
									publishProgress(Integer.valueOf(currentOutAllPos));
								} catch (IOException e) {
									e.printStackTrace();
									return null;
								}
							} else {
								if (hl5cmd.ResultStatus.getLineStatus() == THCC_LineStatus.hcc_Abort)
									return null;

								// hier evtl. einen Timeout
								Log.i(getClass().getName(), "MMCBkReadFile timeout file " + entry.FileName
										+ " at " + Long.toString(currentFilePos) + " blocks: " + Integer.toString(numOfBlocks));
								
								masterControl.TX_QueueCmd(THCC_Cmd.CmdNOP);	// writing NOP once to clr Lowlev errors
								masterControl.TX_QueueCmd(THCC_Cmd.CmdNOP);	// writing NOP once to clr Lowlev errors
								masterControl.ReadLCD();
								if (numOfBlocks > 1)
									numOfBlocks /= 2;	// timeout--> halbiere die geforderte Blockmenge
								// an der aktuellen Position neu aufsetzen
								final int	fileCurPos = (int)currentFilePos;
								TSimpleMasterCommand seekCommand = new TSimpleMasterCommand(masterControl,
										new MasterCmdData() {
											
											@Override
											public byte getCMDByte() {
												return THCC_Cmd.CmdMMCSeekFile;
											}
											
											@Override
											public byte[] getCMDData() {
												byte[]	seekData = new byte [5];
												// erzeuge die Kommandodaten
												TrcHL5Cmd.inttobytes(fileCurPos, seekData, 0);
												seekData[4] = 0;	// MMC-Nr.
												
												return seekData;
											}
										});
								
								if (seekCommand.getFrameResultWait() == null) {
									Log.e(TAG, String.format("SEEK command failed, File %s Offset %d ",
											entry.FileName, fileCurPos));
									return null;
								}
							}
						} // while (loop to read all bytes)
						
						// Ends this zip entry and closes the master file with the shared close
						// command, whose ack result is ignored.
						mOutput.closeEntry();
	
						closeCmd.getAckResultWait(); // close our Log-file
					}
					// Stops after a null entry, an isEnd entry (processed first if valid), or
					// cancellation.
					if ((entry == null) || entry.isEnd || isCancelled())
						break;					
				}
				
				// The zip is finished before the master is switched back, so the archive is
				// complete even if the switch fails.
				mOutput.close();
				final byte[] RAWDATA = "RAWDATA".getBytes("UTF-8");
				
				// jetzt wieder ins RawData Verzeichnis wechseln!
				changeDir = new TSimpleMasterCommand(
						masterControl, new MasterCmdData() {

					@Override
					public byte getCMDByte() {
						return THCC_Cmd.CmdMMCSetDir;
					}

					@Override
					public byte[] getCMDData() {
						return RAWDATA;
					}
				});
		
				// Returning to RAWDATA keeps later listings and reads in the data directory; a
				// failure is only logged.
				if (!changeDir.getAckResultWait()) {
					Log.e(TAG, "Could not change dir back to RAWDATA!");
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			}

			return Long.valueOf(0);
		}

		@Override
		protected void onCancelled() {
			// After a cancel, onPostExecute does not run, so the dialog is dismissed here.
			dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Long result) {
			// Dismisses the progress dialog whatever the result value is.
			dialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// A default spinner-style dialog without progress values; only its message changes.
			dialog = new ProgressDialog(SelectMMCFileActivity.this, AlertDialog.THEME_TRADITIONAL);
			dialog.setTitle(getString(R.string.readdatafrommaster));
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Sets the message once per log file, after doInBackground has cleared isSet.
			if (! isSet) {
				isSet = true;
				dialog.setMessage(message);
			}
			super.onProgressUpdate(values);
		}
	}

}
