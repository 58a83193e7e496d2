package no.ixvivel.ui.component.wizard.model;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * One step of a wizard. What the user picked is kept in getData(), under SIMPLE_DATA_KEY.
 */
public abstract class Page {

	/**
	 * One key for every page type; what is stored under it depends on the page.
	 */
	public static final String SIMPLE_DATA_KEY = "_";

	protected AbstractWizardModel mModel;
	protected Bundle mData = new Bundle();
	protected String mTitle;
	protected boolean mRequired = false;
	private final String mKey;

	/**
	 * The key is the title given here; it stays the same when the title is changed later.
	 * @param model
	 * @param title
	 */
	protected Page(AbstractWizardModel model, String title) {
		mModel = model;
		mTitle = title;
		// AlternativeWizard finds pages by this key, so titles should differ within a sequence, or
		// the first page with the title is the one found.
		mKey = title;
	}

	public Bundle getData() {
		return mData;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public boolean isRequired() {
		return mRequired;
	}

	/**
	 * A required page must be completed before the wizard goes past it.
	 * @param required
	 */
	public void setRequired(boolean required) {
		mRequired = required;
	}

	public String getKey() {
		return mKey;
	}

	public abstract boolean isCompleted();

	/**
	 * Adds this page, and the pages that follow it with the current choices, to dest.
	 * @param dest
	 */
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		// Subclasses add the pages that follow after calling this, so this page comes first.
		dest.add(this);
	}

	/**
	 * To call after getData() was changed.
	 */
	public void notifyDataChanged() {
		mModel.onPageDataChanged(this);
	}
}
