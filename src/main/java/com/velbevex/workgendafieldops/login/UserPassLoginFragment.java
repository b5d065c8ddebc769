/*
 * Provides the company, username and password form and starts a credential login through
 * LoginFragment.tryLogin. Past logins are kept in the "login" preferences: "companies" holds the
 * company names, "company-<name>" the usernames used with that company, and "mru-company" the last
 * company that logged in. onActivityCreated loads these into autoFill, and each edit of the
 * company field refills the username suggestions from it. After an HTTP 200 with a successful
 * result, the listener adds the company and username to those sets; on 401 or 403 it flags the
 * username and clears the password.
 */
package com.velbevex.workgendafieldops.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velbevex.workgendafieldops.R;
import com.velbevex.workgendafieldops.WorkgendaFieldOpsApp;
import com.velbevex.workgendafieldops.rpc.HttpRpcResponse;
import com.velbevex.workgendafieldops.rpc.HttpRpcResult;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPassLoginFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger(UserPassLoginFragment.class);

    // UI references.
    private AutoCompleteTextView companyView;
    private AutoCompleteTextView usernameView;
    private EditText passwordView;
    private Button loginButton;

    private ArrayAdapter<String> companiesAdapter;
    private ArrayAdapter<String> usernamesAdapter;
    /**
     * Maps each stored company name to its stored usernames; being a TreeMap, it yields company
     * names in sorted order for the suggestion list.
     */
    private TreeMap<String, Set<String>> autoFill = new TreeMap<>();

    public UserPassLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_user_pass_login, container, false);

        // Set up the login form.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Shared by the username and password fields, so any edit rechecks whether login
                // can be enabled.
                updateLoginView();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        companyView = v.findViewById(R.id.company);
        companyView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Notification is paused during clear and addAll so the dropdown refreshes once,
                // by the explicit notify below, not after each change.
                usernamesAdapter.setNotifyOnChange(false);
                usernamesAdapter.clear();

                // Looks up the untrimmed text, so "north " with a trailing space finds no
                // usernames even though a login with it would send "north".
                Set<String> usernames = autoFill.get(companyView.getText().toString());
                if (usernames != null) {
                    usernamesAdapter.addAll(usernames);
                }
                usernamesAdapter.notifyDataSetChanged();

                updateLoginView();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        companiesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line);
        companyView.setAdapter(companiesAdapter);

        usernameView = v.findViewById(R.id.username);
        usernameView.addTextChangedListener(textWatcher);

        usernamesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line);
        usernameView.setAdapter(usernamesAdapter);

        passwordView = v.findViewById(R.id.password);
        passwordView.addTextChangedListener(textWatcher);

        loginButton = v.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginClicked();
            }
        });

        return v;
    }

    private void updateLoginView() {
        String company = companyView.getText().toString().trim();
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // Enabled only when all three are non-empty; company and username are trimmed first but
        // the password is not, so a password of a single space counts.
        loginButton.setEnabled(!company.isEmpty() && !username.isEmpty() && !password.isEmpty());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Set<String> emptySet = Collections.emptySet();

        SharedPreferences prefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String company = prefs.getString("mru-company", null);
        // Both lookups fall back to an empty set, so a first run leaves autoFill empty and the
        // form blank.
        Set<String> companies = prefs.getStringSet("companies", emptySet);
        Iterator<String> i = companies.iterator();

        while (i.hasNext()) {
            String c = i.next();
            autoFill.put(c, prefs.getStringSet("company-" + c, emptySet));

            if (company == null) {
                // Without an MRU company, the first stored company is used
                usernamesAdapter.clear();
                usernamesAdapter.addAll(autoFill.keySet());
                company = c;
            }
        }

        // With no stored companies and no MRU entry the form is left as is; otherwise setting the
        // company text fires its watcher, which loads that company's usernames, and focus moves on
        // to the username.
        if (company != null) {
            companiesAdapter.clear();
            companiesAdapter.addAll(autoFill.keySet());
            companyView.setText(company);
            usernameView.requestFocus();
        }
    }

    /**
     * Reads the fields the same way updateLoginView checks them, trimming company and username but
     * not the password, and does nothing when no LoginFragment is found under its tag.
     */
    public void loginClicked() {
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(LoginFragment.FRAGMENT_TAG);

        if (!(f instanceof LoginFragment)) {
            return;
        }

        final String company = companyView.getText().toString().trim();
        final String username = usernameView.getText().toString().trim();
        final String password = passwordView.getText().toString();

        LoginFragment loginFragment = (LoginFragment)f;

        LoginTask loginTask = new LoginTask(company, username, password);
        // Added before tryLogin, so it runs ahead of LoginFragment's own listener, which tryLogin
        // adds; if tryLogin drops this task because another login is pending, this listener never
        // runs.
        loginTask.addListener(new LoginTaskListener() {
            @Override
            public void loginFinished(HttpRpcResponse response) {
                try {
                    switch (response.getHttpCode()) {
                        case HttpURLConnection.HTTP_OK: {
                            try {
                                HttpRpcResult httpRpcResult = response.getResult();

                                // An HTTP 200 whose result is missing or not successful saves
                                // nothing and shows no error here.
                                if (httpRpcResult != null && httpRpcResult.isSuccess()) {
                                    Set<String> emptySet = Collections.emptySet();
                                    // The application's, as the page may be detached by now
                                    SharedPreferences prefs = WorkgendaFieldOpsApp.getAppContext().getSharedPreferences("login", Context.MODE_PRIVATE);

                                    // Copied rather than edited in place, since a set returned by
                                    // SharedPreferences is not to be modified; adding a name that
                                    // is already present changes nothing.
                                    TreeSet<String> companies = new TreeSet<>(prefs.getStringSet("companies", emptySet));
                                    companies.add(company);

                                    TreeSet<String> usernames = new TreeSet<>(prefs.getStringSet("company-" + company, emptySet));
                                    usernames.add(username);

                                    // Records this company as the most recent, so the next
                                    // creation of this page opens with it filled in.
                                    prefs.edit()
                                            .putString("mru-company", company)
                                            .putStringSet("companies", companies)
                                            .putStringSet("company-" + company, usernames)
                                            .apply();
                                }
                            } catch (JSONException e) {
                                LOG.error("Error parsing response {}", response, e);
                                loginButton.setError(getString(R.string.error_internal_error));
                            }
                            break;
                        }

                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN: {
                            // Bad credentials keep the company and username, mark the username
                            // field and empty the password; the preferences are left untouched.
                            usernameView.setError(getString(R.string.error_invalid_credentials));
                            usernameView.requestFocus();
                            passwordView.setText("");
                            break;
                        }

                        default:
                            // Any other status only logs the response and shows a generic error on
                            // the button.
                            LOG.error("Received response {}", response);
                            loginButton.setError(getString(R.string.error_internal_error));
                            return;
                    }
                } catch(Exception e) {
                    LOG.error("Error processing the response {}", response, e);
                }
            }
        });

        loginFragment.tryLogin(loginTask);
    }

}
