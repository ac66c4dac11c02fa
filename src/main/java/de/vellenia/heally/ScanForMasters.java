/*
 * Declares an Android activity that adds no fields or methods to Activity.
 */
package de.vellenia.heally;

import android.app.Activity;

public class ScanForMasters extends Activity
{
}
