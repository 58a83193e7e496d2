package no.ixvivel.ui.component.wizard.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A single choice page where each choice has its own pages after it.
 */
public class BranchPage extends SingleFixedChoicePage {

	/**
	 * Kept in step with mChoices: addBranch adds one of each, so the n-th branch goes with the
	 * n-th choice.
	 */
	private List<Branch> mBranches = new ArrayList<Branch>();

	public BranchPage(AbstractWizardModel model, String title) {
		super(model, title);
	}

	/**
	 * Adds shown as the next choice; while it is picked, the pages next follow this page.
	 * @param shown the labels and values of the choice
	 * @param choice what the page stores under SIMPLE_DATA_KEY when shown is picked, that is the
	 * index of shown among the choices, as a String
	 * @param next
	 */
	public void addBranch(Map<String, String> shown, String choice, Page... next) {
		// A copy, so later changes to shown don't reach the page.
		mChoices.add(new LinkedHashMap<String, String>(shown));
		mBranches.add(new Branch(choice, new PageList(next)));
	}

	@Override
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		super.flattenCurrentPageSequence(dest);
		// Null until a choice is made; then no branch matches and only this page is added.
		String picked = mData.getString(SIMPLE_DATA_KEY);
		for(Branch branch : mBranches) {
			if(branch.choice.equals(picked)) {
				branch.childPageList.flattenCurrentPageSequence(dest);
				break;
			}
		}
	}

	private static class Branch {
		public String choice;
		public PageList childPageList;

		private Branch(String choice, PageList childPageList) {
			this.choice = choice;
			this.childPageList = childPageList;
		}
	}
}
