package no.ixvivel.ui.component.wizard.model;

import java.util.ArrayList;

/**
 * A page where any number of the choices is picked. The picked choices are stored as a String
 * ArrayList under SIMPLE_DATA_KEY.
 */
public class MultipleFixedChoicePage extends Page {

	protected String[] mChoices = new String[0];

	public MultipleFixedChoicePage(AbstractWizardModel model, String title) {
		super(model, title);
	}

	public void setChoices(String... choices) {
		// The array is kept, not copied.
		mChoices = choices;
	}

	public String[] getChoices() {
		return mChoices;
	}

	@Override
	public boolean isCompleted() {
		ArrayList<String> picked = mData.getStringArrayList(SIMPLE_DATA_KEY);
		// An empty list counts as not completed, the same as nothing stored.
		return picked != null && picked.size() > 0;
	}
}
