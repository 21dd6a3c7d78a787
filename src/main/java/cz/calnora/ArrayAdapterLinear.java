/*
 * Adapts a list of messages to rows that show the sender's photo, name and type together with the
 * message date and body. The body comes from display_body_searched rather than display_body,
 * unlike ArrayAdapterMessages. Row views are recycled, and a holder in each view's tag caches the
 * child lookups.
 */
package cz.calnora;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ArrayAdapterLinear extends ArrayAdapter<Data.Message>
	{
	private final List<Data.Message> messages;
	private LayoutInflater inflater;

	public ArrayAdapterLinear(Activity context, List<Data.Message> messages)
		{
		super(context, R.layout.list_linear, messages);
		this.messages = messages;
		inflater = context.getLayoutInflater();
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
		{
		ViewHolder holder;
		Data.Message msg = messages.get(position);
		View rowView=convertView;
		if (rowView == null)
			{
			rowView = inflater.inflate(R.layout.row_message, null, true);
			holder = new ViewHolder();

			holder.imageViewPhoto = (ImageView) rowView.findViewById(R.id.imageView_photo);
			holder.textViewContact= (TextView) rowView.findViewById(R.id.textView_contact);
			holder.textViewType = (TextView) rowView.findViewById(R.id.textView_type);
			holder.textViewDate = (TextView) rowView.findViewById(R.id.textView_date);
			holder.textViewBody = (TextView) rowView.findViewById(R.id.textView_body);

			rowView.setTag(holder);
			}
		else holder = (ViewHolder) rowView.getTag();
		// All five views are rebound on each call, so a recycled row carries nothing over from its
		// earlier message.
		holder.imageViewPhoto.setImageBitmap(msg.contact.photo);
		holder.textViewContact.setText(msg.contact.display_name);
		holder.textViewType.setText(msg.contact.display_type);
		holder.textViewDate.setText(msg.display_date);
		holder.textViewBody.setText(msg.display_body_searched);

		return rowView;
		}

	static class ViewHolder
		{
		public ImageView imageViewPhoto;
		public TextView textViewContact,textViewType,textViewDate,textViewBody;
		}
	}
