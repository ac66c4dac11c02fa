package de.vellenia.heally;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/** Klasse dient der Einstellung für einen angepassten Masterstart 
 */
public class CustomMasterActivity extends Activity
{
	public static final int POS_TCPIP = 0;
	public static final int POS_BLUETOOTH = 1;
	
	public static final String EXTRA_MASTER_ADDRESS = "master_address";
	public static final String EXTRA_MASTER_NAME = "master_name";
	
	/**
	 * Holds the spinner position. It must match the order of the items in
	 * R.array.master_interface_types: 0 is TCP/IP, 1 is Bluetooth.
	 */
	int masterType;					// Interfacetyp für Master
	
	/** Methode wird beim Anlegen ausgeführt. Dabei wird die Oberfläche
	 *  für den benutzerdefinierten Masterstart erzeugt und mit einem
	 *  Click-Listener versehen.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.custommaster);

        // Preset to cancelled so that leaving the screen without OK reports RESULT_CANCELED to the
        // caller.
        setResult(Activity.RESULT_CANCELED);

        Button OKButton = (Button) findViewById(R.id.CustMastOKButton);
        OKButton.setOnClickListener(
            		new View.OnClickListener() 
            		{
            			public void onClick(View v) 
            			{
            				// Ich muss die beiden Infos (1) Master-Adresse und (2) Master-Namen in einen Intent
            				// pakeln, um es dem Mutteraktivity mitzuteilen.
        					Intent intent = new Intent();

            				intent.putExtra(EXTRA_MASTER_ADDRESS, getAddress());								// Address in des Intent packen
            				intent.putExtra(EXTRA_MASTER_NAME, getMasterName());								// Name in Intent packen
            				setResult(Activity.RESULT_OK, intent);
            				finish();
            			}
            		}
                );

        Spinner mType = (Spinner) findViewById(R.id.Spinner_mast_type01);
        ArrayAdapter<CharSequence> mTypeArray = ArrayAdapter.createFromResource(
                this, R.array.master_interface_types, android.R.layout.simple_spinner_item);
        mType.setAdapter(mTypeArray);

        mType.setOnItemSelectedListener
        (
        		new AdapterView.OnItemSelectedListener()
        		{				
        			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
        			{
        				CustomMasterActivity.this.masterType = position;	// Dann muss ich mir das merken
					}

					public void onNothingSelected(AdapterView<?> arg0) 
					{
					}
        		}
        				
        );
        // Vorbelegen mit einer Standardadresse
        EditText eText = (EditText) findViewById(R.id.CustMasterEditText01);
        eText.setText("10.0.2.2:1955");
	}
	
	/** Die im Editfeld vorher eingegebene Adresse wird ausgelesen.
	 *  Abhängig vom Interfacetyp werden vor der Adresse die URI Prefixe
	 *  dynamisch generiert.
	 * @return Komplette Adresse (aufbereitet in URI-Syntax)
	 */
	private String getAddress()
	{
		String result = null;
		EditText eText = (EditText) findViewById(R.id.CustMasterEditText01);
		// Any position other than the two constants leaves the result null, so a null address is
		// sent back.
		switch (masterType)
		{
			case POS_TCPIP:
				result = "socket://"+eText.getText();
				break;
			case POS_BLUETOOTH:
				result = "btspp://"+eText.getText()+":1";
		}
		return result;
	}
	
	private String getMasterName()
	{
		EditText eText = (EditText) findViewById(R.id.EditTextMasterName);
		return eText.getText().toString(); 
	}
}
