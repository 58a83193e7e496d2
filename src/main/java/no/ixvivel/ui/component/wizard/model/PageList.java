/*
 * Keeps pages in order; flattening has each page append itself and the pages its current choice
 * puts after it.
 */
package no.ixvivel.ui.component.wizard.model;

import java.util.ArrayList;

/**
 * Pages walked one after the other.
 */
public class PageList extends ArrayList<Page> {

	private static final long serialVersionUID = 4187342215305466312L;

	public PageList(Page... pages) {
		for(Page page : pages) {
			add(page);
		}
	}

	/**
	 * Depth first: a picked branch's pages land before the next page in this list.
	 */
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		for(Page page : this) {
			page.flattenCurrentPageSequence(dest);
		}
	}
}
