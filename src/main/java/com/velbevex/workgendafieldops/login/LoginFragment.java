/*
 * Hosts the login screen: a two-page pager with the username/password page and the QR scan page,
 * tabs above it, and tryLogin, the single entry point that runs a login. Either page builds a
 * LoginTask and passes it to tryLogin, which shows a progress overlay while the task runs. On an
 * HTTP 200 reply with a successful result, it loads the returned object into Settings, saves it
 * and broadcasts a settings change. The chosen tab is remembered in the "login" preferences and
 * restored when the view is created.
 */
package com.velbevex.workgendafieldops.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.SystemBroadcastReceiver;
import com.velbevex.workgendafieldops.rpc.HttpRpcResponse;
import com.velbevex.workgendafieldops.rpc.HttpRpcResult;
import com.velbevex.workgendafieldops.settings.Settings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment extends Fragment {
    
    /**
     * Pages look this fragment up by this tag before calling tryLogin; if nothing is found under
     * it, their login attempt does nothing.
     */
    public static final String FRAGMENT_TAG = "LoginFragment";

    private static final Logger LOG = LoggerFactory.getLogger(LoginFragment.class);

    private View progressView;
    private ViewPager viewPager;
    /**
     * The task now running, or null when none is; tryLogin uses it to refuse a second login, and
     * the task's listener clears it on completion.
     */
    private LoginTask loginTask;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View v = layoutInflater.inflate(R.layout.fragment_login, viewGroup, false);

        if (v != null) {
            progressView = v.findViewById(R.id.progress);

            viewPager = v.findViewById(R.id.viewpager);
            setupViewPager(viewPager);

            TabLayout tabLayout = v.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            // Icons are set by index, so they depend on the page order in setupViewPager: index 0
            // is username/password, index 1 is QR scan.
            tabLayout.getTabAt(0).setIcon(R.drawable.ic_keyboard);
            tabLayout.getTabAt(1).setIcon(R.drawable.ic_qrcode);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Stores the selected page index, 0 or 1, under "defaultMethod" so the next
                    // creation of this view opens on the same page.
                    getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
                            .putInt("defaultMethod", tab.getPosition())
                            .apply();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            int position = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).getInt("defaultMethod", 0);

            // Index 0 is already the starting page, so only a stored 1 needs a move; the tab
            // listener is attached by now, so the move writes the same index back.
            if (position != 0) {
                viewPager.setCurrentItem(position);
            }
        }

        return v;
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new UserPassLoginFragment(), "Username/Password");
        adapter.addFragment(new QRScanLoginFragment(), "QR Scan");
        viewPager.setAdapter(adapter);
    }

    /**
     * Serves pages from two parallel lists that addFragment keeps index-aligned, so position n
     * yields both the fragment and its tab title.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * While a task is pending, the new task is neither run nor kept, so any listeners its caller
     * added never fire. The listener is added before execute so it is in place when the result is
     * posted.
     */
    void tryLogin(LoginTask loginTask) {
        if (this.loginTask != null) {
            return;
        }

        this.loginTask = loginTask;
        this.loginTask.addListener(new LoginTaskListener() {
            @Override
            public void loginFinished(HttpRpcResponse response) {
                // Cleared first, so a later tryLogin is accepted whatever happens below.
                LoginFragment.this.loginTask = null;
                // A fragment detached meanwhile (rotation, leaving) has no views left to update;
                // the result below is still stored.
                if (isAdded()) {
                    showProgress(false);

                    // Hide keyboard
                    View v = getActivity().getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }

                // Only an HTTP 200 reply whose result reports success changes Settings; any other
                // outcome leaves them untouched, and error display is left to other listeners on
                // the task.
                if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        HttpRpcResult httpRpcResult = response.getResult();

                        if (httpRpcResult != null && httpRpcResult.isSuccess()) {
                            Settings settings = Settings.getInstance();
                            settings.fromJSON(httpRpcResult.getResultObject());
                            settings.save();

                            // Trigger setting changed to notify anyone interested
                            SystemBroadcastReceiver.sendSettingsChanged();
                        }
                    } catch(Exception e) {
                        // Failures while reading or applying the result are logged and swallowed;
                        // the overlay was already hidden above.
                        LOG.error("Error processing the response {}", response, e);
                    }
                }
            }
        });

        showProgress(true);

        this.loginTask.execute();
    }
    
    /**
     * Fades the progress UI in or out.
     */
    void showProgress(final boolean show) {
        int longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);

        if (show) {
            // Showing starts from fully transparent so the view fades in rather than appearing at
            // its last alpha.
            progressView.setAlpha(0);
            progressView.setVisibility(View.VISIBLE);
        }

        progressView.animate().setDuration(longAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding sets GONE only once the fade ends, so the fade-out stays visible.
                if (!show) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }).start();
    }
}
