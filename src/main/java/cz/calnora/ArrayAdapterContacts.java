/*
 * Adapts a list of contacts to rows that show name, number, type and photo, and supports
 * fast-scroll indexing. getSections builds the section titles and two lookup tables in one pass
 * over the contacts. getPositionForSection and getSectionForPosition only read those tables, so
 * getSections must have run before either is called. Row views are recycled, with a holder kept in
 * each view's tag.
 */
package cz.calnora;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

public class ArrayAdapterContacts extends ArrayAdapter<Data.Contact> implements SectionIndexer
	{
	private final List<Data.Contact> contacts;
	private LayoutInflater inflater;
	private String [] sections = null;
	/**
	 * pos2sec maps a list position to its section index, and sec2pos maps a section index to the
	 * first position in that section. Both are sized to the contact count, because there can be at
	 * most one section per contact.
	 */
	private int [] pos2sec=null, sec2pos=null;

	public ArrayAdapterContacts(Activity context, List<Data.Contact> contacts)
		{
		super(context, R.layout.list_contacts, contacts);
		this.contacts = contacts;
		inflater = context.getLayoutInflater();
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView=convertView;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.row_contact, null, true);
			holder = new ViewHolder();
			holder.textViewName = (TextView) rowView.findViewById(R.id.textView_name);
			holder.textViewAddress = (TextView) rowView.findViewById(R.id.textView_address);
			holder.textViewType = (TextView) rowView.findViewById(R.id.textView_type);
			holder.imagePhoto = (ImageView) rowView.findViewById(R.id.imageView_thumbnail);			
			// Keeping the holder in the tag lets a recycled row skip the findViewById lookups.
			rowView.setTag(holder);
			}
		else holder = (ViewHolder) rowView.getTag();
		Data.Contact c = contacts.get(position);
		holder.textViewName.setText(c.display_name);
		holder.textViewAddress.setText(c.number);
		holder.textViewType.setText(c.display_type);
		holder.imagePhoto.setImageBitmap(c.photo);
		return rowView;
		}

	@Override
	public int getPositionForSection(int section) {
		return sec2pos[section];
		}

	@Override
	public int getSectionForPosition(int position) {
		return pos2sec[position];
		}

	@Override
	public Object[] getSections() {
		// The tables are built on the first call and reused on later calls.
		if (sections==null)
			{
			int n = contacts.size();
			pos2sec = new int[n];
			sec2pos = new int[n];
			char ch=0, currchar;
			String chars = "";
			int i;
			for (i=0; i<n;  i++)
				{
				currchar=contacts.get(i).display_name.toUpperCase().charAt(0);
				// A new section starts whenever the uppercased first character differs from the
				// previous contact's. For the names Adam, Alice, Bob this gives sections A and B,
				// sec2pos {0,2} and pos2sec {0,0,1}. A letter that comes back after another letter
				// gets a second section.
				if (ch!=currchar)
					{ch=currchar; chars=chars + (ch);
					sec2pos[chars.length()-1]=i;}
				pos2sec[i]=chars.length()-1;
				}
			n = chars.length();
			sections = new String[n];
			for (i=0; i<n;  i++)
				sections[i] = "" + chars.charAt(i);
			}
		return sections;
		}

	static class ViewHolder {
		public TextView textViewName,textViewAddress,textViewType;
		public ImageView imagePhoto;
		}
	}
