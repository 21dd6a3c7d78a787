/*
 * Adapts a message thread to rows whose layout depends on the message: read incoming, unread
 * incoming, sent, or other. getItemViewType picks the category, and getView inflates the matching
 * layout only when it creates a new row. After that, only the date and body are rebound.
 */
package cz.calnora;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ArrayAdapterMessages extends ArrayAdapter<Data.Message>
	{
	private final List<Data.Message> messages;
	private LayoutInflater inflater;
	Activity activity;

	@Override
	public int getViewTypeCount()
		{
		// Must equal the number of distinct values getItemViewType returns, 0 to 3, so the list
		// keeps a separate recycle pool for each layout.
		return 4;
		}

	// 0 = incoming read, 1 = incoming unread, 2 = sent, 3 = draft/other
	@Override
	public int getItemViewType(int position)
		{
		Data.Message msg = messages.get(position);
		if(msg.type==1)
			return msg.mark ? 0 : 1;
		if(msg.type==2)
			return 2;
		return 3;
		}

	public ArrayAdapterMessages(Activity context, List<Data.Message> messages)
		{
		super(context, R.layout.list_messages, messages);
		this.messages = messages;
		activity=context;
		inflater = context.getLayoutInflater();
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		ViewHolder holder;
		Data.Message m = messages.get(position);
		View rowView=convertView;
		if(rowView==null)
			{
			// The layout is chosen only when a row is inflated. A recycled convertView already has
			// the right layout, because the list hands back only views of the same view type.
			switch(getItemViewType(position))
				{
				case 0: rowView = inflater.inflate(R.layout.row_message_in, null, true); break;
				case 1: rowView = inflater.inflate(R.layout.row_message_in_unread, null, true); break;
				case 2: rowView = inflater.inflate(R.layout.row_message_out, null, true); break;
				case 3: rowView = inflater.inflate(R.layout.row_message_out_draft, null, true); break;
				}
			holder = new ViewHolder();
			holder.textViewDate = (TextView) rowView.findViewById(R.id.textView_date);
			holder.textViewBody = (TextView) rowView.findViewById(R.id.textView_body);
			rowView.setTag(holder);
			}
		else holder = (ViewHolder) rowView.getTag();
		holder.textViewDate.setText(m.display_date);
		holder.textViewBody.setText(m.display_body);
		return rowView;
		}

	static class ViewHolder
		{
		public TextView textViewDate,textViewBody;
		}
	}
