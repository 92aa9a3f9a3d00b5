/*
 * Maps a group identifier to the drawable resource ID of its icon. It picks one of two icon sets
 * from the "ApplicationTheme" preference, which is read from AppSettings on every call. Empty,
 * null or unrecognised identifiers give -1.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.text.TextUtils;

import dk.alvelor.mymoviesforandroidfree.R;

public class GroupIcons {
	/**
	 * Matching uses equals, so it is exact and case-sensitive: "owned" falls through every branch
	 * and returns -1. Callers must check for -1 before using the result as a resource ID.
	 */
	public static int getGroupIcon(String groupID) {
		if (TextUtils.isEmpty(groupID)) {
			return -1;
		}
		// When the preference is unset, the default "Black" applies, so the _light drawables are
		// used. Any other stored value selects the _light_white set, including one that differs
		// only in case.
		String theme = AppSettings.getInstance().getPreferences().getString("ApplicationTheme", "Black");
		// the black theme uses the light icon variants
		boolean light = false;
		if (theme.equals("Black")) {
			light = true;
		}		
		// Each branch returns directly. For example, "Sale" with the Black theme yields
		// ic_group_sale_light, and with any other theme ic_group_sale_light_white.
		if (groupID.equals("Owned")) {
			if (light) {
				return R.drawable.ic_group_owned_light;
			} else {
				return R.drawable.ic_group_owned_light_white;
			}
		} else if (groupID.equals("Sale")) {
			if (light) {
				return R.drawable.ic_group_sale_light;
			} else {
				return R.drawable.ic_group_sale_light_white;
			}
		} else if (groupID.equals("Trade")) {
			if (light) {
				return R.drawable.ic_group_trade_light;
			} else {
				return R.drawable.ic_group_trade_light_white;
			}
		} else if (groupID.equals("SaleOrTrade")) {
			if (light) {
				return R.drawable.ic_group_saleortrade_light;
			} else {
				return R.drawable.ic_group_saleortrade_light_white;
			}
		} else if (groupID.equals("Digital")) {
			if (light) {
				return R.drawable.ic_group_digital_light;
			} else {
				return R.drawable.ic_group_digital_light_white;
			}
		} else if (groupID.equals("PreOwned")) {
			if (light) {
				return R.drawable.ic_group_preowned_light;
			} else {
				return R.drawable.ic_group_preowned_light_white;
			}
		} else if (groupID.equals("Seen")) {
			if (light) {
				return R.drawable.ic_group_seen_light;
			} else {
				return R.drawable.ic_group_seen_light_white;
			}
		} else if (groupID.equals("Ordered")) {
			if (light) {
				return R.drawable.ic_group_ordered_light;
			} else {
				return R.drawable.ic_group_ordered_light_white;
			}
		} else if (groupID.equals("Wished")) {
			if (light) {
				return R.drawable.ic_group_wished_light;
			} else {
				return R.drawable.ic_group_wished_light_white;
			}
		} else if (groupID.equals("Interested")) {
			if (light) {
				return R.drawable.ic_group_interested_light;
			} else {
				return R.drawable.ic_group_interested_light_white;
			}
		} else if (groupID.equals("Rented")) {
			if (light) {
				return R.drawable.ic_group_rented_light;
			} else {
				return R.drawable.ic_group_rented_light_white;
			}
		} else if (groupID.equals("PreRented")) {
			if (light) {
				return R.drawable.ic_group_prerented_light;
			} else {
				return R.drawable.ic_group_prerented_light_white;
			}
		}

		// Reached only for a non-empty identifier that matches none of the twelve names above.
		return -1;
	}
}
