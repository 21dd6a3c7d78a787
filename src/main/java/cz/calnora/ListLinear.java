/*
 * Shows the search results in Data.listMessagesSearched as a single list. The adapter and list are
 * public statics that point at the latest instance.
 */
package cz.calnora;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ListLinear extends Activity {
	
	public static ArrayAdapter<Data.Message> adapter;
	public static ListView list;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		View view = getLayoutInflater().inflate(R.layout.list_linear, null, false);
		list = (ListView) view.findViewById(R.id.ListView_linear);
		setContentView(view);
		
		// Bound to the list that DialogSearch fills before starting this activity.
		adapter = new ArrayAdapterLinear(this, Data.listMessagesSearched);
		list.setAdapter(adapter);
	}

}
