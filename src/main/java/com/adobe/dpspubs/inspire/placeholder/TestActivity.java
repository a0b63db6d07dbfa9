/*
 * Debug activity that shows three test fragments as titled pages of a ViewPager.
 */
package com.adobe.dpspubs.inspire.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.utils.DpsActivity;

/**
 * Debug screen (drawer item TEST_ACTIVITY): one page for each placeholder fragment, the test settings, the download
 * task test and the SD card browser.
 */
public class TestActivity extends DpsActivity {

    /**
     * Order must match getItem's switch: settings, downloads, SD card. The array's length is also
     * the page count.
     */
    private static final int[] PAGE_TITLES = { R.string.test_activity_settings, R.string.test_activity_downloads,
            R.string.test_activity_sdcard };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        ViewPager pager = (ViewPager) findViewById(R.id.test_pager);
        // FragmentPagerAdapter calls getItem only when the manager has no fragment for that
        // position yet, so each call must return a new instance.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new TestSettingsFragment();
                    case 1:
                        return new TestDpsDownloadTaskFragment();
                    // The default branch covers position 2, the last page.
                    default:
                        return new SdcardBrowserFragment();
                }
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });
    }
}
