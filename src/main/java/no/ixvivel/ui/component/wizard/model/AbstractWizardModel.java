package no.ixvivel.ui.component.wizard.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A wizard as a tree of pages. Only the pages on the picked branches are walked, in order:
 * that is the current page sequence.
 */
public abstract class AbstractWizardModel {

	protected Context mContext;
	protected PageList mRootPageList;
	/**
	 * Null until setModelCallbacks; page changes before that go unreported.
	 */
	private ModelCallbacks mCallbacks;

	/**
	 * Does not build the pages: a subclass assigns mRootPageList itself, once the fields its
	 * onNewRootPageList reads are set.
	 * @param context
	 */
	public AbstractWizardModel(Context context) {
		mContext = context;
	}

	/**
	 * Builds the pages of the wizard.
	 * @return the root pages, or null when they can't be built
	 */
	protected abstract PageList onNewRootPageList();

	public void setModelCallbacks(ModelCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	/**
	 * Called by a page whose data changed. A new choice on a branch page changes the pages
	 * after it, so the callbacks should get the current page sequence again.
	 * @param page
	 */
	public void onPageDataChanged(Page page) {
		if(mCallbacks != null) {
			mCallbacks.onPageDataChanged(page);
		}
	}

	/**
	 * The pages to walk with the choices picked so far; empty when there are no pages.
	 */
	public List<Page> getCurrentPageSequence() {
		// A new list on each call, so callers may keep or change it without touching the model.
		ArrayList<Page> flattened = new ArrayList<Page>();
		if(mRootPageList != null) {
			// Without root pages the sequence stays empty.
			mRootPageList.flattenCurrentPageSequence(flattened);
		}
		return flattened;
	}

	public interface ModelCallbacks {
		void onPageDataChanged(Page page);
	}
}
