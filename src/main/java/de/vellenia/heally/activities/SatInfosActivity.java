/*
 * Uploads the master's descriptor to a server each time the master service connects.
 * UploadInfoTask posts the master name and a JSON form of the descriptor as URL-encoded form
 * fields and logs the reason phrase of the response. A spinner dialog is shown while the task
 * runs.
 */
package de.vellenia.heally.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import de.vellenia.heally.R;
import de.vellenia.heally.util.DescriptorJson;
import de.vellenia.healthlab.heally.comm.TDSC_Master;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SatInfosActivity extends MasterServiceActivity {
    private static final String TAG = SatInfosActivity.class.getName();
    public static final String MASTER_URL = "https://upload.example/android/master.php";


    /**
     * Formats the byte as two hex digits and parses them back in base 16, giving its unsigned
     * value 0..255; for example, byte -1 becomes "FF", which becomes 255.
     */
    public static int bytetoint(byte b) {
        return Integer.parseInt(String.format("%02X", b), 16);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.satinfos_title);

        setContentView(R.layout.satinfoactivity);
    }

    private class UploadInfoTask extends AsyncTask<Integer, Integer, Long> {
        Dialog dialog;

        @Override
        protected Long doInBackground(Integer... params) {
            // The user agent string carries the Android release of the device.
            AndroidHttpClient httpclient = AndroidHttpClient
                    .newInstance("HttpClient/HeallyAndroid_SYS_"
                            + Build.VERSION.RELEASE);

            HttpPost httppost = new HttpPost(MASTER_URL);
            TDSC_Master masterDSC = masterService.getMasterDSC();
            // Every failure is only printed, so the task still returns 0 and the dialog is
            // dismissed; the finally block closes the client in all cases.
            try {
                List<NameValuePair> nameValuePair;
                nameValuePair = new ArrayList<NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("MasterName",
                        masterDSC.getMasterName()));
                JSONObject json = DescriptorJson.masterDSC2Json(masterDSC);
                nameValuePair.add(new BasicNameValuePair("json", json
                        .toString()));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
                HttpResponse response = httpclient
                        .execute(httppost);

                // Only the reason phrase is logged, and the status code does not change the
                // outcome.
                Log.i(TAG, response.getStatusLine().getReasonPhrase());

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpclient.close();
            }
            return 0L;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dialog.dismiss();
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SatInfosActivity.this,
                    ProgressDialog.STYLE_SPINNER);
            dialog.setTitle(R.string.satinfos_title);
            dialog.show();
        }
    }

    @Override
    public void onMasterServiceConnect() {

        UploadInfoTask infoTask = new UploadInfoTask();
        infoTask.execute();
    }

}
