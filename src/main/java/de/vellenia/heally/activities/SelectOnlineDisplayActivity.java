/*
 * Binds to MasterService while resumed; once the service connects, the SelectOnlineDisplayFragment
 * fills its list from it. The options menu and the context menu on the main view both run
 * DownloadDisplayTask when external storage is mounted. The task posts the current master
 * descriptor as JSON to MASTER_URL, reads back a base URL and a list of file names, and saves each
 * file into a config directory; on success the list is rebuilt from the service. masterService is
 * set and cleared by the connection callbacks and read by createArrayList and the background task,
 * so both need a bound service.
 */
package de.vellenia.heally.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import de.vellenia.heally.R;
import de.vellenia.heally.fragments.SelectOnlineDisplayFragment;
import de.vellenia.heally.service.MasterService;
import de.vellenia.heally.util.DescriptorJson;
import de.vellenia.healthlab.heally.comm.TDSC_Master;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectOnlineDisplayActivity extends FragmentActivity {

    public static final String MASTER_URL = "https://secure.displays.example/android/master.php";
    private static final String TAG = SelectOnlineDisplayActivity.class.getName();
    private MasterService masterService;
    private ServiceConnection serviceConnectionMaster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onlinedisplaya);

        View view = findViewById(R.id.onlinedisplaya);
        registerForContextMenu(view);

        setTitle(getString(R.string.select_display));

        // On connect, the binder is unwrapped to the service and the list is built at once; on
        // disconnect the reference is cleared.
        serviceConnectionMaster = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                masterService = null;

                Log.d(getClass().getName(), "Service Disconnected from Heally Activity");
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                masterService = ((MasterService.LocalBinder) service).getService();
                createArrayList();
            }
        };

    }

    /**
     * Finds the fragment declared in the layout by id and passes it the current service; it runs
     * after each connect and after a successful download.
     */
    protected void createArrayList() {
        SelectOnlineDisplayFragment fragment = (SelectOnlineDisplayFragment)
                getSupportFragmentManager().findFragmentById(R.id.onlineSelectFragment);
        fragment.populateList(masterService);
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Unbinding here pairs with the bind in onResume, so each resume binds again and triggers
        // another list refresh through onServiceConnected.
        unbindService(serviceConnectionMaster);
    }

    @Override protected void onResume() {
        super.onResume();
        Intent masterIntent = new Intent( this, MasterService.class );
        bindService( masterIntent, serviceConnectionMaster, Context.BIND_AUTO_CREATE );
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The download item returns true even when storage is not mounted and no task starts;
        // every other item returns false.
        boolean res = false;
        switch (item.getItemId()) {
            case R.id.downLoadDisplaysItem:
                // Create our background task and execute
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    new DownloadDisplayTask().execute();
                }
                res = true;
                break;
        }
        return res;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.downloaddisplays, menu);

        return true;
    }

    @Override public boolean onContextItemSelected( MenuItem item )
    {
        // Same action as the options menu, reached through the context menu registered on the main
        // view.
        boolean res = false;
        switch( item.getItemId())
        {
            case R.id.downLoadDisplaysItem:
                // Create our background task and execute
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    new DownloadDisplayTask().execute();
                }
                res = true;
                break;
        }
        return res;
    }

    @SuppressWarnings("deprecation")
    @Override public void onCreateContextMenu( ContextMenu menu, View v,
                                               ContextMenu.ContextMenuInfo menuInfo )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.downloaddisplays, menu );
    }

    /**
     * The Integer parameters and progress go unused. result counts saved files, but doInBackground
     * returns only 1 or 0, and onPostExecute refreshes only on 1.
     */
    private class DownloadDisplayTask extends AsyncTask<Integer, Integer, Long> {

        Dialog dialog;
        long result = 0;

        @Override protected Long doInBackground(Integer... params) {

            // The user agent ends with the Android release string, for example
            // "HttpClient/HeallyAndroid_SYS_4.4".
            AndroidHttpClient httpclient = AndroidHttpClient.newInstance("HttpClient/HeallyAndroid_SYS_" +
                    Build.VERSION.RELEASE);
            HttpPost httppost = new HttpPost(MASTER_URL);
            // Runs on the worker thread and needs the service bound, since the descriptor comes
            // from masterService.
            TDSC_Master masterDSC = masterService.getMasterDSC();
            try {
                // Add your data
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                // The form carries two fields: MasterName and json, the full descriptor serialized
                // by DescriptorJson.
                nameValuePair.add(new BasicNameValuePair("MasterName", masterDSC.getMasterName()));
                JSONObject json = DescriptorJson.masterDSC2Json(masterDSC);
                nameValuePair.add(new BasicNameValuePair("json", json.toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                int statusCode = response.getStatusLine().getStatusCode();
                Log.i(TAG, "Http result: " + Integer.toString(statusCode));
                // The body is read before the status check, so an error response is logged in full
                // too.
                String
                        string_result
                        = EntityUtils.toString(response.getEntity());
                Log.d(TAG, string_result);

                // A 200 response must be a JSON object with a string "URL" and an array "files" of
                // names; a missing key throws JSONException and the task returns 0.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonResponse = new JSONObject(string_result);
                    File
                            root
                            = getExternalFilesDir(null);
                    // Falls back to internal storage when there is no app-specific external
                    // directory.
                    if (null == root) { // external storage not available
                        root = getFilesDir();
                    }
                    File config = new File(root.getAbsolutePath(), "config");
                    if (!config.exists()) {
                        Log.i(TAG, "Create dir: " + config.getAbsolutePath());
                        if (!config.mkdirs()) {
                            Log.e(TAG, String
                                    .format(getString(R.string.mk_data_dir_failed),
                                            config.getAbsolutePath()));
                            return 0L;
                        }
                    } else {
                        Log.i(TAG, "Using config: " + config.getAbsolutePath());
                    }
                    String urlBase = jsonResponse.getString("URL");
                    Log.i(TAG, "URL: " + urlBase);

                    JSONArray jfiles = jsonResponse.getJSONArray("files");

                    String name;
                    for (int iFile = 0; iFile < jfiles.length(); iFile++) {
                        name = jfiles.getString(iFile);
                        File target = new File(config, name);
                        // A name must resolve inside config. With config at /d/config, "a.xml"
                        // gives /d/config/a.xml and is kept, while "../a.xml" gives /d/a.xml and
                        // is skipped.
                        if (!target.getCanonicalPath().startsWith(
                                config.getCanonicalPath() + File.separator)) {
                            Log.w(TAG, "Skip: " + name);
                            continue;
                        }
                        Log.i(TAG, "Download: " + name);

                        HttpGet httpGet = new HttpGet(urlBase + name);

                        HttpResponse response1 = httpclient.execute(httpGet);
                        HttpEntity httpEntity = response1.getEntity();
                        // A file the server cannot give is not saved.
                        if (response1.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                            Log.w(TAG, "Skip: " + name + " " + response1.getStatusLine());
                            // Consuming the entity releases the connection, so the same client can
                            // run the next GET.
                            httpEntity.consumeContent();
                            continue;
                        }

                        // Each file is written straight from the response entity; result counts
                        // downloads.
                        FileOutputStream out = new FileOutputStream(target);
                        try {
                            httpEntity.writeTo(out);
                        } finally {
                            out.close();
                        }
                        result++;
                    }
                } else {
                    return 0L;
                }
                // Reached after the loop even if some files were skipped, so a 200 answer counts
                // as success.
                return 1L;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The client is closed on every path, including the early returns inside try.
                httpclient.close();
            }

            // A failure on the way returns 0, so the list is not refreshed.
            return 0L;
        }

        @Override protected void onCancelled() {
            super.onCancelled();
            // The dialog exists here because onPreExecute creates it on the UI thread before any
            // background work starts.
            dialog.dismiss();
        }

        @Override protected void onPostExecute(Long res) {
            super.onPostExecute(res);
            dialog.dismiss();
            // Runs on the UI thread, so the fragment can be refilled directly.
            if (res > 0) {
                createArrayList();
            }
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();

            // A spinner with no progress updates, shown until onPostExecute or onCancelled
            // dismisses it.
            dialog = new ProgressDialog(SelectOnlineDisplayActivity.this,
                    ProgressDialog.STYLE_SPINNER);
            dialog.setTitle(R.string.download_displays_title);
            dialog.show();
        }
    }

    /**
     * newInstance only constructs the fragment, and onCreateDialog returns the DialogFragment
     * default dialog.
     */
    public static class DownloadDialogFragment extends DialogFragment {

        static public DownloadDialogFragment newInstance() {
            DownloadDialogFragment frag = new DownloadDialogFragment();
            return frag;
        }

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }
    }

}
