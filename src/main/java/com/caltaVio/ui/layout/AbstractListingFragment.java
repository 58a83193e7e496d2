/*
 * Shows a paged list of JSON auto records fetched through DataProvider, where each subclass
 * supplies the request name and its values. The first page replaces the list, and each later page,
 * requested when the list is scrolled to its bottom, is appended. The page number is kept under
 * SELECTED_PAGE. The static listPosition carries a tapped row over to the details screen and back,
 * so the list can reload up to that row and scroll to it. A sort dialog stores the field, position
 * and order per activeTab and reloads from page 1. Multi-park mode switches the adapter's park
 * case between NONE, EDIT and SAVE.
 */
package com.caltaVio.ui.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.ui.component.AutosList;
import com.caltaVio.util.AppController;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractListingFragment extends AbstractLayoutFragment
{

	/**
	 * Backing list shared with the adapter: updateResult clears it for page 1 and appends each
	 * later page to it.
	 */
	private List<JSONObject> autos;

	private ListView autosViewList;

	private AutosList adapter;

	private String autosCount;

	/**
	 * Static so it outlives the fragment; holds the tapped row index, with -1 meaning no row to
	 * restore; while it is 0 or more, scroll paging is blocked.
	 */
	public static int listPosition = -1;

	/**
	 * Stays -1 until onCreateView has issued its initial loads, so onScroll cannot request pages
	 * during setup; after that it holds the totalItemCount seen at the last paging request, so
	 * repeated onScroll calls at the same bottom request only once.
	 */
	private int preLast = -1;

	/**
	 * Checked index of the sort dialog, taken from the server default and overridden by the stored
	 * per-tab position.
	 */
	private int position;

	public static final String SELECTED_PAGE = "selected_page";

	public static final String AS_ORDER = "ASCENDING";

	public static final String DES_ORDER = "DESCENDING";

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated( view, savedInstanceState );
		// The adapter is created in initLayout from onCreateView, which runs before onViewCreated,
		// so it is set here.
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View listingView = inflater.inflate( R.layout.list_layout, container, false );
		initLayout( listingView );
		// Check Last Loaded Page at Case of Movement From Details page to List Page
		int pagenumber = 1;
		String selectedPage = get( SELECTED_PAGE );
		if (listPosition >= 0 && selectedPage != null && !selectedPage.isEmpty())
		{
			// A non-numeric stored page makes Integer.valueOf throw NumberFormatException.
			pagenumber = Integer.valueOf( selectedPage );
		}
		// Scroll paging goes on from the last page loaded here, not from an earlier list's, nor
		// from the page of the row that is restored.
		set( SELECTED_PAGE, String.valueOf( pagenumber ) );

		// Each page is its own request; page 1 clears the list and later ones append, e.g. a
		// stored page 3 sends requests for pages 1, 2 and 3.
		for (int i = 1; i <= pagenumber; i++)
			updateResult( i );
		/* Enable loading of further pages on scroll */
		preLast = 0;
		return listingView;
	}

	@SuppressWarnings("unchecked")
	private void setPosition(final int position)
	{
		// Posted so it runs after the list has taken the new rows; if the row count does not yet
		// exceed position, nothing changes and a later page load calls this again.
		autosViewList.post( new Runnable() {
			@Override
			public void run()
			{
				if (autosViewList.getCount() > position)
				{
					// Re-enables paging and clears listPosition only once the row is actually
					// selected.
					preLast = 0;
					adapter.notifyDataSetChanged();
					autosViewList.setSelection( position );
					listPosition = -1;
				}
			}
		} );
	}

	@SuppressWarnings("unchecked")
	protected void initLayout(View layoutView)
	{
		// A fresh list per layout drops rows from any earlier view.
		autos = new LinkedList();
		adapter = new AutosList( context, autos );

		autosViewList = (ListView) layoutView.findViewById( R.id.Listing_Content );
		autosViewList.setOnScrollListener( new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState)
			{}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Equality means the last row is visible, e.g. first 5 + visible 6 = 11 rows in
				// total.
				int lastItem = firstVisibleItem + visibleItemCount;
				if (lastItem == totalItemCount)
				{
					try
					{
						// Pages only when no row restore is pending, setup is done, this total
						// differs from the last request, and more than one row is shown.
						if (listPosition == -1 && preLast > -1 && preLast != lastItem && visibleItemCount > 1)
						{
							preLast = lastItem;
							int newPage = 1;
							String pageValue = get( SELECTED_PAGE );
							if (pageValue != null && !pageValue.isEmpty())
							{
								newPage = Integer.valueOf( pageValue );
							}
							// E.g. stored "2" becomes page 3, which is stored before the request
							// is sent.
							newPage++;
							set( SELECTED_PAGE, String.valueOf( newPage ) );
							updateResult( newPage );
							// The spinner is hidden again when a page's autos arrive in
							// updateResult.
							context.findViewById( R.id.progressDialogCustom ).setVisibility( View.VISIBLE );
						}
					} catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
		} );
		autosViewList.setAdapter( adapter );
		autosViewList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
			{
				// Uses the fragment's adapter field, since the listener parameter of the same name
				// shadows it.
				JSONObject item = AbstractListingFragment.this.adapter.getItem( position );
				try
				{
					String autoId = item.getString( "id" );
					set( "lastAutoId", autoId );
					// Kept statically so the list, when rebuilt, reloads pages up to this row and
					// scrolls to it.
					listPosition = position;
					AbstractListingFragment.this.adapter.notifyDataSetChanged();
					DetailsFragment detailsFragment = (DetailsFragment) AbstractListingFragment.this
							.getLayout( DetailsFragment.class.getName() );
					String crtFragmentName = MainActivity.fragmentClassName;
					// A list opened from SaveSearchListFragment passes an empty list type to the
					// details screen.
					if (crtFragmentName.equals( SaveSearchListFragment.class.getName() ))
					{
						crtFragmentName = "";
					}
					detailsFragment.setListType( crtFragmentName );
					detailsFragment.setListAutosCount( autosCount );
					detailsFragment.setOffset( -1 );
					switchLayout( DetailsFragment.class.getName() );
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		} );
		// Seeds the per-tab order with ascending when none is stored, so the first sort choice
		// flips it to descending.
		String sortOrder = get( "selected_sort_order_" + activeTab );
		if (sortOrder == null || sortOrder.isEmpty())
		{
			set( "selected_sort_order_" + activeTab, AS_ORDER );
		}
	}

	private void updateResult(int page)
	{
		boolean showDialog = false;
		// Only page 1 clears the list and asks DataProvider to show its dialog; later pages append
		// without it.
		if (page == 1)
		{
			autos.clear();
			adapter.notifyDataSetChanged();
			showDialog = true;
		}

		// The page number goes last in the values, which are sent both to the list request and to
		// the count request.
		LinkedList<Object> requestValues = getSearchRequestvalues();
		requestValues.add( String.valueOf( page ) );

		new DataProvider( context, DataProvider.CacheType.TEMPORARY, showDialog, new DataConsumer() {
			@Override
			public void setData(List<JSONObject> dataList)
			{
				if (dataList != null && !dataList.isEmpty())
				{
					JSONObject jsonResponse = dataList.get( 0 );
					try
					{
						// A response with autos also fires a count request, using COUNT for SEARCH
						// and otherwise the same request, to fill list_count_text and autosCount;
						// a response without autos shows a message and returns to HomeFragment.
						if (jsonResponse.has( "autos" ))
						{
							/*
							 * Retrieve count
							 */
							new DataProvider( context, DataProvider.CacheType.TEMPORARY, false, new DataConsumer() {
								@Override
								public void setData(List<JSONObject> countList)
								{
									if (countList != null && !countList.isEmpty())
									{
										JSONObject jsonResponse = countList.get( 0 );
										try
										{
											autosCount = jsonResponse.getString( "countFormated" );
											((TextView) context.findViewById( R.id.list_count_text ))
													.setText( autosCount );
										} catch (Exception e)
										{
											e.printStackTrace();
										}
									} else
									{
										message( getResources().getString( R.string.no_data_retrieved ) );
									}
								}

								@Override
								public void fail(String errorMessage)
								{
									showDisconnectInternetDialog();
								}
							} ).execute( AppController.buildEncodedURL( getSearchRequest().equals( Requests.SEARCH ) ? Requests.COUNT
									: getSearchRequest(), requestValues.toArray() ) );

							/*
							 * List autos
							 */
							JSONArray autosJson = jsonResponse.getJSONArray( "autos" );
							for (int i = 0; i < autosJson.length(); i++)
							{
								JSONObject auto = autosJson.getJSONObject( i );
								autos.add( auto );
							}
							context.findViewById( R.id.progressDialogCustom ).setVisibility( View.GONE );
							adapter.notifyDataSetChanged();
							// Assumes 10 rows per page: e.g. row 25 is reached once page 3 is
							// loaded (3 * 10 = 30), and row 10, the first of page 2, with page 2.
							if (listPosition >= 0 && listPosition < page * 10)
							{
								setPosition( listPosition );
							}
						} else
						{
							message( getResources().getString( R.string.no_vehicle_found ) );
							switchLayout( HomeFragment.class.getName() );
						}
					} catch (Throwable e)
					{
						e.printStackTrace();
					}
				} else
				{
					message( getResources().getString( R.string.no_data_retrieved ) );
				}
			}

			@Override
			public void fail(String errorMessage)
			{
				showDisconnectInternetDialog();
			}
		} ).execute( AppController.buildEncodedURL( getSearchRequest(), requestValues.toArray() ) );
	}

	/**
	 * Fetches the sort fields with the PERMANENT cache for active_lang and shows them in a
	 * single-choice dialog.
	 */
	public void displaySortList(final View view)
	{
		new DataProvider( view.getContext(), DataProvider.CacheType.PERMANENT, new DataConsumer() {
			@Override
			public void setData(List<JSONObject> dataList)
			{
				if (dataList != null && !dataList.isEmpty())
				{
					JSONObject data = dataList.get( 0 );
					try
					{
						JSONArray fields = data.getJSONArray( "fields" );
						String defaultSelected = data.getString( "defaultSelectedKey" );
						if (fields != null && fields.length() > 0)
						{
							final String[] sortKeys = new String[fields.length()];
							final String[] sortDisplayValues = new String[fields.length()];
							for (int i = 0; i < fields.length(); i++)
							{
								sortKeys[i] = fields.getJSONObject( i ).getString( "key" );
								sortDisplayValues[i] = fields.getJSONObject( i ).getString( "displayed" );
								// If no key matches defaultSelectedKey, position keeps its
								// previous value.
								if (sortKeys[i].equals( defaultSelected ))
								{
									position = i;
								}
							}

							String selectedPosition = get( "selected_sort_position_" + activeTab );
							if (selectedPosition != null && !selectedPosition.isEmpty())
							{
								// A non-numeric stored position throws here and is caught below,
								// so no dialog is shown.
								position = Integer.parseInt( selectedPosition );
							}

							final ImageButton headerSortButton = (ImageButton) view.findViewById( R.id.Header_SortBtn );
							AlertDialog.Builder builder = new AlertDialog.Builder( context );
							builder.setTitle( getResources().getString( R.string.sort_by ) );
							builder.setSingleChoiceItems( sortDisplayValues, position,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									position = which;
									set( "selected_sort_field_" + activeTab, sortKeys[which] );
									String sortOrder = get( "selected_sort_order_" + activeTab );
									set( "selected_sort_position_" + activeTab, String.valueOf( which ) );
									// Every choice, even of the same field, flips the stored
									// order: ASCENDING becomes DESCENDING with the descending
									// icon, and an empty order is treated as DESCENDING, so it
									// becomes ASCENDING.
									if (sortOrder == null || sortOrder.isEmpty())
									{
										sortOrder = DES_ORDER;
									}
									if (DES_ORDER.equals( sortOrder ))
									{
										sortOrder = AS_ORDER;
										headerSortButton.setImageDrawable( getResources().getDrawable(
												R.drawable.asec_sort_button_selector ) );
									} else
									{
										sortOrder = DES_ORDER;
										headerSortButton.setImageDrawable( getResources().getDrawable(
												R.drawable.desc_sort_button_selector ) );
									}
									set( "selected_sort_order_" + activeTab, sortOrder );
									set( SELECTED_PAGE, null );
									// SELECTED_PAGE and listPosition are cleared so the reload
									// starts at page 1 with no row to restore.
									listPosition = -1;
									updateResult( 1 );
									// A sort made while in edit-park mode leaves that mode, as
									// cancel does.
									if (adapter.getParkCase().equals( AutosList.PARKTYPE.EDIT ))
									{
										View parkIcon = view.findViewById( R.id.Header_MultipleParkBtn );
										cancelMultiplePark( parkIcon );
									}
									dialog.dismiss();
								}
							} );
							AlertDialog dialog = builder.create();
							dialog.show();
						} else
						{
							message( getResources().getString( R.string.no_data_retrieved ) );
						}
					} catch (Throwable e)
					{
						e.printStackTrace();
					}
				} else
				{
					message( getResources().getString( R.string.no_data_retrieved ) );
				}
			}

			@Override
			public void fail(String errorMessage)
			{
				showDisconnectInternetDialog();
			}
		} ).execute( AppController.buildEncodedURL( Requests.SORT, active_lang ) );

	}

	/**
	 * Enters edit-park mode and disables the park icon until save (park case SAVE) or cancel (park
	 * case NONE) enables it again.
	 */
	public void parkMultipleAutos(final View parkIcon)
	{
		try
		{

			parkIcon.setEnabled( false );
			adapter.refreshParkedIds();
			adapter.setParkCase( AutosList.PARKTYPE.EDIT );
			adapter.notifyDataSetChanged();
			getActivity().findViewById( R.id.park_container ).setVisibility( View.VISIBLE );

			final View save = getActivity().findViewById( R.id.save_multiple_park );
			final View cancel = getActivity().findViewById( R.id.cancel_multiple_park );

			((ImageView) parkIcon).setImageResource( R.drawable.edit_park_list_icon );

			save.setEnabled( true );
			// The listeners are set again on every call and replace the earlier ones.
			save.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					adapter.setParkCase( AutosList.PARKTYPE.SAVE );
					adapter.notifyDataSetChanged();
					getActivity().findViewById( R.id.park_container ).setVisibility( View.GONE );

					parkIcon.setEnabled( true );
					((ImageView) parkIcon).setImageResource( R.drawable.park_button_selector );
				}
			} );
			cancel.setEnabled( true );
			cancel.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					cancelMultiplePark( parkIcon );
				}
			} );
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Hides the park bar, resets the park case to NONE and restores the park icon.
	 */
	private void cancelMultiplePark(final View parkIcon)
	{
		getActivity().findViewById( R.id.park_container ).setVisibility( View.GONE );
		adapter.setParkCase( AutosList.PARKTYPE.NONE );
		adapter.notifyDataSetChanged();

		parkIcon.setEnabled( true );
		((ImageView) parkIcon).setImageResource( R.drawable.park_button_selector );
	}

	protected abstract String getSearchRequest();

	protected abstract LinkedList<Object> getSearchRequestvalues();
}
