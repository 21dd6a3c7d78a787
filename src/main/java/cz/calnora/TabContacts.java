/*
 * Builds a three-tab screen in which every tab hosts ListContacts, told apart only by the integer
 * extra "cz.calnora.oskarek.contacts.type" (0, 2 or 3). Icons come from drawable resources and the
 * labels are fixed Czech strings.
 */
package cz.calnora;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

public class TabContacts extends TabActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.tab_contacts);

		// TabActivity finds the tab host by this framework id, so the layout must declare a
		// TabHost with android.R.id.tabhost.
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// ikony zalozek
		Drawable dwContacts = getResources().getDrawable(R.drawable.tab_userlist);
		Drawable dwGolden   = getResources().getDrawable(R.drawable.tab_star);
		Drawable dwHistory  = getResources().getDrawable(R.drawable.tab_history);

		// 0 ... vsechny kontakty
		Intent intentContacts = new Intent(this, ListContacts.class).putExtra("cz.calnora.oskarek.contacts.type", 0);

		// 2 ... oblibene kontakty
		Intent intentStarred  = new Intent(this, ListContacts.class).putExtra("cz.calnora.oskarek.contacts.type", 2);

		// 3 ... predchozi
		Intent intentHistory  = new Intent(this, ListContacts.class).putExtra("cz.calnora.oskarek.contacts.type", 3);

		// Tabs show in the order they are added. The tags "tab1", "tab3" and "tab4" only identify
		// them and are never read here.
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator("Kontakty", dwContacts)
				.setContent(intentContacts));
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator("Oblíbené", dwGolden)
				.setContent(intentStarred));
		tabHost.addTab(tabHost.newTabSpec("tab4")
				.setIndicator("Předchozí", dwHistory)
				.setContent(intentHistory));
	}

}
