/*
 * Shows a dialog that lists the device's contacts by display name and returns the one the user
 * taps, fully filled in. The list is loaded off the UI thread through
 * AddressBookInterface.getContactDisplayNames. A tap fills the chosen contact's names, phones,
 * postal addresses and emails with AddressBookInterface.fillContactDetails, then dismisses the
 * dialog and passes the contact to the callback. show marks the dialog canceled and only a row
 * click clears that, so after dismissal isCanceled and getContact report the outcome.
 */
package com.obdelix.framework.addressBook;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AddressBookDialog extends Dialog {
	private static final String TITLE = "Address book";
	private static final int TEXT_BOX_PADDING_DIP = 7;
	/**
	 * One params instance is shared by every row view the adapter creates: full width, height
	 * wrapping the text.
	 */
	private static final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams (AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
	/**
	 * Padding in pixels, converted from 7 dip with the display density: at density 2.0 it is 14
	 * px, and at 1.5 it is 10.5, which Math.round makes 11.
	 */
	private int mTextBoxPadding;
	private ListView mListView;
	private ArrayAdapter<Contact> mArrayAdapter;
	private Contact mContact;
	/**
	 * Stays true from show until a row is clicked, so closing with back or by touching outside
	 * leaves it true.
	 */
	private boolean mCanceled;
	private JSONFormatter mFormatter;
	private Callback mCallback;

	/**
	 * Only this constructor creates the formatter; the three-argument one leaves mFormatter null.
	 */
	public AddressBookDialog(Context context, Callback callback) {
		this (context, callback, TITLE);
		mFormatter = new JSONFormatter ();
	}

	public AddressBookDialog(Context context, Callback callback, String title) {
		super (context);
		mCallback = callback;
		setTitle (title);
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		mTextBoxPadding = Math.round (TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, TEXT_BOX_PADDING_DIP, metrics));
	}

	/**
	 * Returns as soon as the dialog is shown; the contact arrives only through the callback, which
	 * is never called if the dialog is closed without a choice.
	 */
	public static void getContact (Context context, final Callback callback) {
		new AddressBookDialog (context, new Callback () {

			@Override
			public void onContactSelected(Contact contact) {
				callback.onContactSelected (contact);
			}
		}).show();
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = new ListView (getContext());
		// Resource id 0 is passed because getView is overridden and builds its own TextView
		// instead of inflating a layout.
		mArrayAdapter = new ArrayAdapter<Contact>(getContext(), 0) {

			/* (non-Javadoc)
			 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view;

				if (convertView != null) {
					// The cast holds because every row view this adapter makes is a TextView.
					view = (TextView) convertView;
				} else {
					view = new TextView (getContext());
					view.setLayoutParams (layoutParams);
					view.setPadding (mTextBoxPadding, mTextBoxPadding, mTextBoxPadding, mTextBoxPadding);
				}

				view.setText (getItem(position).getDisplayName());

				return view;
			}

		};

		mListView.setOnItemClickListener (new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onContactClick (position);
			}
		});
		mListView.setAdapter (mArrayAdapter);
		setContentView (mListView);
		// Runs after the adapter exists, since loadContacts clears and fills mArrayAdapter.
		loadContacts();
	}

	public void show () {
		mCanceled = true;
		super.show();
	}

	public Contact getContact () {
		return mContact;
	}

	public boolean isCanceled () {
		return mCanceled;
	}

	private void loadContacts () {
		mArrayAdapter.clear();
		// The provider query runs in doInBackground; the rows are added on the UI thread, where
		// the list view's posted runnable runs.
		new AsyncTask<Void, Void, Contact[]>() {

			@Override
			protected Contact[] doInBackground (Void... params) {
				return AddressBookInterface.getContactDisplayNames(getContext());
			}

			@Override
			protected void onPostExecute(final Contact[] contacts) {
				mListView.post (new Runnable() {

					@Override
					public void run () {
						for (Contact c : contacts) {
							mArrayAdapter.add(c);
						}
					}
				});
			}

		}.execute ((Void) null);
	}

	private void onContactClick (int position) {
		// The details are read synchronously here, before dismissing. mCanceled is cleared before
		// dismiss, so anything reacting to the dismissal sees a real selection. The callback then
		// gets the completed contact.
		mContact = mArrayAdapter.getItem(position);
		AddressBookInterface.fillContactDetails(mContact, getContext());
		mCanceled = false;
		dismiss();
		if (mCallback != null) {
			mCallback.onContactSelected(mContact);
		}
	}

	public interface Callback {
		public void onContactSelected (Contact contact);
	}
}
