package com.caltaVio.ui.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.caltaVio.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Spinner that lets several items be chosen: a tap opens a multiple-choice dialog, and the spinner
 * shows the chosen labels joined by "," (or the initial item when none is chosen).
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

	/**
	 * Labels that themselves contain "," cannot be told apart once joined.
	 */
	private static final String SEPARATOR = ",";

	private String[] items = new String[0];
	
	/**
	 * Parallel to items: selection[i] tells whether items[i] is chosen.
	 */
	private boolean[] selection = new boolean[0];
	private CharSequence title;
	private String initialItem = "";
	
	/**
	 * Holds a single entry, the text the spinner shows.
	 */
	private ArrayAdapter<String> displayAdapter;

	public MultiSelectionSpinner(Context context) {
		super(context);
		initAdapter(context);
	}

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAdapter(context);
	}

	/**
	 * Gives the spinner its one-entry display adapter; the choices live in items, never in an
	 * adapter.
	 */
	private void initAdapter(Context context) {
		displayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		displayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner's own setAdapter, so the spinner only ever lists the single display entry.
		super.setAdapter(displayAdapter);
		// Shows initialItem, which is "" until setInitialItem is called.
		refreshDisplay();
	}

	/**
	 * Opens the multiple-choice dialog instead of the spinner's own list; with no items nothing
	 * opens.
	 */
	@Override
	public boolean performClick() {
		// The click still counts as handled, so the spinner's own drop-down list never opens.
		if (items.length == 0)
			return true;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (title != null)
			builder.setTitle(title);
		// The dialog checks and unchecks entries of this same array, so it always starts from the
		// current choice.
		builder.setMultiChoiceItems(items, selection, this);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Ignores positions outside the array, e.g. from a dialog opened before setItems replaced
		// it.
		if (which >= 0 && which < selection.length) {
			selection[which] = isChecked;
			refreshDisplay();
		}
	}

	/**
	 * Replaces the choices; nothing is chosen afterwards.
	 */
	public void setItems(String[] items) {
		// A null list becomes empty, so a later tap opens nothing.
		this.items = items != null ? items : new String[0];
		// A fresh array, so earlier choices never carry over, even to an item with the same label.
		this.selection = new boolean[this.items.length];
		refreshDisplay();
	}

	/**
	 * Title of the dialog.
	 */
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	/**
	 * Chooses exactly the items whose labels are given; labels not among the items are ignored, so
	 * {""} chooses nothing.
	 */
	public void setSelection(String[] selectedItems) {
		// Cleared first, so the result is exactly the given labels and not a union with earlier
		// ones.
		for (int i = 0; i < selection.length; i++)
			selection[i] = false;
		if (selectedItems != null)
			for (String selected : selectedItems)
				for (int i = 0; i < items.length; i++)
					if (items[i].equals(selected))
						selection[i] = true;
		refreshDisplay();
	}

	/**
	 * Text shown while no item is chosen.
	 */
	public void setInitialItem(String initialItem) {
		this.initialItem = initialItem != null ? initialItem : "";
		refreshDisplay();
	}

	/**
	 * Positions of the chosen items in ascending order.
	 */
	public List<Integer> getSelectedIndicies() {
		// Ascending because the loop walks selection from 0 upward.
		List<Integer> selected = new LinkedList<Integer>();
		for (int i = 0; i < selection.length; i++)
			if (selection[i])
				selected.add(i);
		return selected;
	}

	/**
	 * Labels of the chosen items in item order, joined by "," with no spaces, e.g. "Red,Blue"; empty
	 * when nothing is chosen.
	 */
	public String getSelectedItemsAsString() {
		StringBuilder selected = new StringBuilder();
		boolean isFirst = true;
		for (int i = 0; i < selection.length; i++) {
			if (selection[i]) {
				if (!isFirst)
					selected.append(SEPARATOR);
				selected.append(items[i]);
				isFirst = false;
			}
		}
		return selected.toString();
	}

	private void refreshDisplay() {
		// Guards calls made before initAdapter has created the adapter.
		if (displayAdapter == null)
			return;
		String text = getSelectedItemsAsString();
		if (text.isEmpty())
			text = initialItem;
		// Clear then add keeps exactly one entry, which position 0 then selects.
		displayAdapter.clear();
		displayAdapter.add(text);
		super.setSelection(0);
	}
}
