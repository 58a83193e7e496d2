package no.ixvivel.ui.component.wizard.model;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * A page where one of the choices is picked. Each choice is a map of the string resource name of
 * a label to its value, shown by AlternativeAdapter. The index of the picked choice is stored
 * as a String under SIMPLE_DATA_KEY.
 */
public class SingleFixedChoicePage extends Page {

	/**
	 * A choice's position in this list is the index stored when it is picked.
	 */
	protected LinkedList<LinkedHashMap<String, String>> mChoices = new LinkedList<LinkedHashMap<String, String>>();

	public SingleFixedChoicePage(AbstractWizardModel model, String title) {
		super(model, title);
	}

	public void setChoices(LinkedList<LinkedHashMap<String, String>> choices) {
		mChoices = choices;
	}

	public LinkedList<LinkedHashMap<String, String>> getChoices() {
		return mChoices;
	}

	@Override
	public boolean isCompleted() {
		// TextUtils.isEmpty covers null and "", so a stored index "0" counts as completed but
		// nothing stored does not.
		return !TextUtils.isEmpty(mData.getString(SIMPLE_DATA_KEY));
	}
}
