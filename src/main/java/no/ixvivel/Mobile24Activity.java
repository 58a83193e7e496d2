/*
 * Supplies the details screen with a DetailsPrice builder and handles navigation drawer picks:
 * most positions switch to a fragment by class name, while others load searches, change language,
 * toggle sign-in or exit. Sign-in counts as present when Alternative.loginData is set or
 * AuthenticationTax holds both a user name and a password, and setLoginState uses the same test to
 * title drawer item 8.
 */
package no.ixvivel;

import com.caltaVio.MainActivity;
import com.caltaVio.ui.component.NavDrawerItem;
import com.caltaVio.ui.layout.CustomerSupportFragment;
import com.caltaVio.ui.layout.DetailsFragment;
import com.caltaVio.ui.layout.HistoryFragment;
import com.caltaVio.ui.layout.HomeFragment;
import com.caltaVio.ui.layout.ImprintFragment;
import com.caltaVio.ui.layout.InfoFragment;
import com.caltaVio.ui.layout.ParkFragment;

import java.util.LinkedList;

import no.ixvivel.ui.component.DetailsPrice;
import no.ixvivel.ui.component.tax.Alternative;
import no.ixvivel.ui.component.tax.AuthenticationTax;

public class Mobile24Activity extends MainActivity {

	@Override
	public DetailsFragment getDetailsFragment() {
		DetailsFragment detailsFragment = new DetailsFragment();
		// Each call builds a new fragment with its own DetailsPrice, so no price builder is shared
		// between fragments.
		detailsFragment.setPriceDetails(new DetailsPrice());
		return detailsFragment;
	}

	@Override
	protected void selectItemAtPosition(int position) {

		// Position 0 and any position not listed keep the home fragment; case 3 also reaches
		// switchLayout with it after loadMySearches.
		String fragment = HomeFragment.class.getName();
		switch (position) {
			case 1:
				fragment = ParkFragment.class.getName();
				break;
			case 2:
				fragment = HistoryFragment.class.getName();
				break;
			case 3:
				loadMySearches();
				break;
			case 4:
				fragment = CustomerSupportFragment.class.getName();
				break;
			case 5:
				fragment = ImprintFragment.class.getName();
				break;
			case 6:
				fragment = InfoFragment.class.getName();
				break;
			case 7:
				changeLanguage();
				return;
			case 8:
				AuthenticationTax auth = AuthenticationTax.getInstnace(this);

				// If signed in, this signs out by clearing both sources; otherwise it opens the
				// authentication dialog.
				if (Alternative.loginData != null || (auth.getUserName() != null && auth.getPassword() != null)) {
					Alternative.loginData = null;
					auth.removeUserName();
					auth.removePassword();
				} else {
					Alternative alternative = new Alternative();
					alternative.showAuthenticationDialog(0, 0, this);
				}

				return;
			case 9:
				System.exit(0);
				return;
		}

		switchLayout(fragment);
	}

	@Override
	protected void setLoginState(LinkedList<NavDrawerItem> navDrawerItems) {
		// Index 8 must stay the same drawer entry that selectItemAtPosition treats as the sign-in
		// toggle.
		NavDrawerItem item = navDrawerItems.get(8);
		AuthenticationTax auth = AuthenticationTax.getInstnace(this);

		if (Alternative.loginData != null || (auth.getUserName() != null && auth.getPassword() != null)) {
			item.setTitle(getResources().getString(R.string.sign_out));
		} else {
			item.setTitle(getResources().getString(R.string.sign_in));
		}
	}
}
