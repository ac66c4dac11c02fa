/*
 * Lists saved masters from the hl5masters table, showing each row's _id, and hands the chosen
 * master's address and name to the Heally activity. When no masters are stored, onCreate goes
 * straight to one of three screens: a custom-master screen if there is no Bluetooth adapter, a
 * device scan if Bluetooth is on, or a request to enable Bluetooth, whose result then starts the
 * scan. Results from the scan or custom screen are forwarded to Heally, and this activity
 * finishes. onStart can bypass the list: it forwards an incoming address to Heally, or opens
 * NetworkServerActivity when MasterNetServer.serverMode is nonzero. The masterSQL helper is
 * created in onCreate and closed in onDestroy; the list cursor, queryMasterAddr and the delete
 * action all read through it.
 */
package de.vellenia.heally.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.vellenia.heally.ConnectorImpl;
import de.vellenia.heally.CustomMasterActivity;
import de.vellenia.heally.DeviceListActivity;
import de.vellenia.heally.Heally;
import de.vellenia.heally.R;
import de.vellenia.heally.service.MasterNetServer;
import de.vellenia.heally.service.MasterSQLiteOpenHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SelectMastersActivity extends ListActivity {
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Row count taken once in onCreate and not updated after a delete; onActivityResult reads it
     * to decide whether returning from the Bluetooth-enable request should start a scan.
     */
    private int numHeallyDevices;
    private static final int REQUEST_SCAN_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CUSTOM_MASTER = 3;

    private MasterSQLiteOpenHelper masterSQL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any finish that makes no selection reports RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        setTitle(getString(R.string.select_device));

        registerForContextMenu(getListView());

        masterSQL = new MasterSQLiteOpenHelper(this);
        try {
            SQLiteDatabase db = masterSQL.getReadableDatabase();

            // Only _id is fetched, sorted by _id; it holds the master name, which queryMasterAddr
            // later matches with "_id=?".
            Cursor c = db.query("hl5masters",
                    new String[]{"_id"},
                    null,
                    null,
                    null,
                    null,
                    "_id");
            // The activity takes over this cursor's lifecycle, so the requery after a delete works
            // on a cursor the activity still manages.
            startManagingCursor(c);
            // The single-choice row layout is a single CheckedTextView, with _id bound to text1;
            // this is why click and context-menu handlers can cast the row view to TextView.
            ListAdapter adapter =
                    new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice,
                            c, new String[]{"_id"}, new int[]{android.R.id.text1});
            setListAdapter(adapter);

            numHeallyDevices = c.getCount();
            // With no saved masters, the branch depends on the adapter: null means no Bluetooth,
            // so a custom master is entered by hand.
            if (numHeallyDevices < 1) {
                if (mBluetoothAdapter == null) {
                    Intent cmIntent = new Intent(this, CustomMasterActivity.class);
                    startActivityForResult(cmIntent, REQUEST_CUSTOM_MASTER);
                } else if (mBluetoothAdapter.isEnabled()) {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_SCAN_DEVICE);
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            } else {
                // With saved masters, Bluetooth is only requested when an adapter exists and is
                // off; the enable result then starts nothing, because numHeallyDevices is at least
                // 1.
                if (mBluetoothAdapter != null) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    }
                }
            }
        } catch (SQLiteException e) {
            // On a read failure, the code tries to delete a database named hl5masters. If that
            // fails and there is no files directory, an error dialog closes the activity on
            // cancel; otherwise the path is only logged. On a successful delete nothing more
            // happens here.
            if (!deleteDatabase("hl5masters")) {
                File f = getApplicationContext().getFilesDir();
                if (f == null) {
                    new AlertDialog.Builder(SelectMastersActivity.this)
                            .setMessage(R.string.datadircorrupt)
                            .setTitle(R.string.errorinapplication)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    SelectMastersActivity.this.finish();
                                }
                            })
                            .setCancelable(true)
                            .show();
                } else {
                    Log.i(getClass().getName(), f.getAbsolutePath());
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        TextView text = (TextView) v;
        String masterName = text.getText().toString();
        String url = queryMasterAddr(masterName);
        Intent intent = new Intent(this, Heally.class);
        intent.putExtra("master_address", url);
        intent.putExtra("master_name", masterName);
        // Heally starts only when both the address and the name are longer than one character; for
        // example, the name "A" starts nothing. The activity finishes in both cases.
        if (url.length() > 1 && masterName.length() > 1) {
            startActivity(intent);
        }
        finish();
    }

    /**
     * Looks up the row whose _id equals the given name and returns its second column,
     * masteraddress. It expects such a row to exist.
     */
    private String queryMasterAddr(String masterName) {
        SQLiteDatabase db = masterSQL.getReadableDatabase();
        Cursor c = db.query("hl5masters", new String[]{"_id", "masteraddress"},
                "_id=?", new String[]{masterName}, null, null, null);
        c.moveToFirst();
        String url = c.getString(1);
        c.close();
        // The database stays open: the list's cursor was queried from it and requeries after a
        // delete.
        return url;
    }

    @Override
    protected void onDestroy() {
        // The helper closes before super.onDestroy, and after the cursors that were read from it.
        masterSQL.close();

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selectmastermenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Scanning needs a Bluetooth adapter, so without one btscan does nothing but is still
        // reported handled. Unknown items return false, leaving them to the framework.
        switch (item.getItemId()) {
            case R.id.btscan:
                if (mBluetoothAdapter != null) {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_SCAN_DEVICE);
                }
                break;
            case R.id.custom_master:
                Intent cmIntent = new Intent(this, CustomMasterActivity.class);
                startActivityForResult(cmIntent, REQUEST_CUSTOM_MASTER);
                break;
            case R.id.netServerPrefs:
                startActivity(new Intent(this, NetServerPreferences.class));
                break;
            case R.id.webServicePrefsItem:
                startActivity(new Intent(this, WebServicePreferences.class));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Each request code matches one startActivityForResult call above; results for other codes are
     * ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SCAN_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    String url = data.getStringExtra("master_address");
                    String name = data.getStringExtra("master_name");

                    // A scan result with no name is stored under the name "new".
                    if (name == null) {
                        name = "new";
                    }

                    Intent intent = new Intent(this, Heally.class);
                    intent.putExtra("master_address", url);
                    intent.putExtra("master_name", name);
                    startActivity(intent);
                    finish();
                }
                break;
            case REQUEST_ENABLE_BT:
                // Runs whatever the enable request returned. It scans only when the list was empty
                // in onCreate, which continues the first-run path.
                if (numHeallyDevices < 1) {
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_SCAN_DEVICE);
                }
                break;
            case REQUEST_CUSTOM_MASTER:
                // Unlike a scan result, the custom-master name is forwarded as given, with no
                // default.
                if (resultCode == Activity.RESULT_OK) {
                    String url = data.getStringExtra("master_address");
                    String name = data.getStringExtra("master_name");
                    Intent intent = new Intent(this, Heally.class);
                    intent.putExtra("master_address", url);
                    intent.putExtra("master_name", name);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The delete and network-server items are only offered when the long-pressed view carries
        // adapter info; the header shows that row's master name.
        if (info != null) {
            TextView tv = (TextView) info.targetView;
            if (tv != null) {
                menu.setHeaderTitle(tv.getText());
            }
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.selectmasterpopup, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.menuDeleteMaster:
                // The address is read before deleteMaster, since the row is gone afterwards.
                String masterName = ((TextView) info.targetView).getText().toString();
                String url = queryMasterAddr(masterName);
                if ((mBluetoothAdapter != null) && (url.startsWith("btspp://"))) {
                    // removeBond is hidden API, so it is called via reflection
                    try {
                        BluetoothDevice btDev = mBluetoothAdapter.getRemoteDevice(ConnectorImpl.Url2BtAddr(url));
                        Class<?> bDc = btDev.getClass();
                        Method removeBond = bDc.getMethod("removeBond");

                        // Any reflection failure is only printed, and the row is deleted anyway.
                        removeBond.invoke(btDev);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(this, "Delete: " + masterName, Toast.LENGTH_LONG).show();
                masterSQL.deleteMaster(masterName);
                SimpleCursorAdapter s = (SimpleCursorAdapter) getListView().getAdapter();
                // Requery refreshes the list from the same open database, so the deleted row
                // disappears.
                s.getCursor().requery();
                break;
            case R.id.menuNetworkServer:
                masterName = ((TextView) info.targetView).getText().toString();
                String masterURL = queryMasterAddr(masterName);
                Intent intent = new Intent(this, NetworkServerActivity.class);
                intent.putExtra("master_address", masterURL);
                intent.putExtra("master_name", masterName);

                // finish is called before startActivity, and both still take effect, so the
                // network-server screen replaces this one.
                finish();
                startActivity(intent);
                break;
        }

        // Every context item is reported as handled, including ones the switch does not match.
        return true;
    }

    /**
     * Runs on every start after onCreate, so a forwarded address or server mode can replace the
     * list before the user picks anything.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        String addr = intent.getStringExtra("master_address");
        String name = intent.getStringExtra("master_name");

        // Server mode 0 stops the MasterNetServer service; an address passed in the launching
        // intent then goes straight to Heally.
        if (MasterNetServer.serverMode == 0) {
            stopService(new Intent(this, MasterNetServer.class));

            if (addr != null) {
                intent = new Intent(this, Heally.class);
                intent.putExtra("master_address", addr);
                intent.putExtra("master_name", name);
                startActivity(intent);
                finish();
            }
        } else {
            // In server mode the address and name are passed on even when they are null, and this
            // activity always finishes.
            Intent serverIntent = new Intent(this, NetworkServerActivity.class);
            serverIntent.putExtra("master_address", addr);
            serverIntent.putExtra("master_name", name);
            startActivity(serverIntent);
            finish();
        }
    }
}
