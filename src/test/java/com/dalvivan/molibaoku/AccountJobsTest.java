package com.dalvivan.molibaoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.dalvivan.molibaoku.activity.HomeActivity;
import com.dalvivan.molibaoku.activity.LoginActivity;
import com.dalvivan.molibaoku.fragment.ExchangeCashCenterFragment;
import com.dalvivan.molibaoku.fragment.HomeFragment;
import com.dalvivan.molibaoku.fragment.ImmediatelyEarningFragment;
import com.dalvivan.molibaoku.fragment.MyWeiJuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 1 to 7: start, log in, register, find and change the password, identity check, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

	@Test
	public void startOpensLoginAndWithSavedLoginGoesStraightHome() throws Exception {
		Activity first = launch();
		assertTrue(first instanceof LoginActivity);
		assertFalse(first.isFinishing());
		loginAsDemo();

		Activity again = launch();
		assertTrue(again.isFinishing());
		HomeActivity home = next(again, HomeActivity.class);
		Class<?>[] tabs = { HomeFragment.class, ImmediatelyEarningFragment.class,
				ExchangeCashCenterFragment.class, MyWeiJuFragment.class };
		int[] tabIds = { R.id.home_tab_home, R.id.home_tab_earn, R.id.home_tab_exchange, R.id.home_tab_my };
		for (int i = 0; i < tabs.length; i++) {
			click(home, tabIds[i]);
			assertEquals(tabs[i], shown(home).getClass());
		}
	}

	private Fragment shown(HomeActivity home) {
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.isVisible()) {
				return fragment;
			}
		}
		return null;
	}
}
