/*
 * Lists the section names from one string array and, on a tap, starts the activity in the app's
 * package whose simple class name sits at the same position in a second array, except Market59665,
 * whose runIntent is called instead.
 */
package galnotro.brazil.radio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/** The launcher screen: lists the app's sections and opens the one picked. */
public class MainActivity extends SherlockListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.main_sections)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The two arrays must line up position by position; a class array shorter than the
		// sections array throws on a tap past its end.
		String name = getResources().getStringArray(R.array.main_section_classes)[position];
		if (name.equals(Market59665.class.getSimpleName()))
			new Market59665().runIntent(this);
		else
			startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
	}
}
