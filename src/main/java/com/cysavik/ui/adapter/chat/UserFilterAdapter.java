/*
 * Lists users from a UserFilter and narrows them by typed text through Android's Filter. reload
 * fills items from the data source, appends a stub row when checkable, and copies the result into
 * displayedItems. getFilter matches against items and replaces displayedItems with the result.
 */
package com.cysavik.ui.adapter.chat;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.cysavik.database2.User;
import com.cysavik.model.blacklist.UserFilter;
import com.cysavik.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public final class UserFilterAdapter extends ChoosableAdapter<User> implements Filterable, UserFilter.Callback
{

	/**
	 * The constructor sets this adapter as the data source's filter callback.
	 */
	final protected UserFilter		dataSource			= new UserFilter();


	/** Конструктор адаптера */
	public UserFilterAdapter(Context context,
							 boolean checkable)
	{
		super(context, checkable);
		this.dataSource.filter = this;
	}

	/**
	 * The stub is added only when checkable and at least one user loaded, so an empty result stays
	 * empty.
	 */
	public void reload()
	{
		items = dataSource.loadFilteredUsers();

		if (!items.isEmpty() && checkable)
		{
			// добавление строки-заглушки в конец списка
			User stub = new User(User.STUB_USER);
			stub.setFull_name("");
			items.add(stub);
		}

		displayedItems = new ArrayList<>(items);
		notifyDataSetChanged();
	}

	/**
	 * Adds to the data source only; nothing is reloaded or notified here.
	 */
	public void addUsers(List<User> users)
	{
		dataSource.currentUsers.addAll(users);
	}

	@Override
	public Filter getFilter()
	{
		// A new Filter per call; null results publish an empty list rather than keeping the
		// previous one.
		return new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults filterResults)
			{
				if (filterResults != null && filterResults.values != null)
				{
					displayedItems = (ArrayList) filterResults.values;
				}
				else
				{
					displayedItems = new ArrayList<>();
				}
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults filterResults = new FilterResults();
				ArrayList<User> tempList = new ArrayList<>();
				for (int i = 0; i < items.size(); i++)
				{
					String userFullName = User.getName(items.get(i));
					// Users with an empty name never match. The name and the constraint are lowercased
					// before matching.
					if (!TextUtils.isEmpty(userFullName) && AppUtils.containsWordStartingWith(userFullName.toLowerCase(), constraint.toString().toLowerCase()))
					{
						tempList.add(items.get(i));
					}
				}
				filterResults.count = tempList.size();
				filterResults.values = tempList;

				return filterResults;
			}
		};
	}
}
