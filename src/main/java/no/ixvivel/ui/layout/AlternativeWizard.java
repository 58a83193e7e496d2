package no.ixvivel.ui.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.util.AppController;

import java.util.ArrayList;
import java.util.List;

import no.ixvivel.R;
import no.ixvivel.data.Requests;
import no.ixvivel.ui.component.AlternativeAdapter;
import no.ixvivel.ui.component.tax.Alternative;
import no.ixvivel.ui.component.tax.AlternativeWizardModel;
import no.ixvivel.ui.component.wizard.model.AbstractWizardModel;
import no.ixvivel.ui.component.wizard.model.MultipleFixedChoicePage;
import no.ixvivel.ui.component.wizard.model.Page;
import no.ixvivel.ui.component.wizard.model.SingleFixedChoicePage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Walks the user through the pages of AlternativeWizardModel, one page at a time, then requests
 * the alternative tax for the picked values. The answer is kept with
 * DataProvider.sendMessage(autoId + "_Alternative", text), for DetailsPrice to show.
 *
 * The request (Requests.TAX_ALTERNATIVE_CALCULATION) gets, in order: tab, lang, the auto id,
 * currentSecHPrice (secHPrice of the picked model plus secHPricePlus of each picked equipment,
 * as a whole number), averageKm (km of the picked model), histPrice (secHPrice of the picked
 * model, as received), priceTax (newprice of the model picked on the last page), weight_taxes_num
 * (the weight tax of the normal tax); the user name and the password go in the posted body
 * (Requests.CREDENTIALS).
 *
 * The answer is one JSON object:
 * <pre>
 * {
 *   "error": "0",                // "0" (or 0) when calculated; anything else means it can't be
 *   "taxes": "kr 123 456",       // the alternative tax, as shown
 *   "taxLess": true,             // true when the alternative tax is lower than the normal tax
 *   "price_diff": 12345,         // how much the two taxes differ, as a number; 0 when equal
 *   "display_diff": "kr 12 345"  // that difference, as shown
 * }
 * </pre>
 * and is shown as "Alternative_Estimate: taxes", followed, when price_diff is not 0, by a line
 * "Alternative_You Alternative_save display_diff" (Alternative_loss when taxLess is false).
 */
public class AlternativeWizard extends FragmentActivity implements AbstractWizardModel.ModelCallbacks {

	private static final String ERROR = "error";

	private AlternativeWizardModel wizardModel;
	private List<Page> currentPageSequence;
	private int cutOffPage;
	private WizardPagerAdapter pagerAdapter;
	private ViewPager pager;
	private Button prevButton;
	private Button nextButton;

	private String tab;
	private String lang;
	private String autoId;
	private int weightTax;
	private String userName;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_main);
		setTitle(R.string.Alternative_Tax);

		Intent intent = getIntent();
		tab = intent.getStringExtra(Alternative.TAB);
		lang = intent.getStringExtra(Alternative.LANG);
		autoId = intent.getStringExtra(Alternative.AUTO_ID);
		// Defaults to 0 when the extra is missing.
		weightTax = intent.getIntExtra(Alternative.WEIGHT_TAX, 0);
		userName = intent.getStringExtra(Alternative.USER_NAME);
		password = intent.getStringExtra(Alternative.PASSWORD);
		try {
			// A missing or malformed extra lands in the catch and leaves wizardModel null, which
			// is handled just below.
			wizardModel = new AlternativeWizardModel(this, new JSONObject(intent.getStringExtra(Alternative.STEP1)), new JSONArray(intent.getStringExtra(Alternative.STEP2)));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// No pages means nothing to ask; the return keeps the views from being set up for a
		// finishing activity.
		if(wizardModel == null || wizardModel.getCurrentPageSequence().isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.Alternative_Cant_Calc), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		wizardModel.setModelCallbacks(this);
		currentPageSequence = wizardModel.getCurrentPageSequence();
		cutOffPage = getCutOffPage();

		pager = (ViewPager) findViewById(R.id.pager);
		// Made only after currentPageSequence and cutOffPage are set, since getCount and getItem
		// read them.
		pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateBottomBar();
			}
		});

		prevButton = (Button) findViewById(R.id.prev_button);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is invisible on the first page, so it can't be clicked there.
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the last page the button reads finish and sends the request instead of moving
				// on.
				if(pager.getCurrentItem() >= currentPageSequence.size() - 1) {
					calculate();
				} else {
					pager.setCurrentItem(pager.getCurrentItem() + 1);
				}
			}
		});
		updateBottomBar();
	}

	@Override
	public void onPageDataChanged(Page page) {
		// a new choice on a branch page changes the pages after it
		currentPageSequence = wizardModel.getCurrentPageSequence();
		// Recomputed before notifying, so getCount already counts the page just completed.
		cutOffPage = getCutOffPage();
		// Makes the pager call getItemPosition again; the pages after the shown one are rebuilt
		// for the new sequence.
		pagerAdapter.notifyDataSetChanged();
		updateBottomBar();
	}

	/**
	 * The page with the given key in the current sequence, or null when it is not in it.
	 * @param key
	 */
	Page findPage(String key) {
		if(currentPageSequence != null) {
			for(Page page : currentPageSequence) {
				if(page.getKey().equals(key)) {
					return page;
				}
			}
		}
		return null;
	}

	/**
	 * The first required page that is not completed yet: the user can't go past it.
	 * @return its position, or the size of the sequence when there is none
	 */
	private int getCutOffPage() {
		for(int i=0; i<currentPageSequence.size(); i++) {
			Page page = currentPageSequence.get(i);
			if(page.isRequired() && !page.isCompleted()) {
				return i;
			}
		}
		return currentPageSequence.size();
	}

	private void updateBottomBar() {
		int position = pager.getCurrentItem();
		if(position >= currentPageSequence.size() - 1) {
			nextButton.setText(R.string.finish);
		} else {
			nextButton.setText(R.string.next);
		}
		// Next stays disabled on the cut off page itself. With 4 pages and page 2 required but
		// unpicked, cutOffPage is 2: Next works on pages 0 and 1, and the pager holds 3 pages.
		nextButton.setEnabled(position < cutOffPage);
		prevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Requests the alternative tax for the picked values.
	 */
	private void calculate() {
		try {
			String histPrice = wizardModel.getHistPrice();
			// histPrice counts twice: rounded into this sum and sent as received.
			long currentSecHPrice = toNumber(histPrice);
			String[] equipmentPrices = wizardModel.getHistPricePlus();
			// With histPrice "[120 000]" and equipment prices "5 000" and "2 500.5", this gives
			// 120000 + 5000 + 2501 = 127501.
			if(equipmentPrices != null) {
				for(String equipmentPrice : equipmentPrices) {
					currentSecHPrice += toNumber(equipmentPrice);
				}
			}
			// Kept in the order the request expects, as listed in the class comment; nulls go as
			// empty strings.
			Object[] urlParams = new Object[] {
					notNull(tab),
					notNull(lang),
					notNull(autoId),
					String.valueOf(currentSecHPrice),
					notNull(wizardModel.getAverageKm()),
					notNull(histPrice),
					notNull(wizardModel.getPriceTax()),
					String.valueOf(weightTax)
			};
			String credentials = AppController.buildEncodedURL(Requests.CREDENTIALS, notNull(userName), notNull(password));
			// no second request while this one runs
			nextButton.setEnabled(false);
			new DataProvider(this, DataProvider.CacheType.NONE, new DataConsumer() {
				@Override
				public void setData(List<JSONObject> data) {
					String text = null;
					try {
						// An empty answer leaves text null and is reported as a failure.
						if(data.size() > 0) {
							text = buildAnswer(data.get(0));
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					if(text == null) {
						cantCalculate();
						return;
					}
					// Stored even when the activity is closing, so the answer still reaches
					// DetailsPrice; the dialog is shown only while the activity is not closing.
					DataProvider.sendMessage(autoId + "_Alternative", text);
					if(!isFinishing()) {
						showAnswer(text);
					}
				}

				@Override
				public void fail(String reason) {
					cantCalculate();
				}
			}).post(credentials).execute(AppController.buildEncodedURL(Requests.TAX_ALTERNATIVE_CALCULATION, urlParams));
		} catch (Throwable e) {
			e.printStackTrace();
			// A failure while building the request is reported like a failed answer.
			cantCalculate();
		}
	}

	/**
	 * The text to show for the answer, or null when the tax could not be calculated.
	 * @param answer
	 */
	private String buildAnswer(JSONObject answer) {
		String taxes = answer.optString(Alternative.TAXES);
		// optString gives "" for a missing error and "0" for the number 0, so only an error of "0"
		// or 0 passes.
		if(!"0".equals(answer.optString(ERROR)) || bad(taxes)) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		text.append(getResources().getString(R.string.Alternative_Estimate)).append(": ").append(taxes);
		String displayDiff = answer.optString(Alternative.DISPLAY_DIFF);
		// optDouble falls back to 0, so a missing or non-numeric price_diff shows only the first
		// line.
		if(answer.optDouble(Alternative.PRICE_DIFF, 0) != 0 && !bad(displayDiff)) {
			text.append("\n").append(getResources().getString(R.string.Alternative_You)).append(" ");
			if(answer.optBoolean(Alternative.TAX_LESS)) {
				text.append(getResources().getString(R.string.Alternative_save));
			} else {
				text.append(getResources().getString(R.string.Alternative_loss));
			}
			text.append(" ").append(displayDiff);
		}
		return text.toString();
	}

	private void showAnswer(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.Alternative_Tax));
		builder.setMessage(text);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Both OK and back close the wizard; the answer is already stored.
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Tells the user and stays on the last page, so the choices can be changed and sent again.
	 */
	private void cantCalculate() {
		if(!isFinishing()) {
			Toast.makeText(this, getResources().getString(R.string.Alternative_Cant_Calc), Toast.LENGTH_LONG).show();
			// Brings back the Next state that calculate turned off, so the request can be sent
			// again.
			updateBottomBar();
		}
	}

	/**
	 * A price as a whole number; spaces and the brackets around a price are ignored, anything
	 * else that is not a number counts as 0.
	 * @param price
	 */
	private long toNumber(String price) {
		if(bad(price)) {
			return 0;
		}
		try {
			return Math.round(Double.parseDouble(price.replaceAll("[\\s\\u00a0\\[\\]]", "")));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String notNull(String value) {
		return value == null ? "" : value;
	}

	private boolean bad(String word) {
		if(word == null || word.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * One fragment for each page of the current sequence, up to the cut off page.
	 */
	private class WizardPagerAdapter extends FragmentStatePagerAdapter {

		private Fragment primaryItem;

		public WizardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Only the key is passed; the fragment looks its page up in the current sequence when
			// its view is made.
			return PageFragment.create(currentPageSequence.get(position).getKey());
		}

		@Override
		public int getItemPosition(Object object) {
			// the shown page and the pages before it stay the same, the pages after it may not
			if(object == primaryItem) {
				return POSITION_UNCHANGED;
			}
			return POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// The fragment on screen, kept so getItemPosition leaves it in place.
			primaryItem = (Fragment) object;
		}

		@Override
		public int getCount() {
			// Up to and including the cut off page, which can be shown but not passed. When
			// nothing blocks, cutOffPage is the size and all pages are shown.
			return Math.min(cutOffPage + 1, currentPageSequence.size());
		}
	}

	/**
	 * Shows the title and the choices of one page; what is picked goes into the page's data.
	 */
	public static class PageFragment extends ListFragment {

		private static final String ARG_KEY = "key";

		private Page page;

		public static PageFragment create(String key) {
			Bundle args = new Bundle();
			args.putString(ARG_KEY, key);
			PageFragment fragment = new PageFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_page, container, false);
			if(getActivity() instanceof AlternativeWizard) {
				// A key not in the current sequence leaves page null, and the page is shown empty.
				page = ((AlternativeWizard) getActivity()).findPage(getArguments().getString(ARG_KEY));
			}
			ListView listView = (ListView) rootView.findViewById(android.R.id.list);
			// the picked rows come from the page's data, not from a saved list state that may
			// belong to another page
			listView.setSaveEnabled(false);
			// BranchPage is a SingleFixedChoicePage, so branch pages are shown here too.
			if(page instanceof SingleFixedChoicePage) {
				((TextView) rootView.findViewById(R.id.label)).setText(page.getTitle());
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				AlternativeAdapter adapter = new AlternativeAdapter(getActivity(), ((SingleFixedChoicePage) page).getChoices());
				adapter.checkedItem(getPickedIndex());
				setListAdapter(adapter);
			} else if(page instanceof MultipleFixedChoicePage) {
				((TextView) rootView.findViewById(R.id.label)).setText(page.getTitle());
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, ((MultipleFixedChoicePage) page).getChoices()));
			}
			return rootView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			// sets the adapter on the list
			super.onViewCreated(view, savedInstanceState);
			if(page instanceof SingleFixedChoicePage) {
				int picked = getPickedIndex();
				if(picked >= 0) {
					getListView().setItemChecked(picked, true);
				}
			} else if(page instanceof MultipleFixedChoicePage) {
				List<String> picked = page.getData().getStringArrayList(Page.SIMPLE_DATA_KEY);
				String[] choices = ((MultipleFixedChoicePage) page).getChoices();
				if(picked != null) {
					for(int i=0; i<choices.length; i++) {
						getListView().setItemChecked(i, picked.contains(choices[i]));
					}
				}
			}
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			if(page instanceof SingleFixedChoicePage) {
				// The row position as a String, the same form BranchPage compares with its branch
				// values.
				page.getData().putString(Page.SIMPLE_DATA_KEY, String.valueOf(position));
				AlternativeAdapter adapter = (AlternativeAdapter) getListAdapter();
				adapter.checkedItem(position);
				adapter.notifyDataSetChanged();
				// Last, since it rebuilds the sequence and may replace the pages after this one.
				page.notifyDataChanged();
			} else if(page instanceof MultipleFixedChoicePage) {
				String[] choices = ((MultipleFixedChoicePage) page).getChoices();
				// ListView has already toggled the clicked row when this is called.
				SparseBooleanArray checked = l.getCheckedItemPositions();
				// Rebuilt from all checked rows, in choice order rather than click order.
				ArrayList<String> picked = new ArrayList<String>();
				for(int i=0; i<choices.length; i++) {
					if(checked.get(i)) {
						picked.add(choices[i]);
					}
				}
				page.getData().putStringArrayList(Page.SIMPLE_DATA_KEY, picked);
				page.notifyDataChanged();
			}
		}

		/**
		 * The index stored by a single choice page, or -1 when nothing is picked.
		 */
		private int getPickedIndex() {
			String picked = page.getData().getString(Page.SIMPLE_DATA_KEY);
			if(picked == null || picked.isEmpty()) {
				return -1;
			}
			try {
				return Integer.parseInt(picked);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}
}
