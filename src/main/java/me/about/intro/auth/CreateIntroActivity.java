/*
 * Collects first name, last name, username and an optional phone for a new account. The email and
 * password arrive as intent extras. Text watchers on each field update the marks beside it and
 * re-check whether Continue may be enabled. Name edits ask the server for a suggested username.
 * Username edits are checked locally first and then, after a 300 ms pause, searched on the server
 * to see if the name is taken. Continue runs a chain: create the account, then send the contact
 * details, then open UploadPhotoActivity; every request is tagged with the activity so onPause can
 * cancel it, and all failures go through one dialog mapper.
 */
package me.about.intro.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.regex.Pattern;

import me.about.api.AboutMe;
import me.about.api.ChangeContactRequest;
import me.about.api.ContactRequest;
import me.about.api.CreateRequest;
import me.about.api.SearchRequest;
import me.about.api.SuggestRequest;
import me.about.api.model.ContactResponse;
import me.about.api.model.CreateResponse;
import me.about.api.model.SearchResponse;
import me.about.api.model.SuggestResponse;
import me.about.intro.FinishActivity;
import me.about.intro.IntroApplication;
import me.about.intro.IntroDialogFragment;
import me.about.intro.ProgressController;
import me.about.intro.R;
import me.about.intro.ui.IntroCompoundEditText;
import me.about.intro.ui.SpannableUtil;
import me.about.intro.util.ActivityHelper;
import me.about.intro.util.GA;
import me.about.intro.util.KeyboardUtil;
import me.about.intro.util.TextUtil;

public class CreateIntroActivity extends FinishActivity {

  /**
   * Log tag used by the error listeners below when a request fails.
   */
  public static final String TAG = CreateIntroActivity.class.getSimpleName();

  /**
   * Intent extra keys the launching screen sets. Both values are read once in onCreate and put
   * into the create request; the email is sent again with the contact change.
   */
  public static final String EXTRA_EMAIL = "email";
  public static final String EXTRA_PASSWORD = "password";

  /**
   * Pause in milliseconds after the last locally valid username keystroke before the availability
   * search is sent, so fast typing yields one request rather than one per character.
   */
  private static final int DELAY_MILLIS = 300;
  /**
   * Whole-string rule: 3 to 32 characters, each a letter, digit, dot or underscore. The watcher
   * tests length, spaces and the ending first, so those cases get their own messages before this
   * pattern is applied.
   */
  private static final String USERNAME_PATTERN = "^[a-zA-Z0-9._]{3,32}$";

  private ProgressController progressController;
  private EditText firstNameView;
  private EditText lastNameView;
  private IntroCompoundEditText usernameView;
  private TextView usernameErrorView;
  private EditText phoneView;
  private TextView phoneErrorView;
  private Button continueBtn;
  
  /**
   * Read from the intent in onCreate; neither is shown or editable on this screen.
   */
  private String email;
  private String password;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Entry slide; onBackPressed plays the reverse pair so leaving looks like going back.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    setContentView(R.layout.activity_create_intro);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActivityHelper.transparentStatusBar(this, toolbar, findViewById(R.id.content));

    View progressLayout = findViewById(R.id.progress_container);
    progressController = new ProgressController(progressLayout);

    firstNameView = (EditText) findViewById(R.id.first_name);
    firstNameView.addTextChangedListener(new FirstNameTextWatcher());

    lastNameView = (EditText) findViewById(R.id.last_name);
    lastNameView.addTextChangedListener(new LastNameTextWatcher());

    usernameView = (IntroCompoundEditText) findViewById(R.id.username);
    usernameView.addTextChangedListener(new UsernameTextWatcher());

    usernameErrorView = (TextView) findViewById(R.id.username_error);

    phoneView = (EditText) findViewById(R.id.phone_number);
    phoneView.addTextChangedListener(new PhoneTextWatcher());

    phoneErrorView = (TextView) findViewById(R.id.phone_error);

    continueBtn = (Button) findViewById(R.id.continue_btn);
    continueBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onContinueClick(view);
      }
    });

    // Read after the watchers are attached, since nothing here sends requests until the user
    // types.
    email = getIntent().getStringExtra(EXTRA_EMAIL);
    password = getIntent().getStringExtra(EXTRA_PASSWORD);

    if (getSupportActionBar() != null) {
      CharSequence title = SpannableUtil.proximaFromRes(this, R.string.create_intro);
      getSupportActionBar().setTitle(title);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The up arrow hides the keyboard and then goes through onBackPressed, so it gets the same
        // reverse slide as the system back key.
        KeyboardUtil.hideKeyboard(CreateIntroActivity.this, usernameView);
        onBackPressed();
        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cancels every request tagged with this activity, so callbacks do not touch views after the
    // screen is left. No callback hides the progress then, so it is hidden here.
    AboutMe.getInstance(CreateIntroActivity.this).cancelAll(this);
    progressController.hideProgress();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  /**
   * Builds the create data from the fields. The phone is not part of it; saveContacts sends it
   * once the account exists. Continue is only enabled when validateContinueBtn passes, so at click
   * time the first name and username are non-empty and the username is marked available.
   */
  public void onContinueClick(View view) {
    KeyboardUtil.hideKeyboard(view.getContext(), view);

    CreateRequest.Data data = new CreateRequest.Data();
    data.email = email;
    data.password = password;
    data.firstName = firstNameView.getText().toString();
    data.lastName = lastNameView.getText().toString();
    data.username = usernameView.getText().toString();
    data.extended = true;

    create(data);

    // The analytics event is sent as soon as Continue is pressed, before the server replies. Its
    // value records only whether a phone was entered.
    Tracker tracker = ((IntroApplication) getApplication()).getTracker();
    tracker.send(new HitBuilders.EventBuilder()
            .setCategory(GA.Event.ACCOUNT)
            .setAction(GA.Event.Account.NEW_USER_SETUP_COMPLETED)
            .setLabel(GA.Event.Account.NewUserSetupCompleted.PHONE)
            .setValue(phoneView.length() > 0 ? GA.Event.Account.NewUserSetupCompleted.Phone.YES
                    : GA.Event.Account.NewUserSetupCompleted.Phone.NO)
            .build());
  }

  /**
   * Asks the server whether a user with this exact username exists; a non-empty result list means
   * the name is taken. Called from the debounced watcher and after a suggestion is filled in.
   */
  private void searchByUsername(String username) {
    if (username == null || username.length() == 0) {
      return;
    }

    SearchRequest.Target target = new SearchRequest.Target();
    target.username = username;
    String apiKey = AboutMe.getInstance(this).getApiKey();
    String accessToken = AboutMe.getInstance(this).getAccessToken();
    SearchRequest request = new SearchRequest(target, apiKey, accessToken,
            new Response.Listener<SearchResponse>() {
              @Override
              public void onResponse(SearchResponse response) {
                // The field may have been cleared while the request was in flight. In that case,
                // drop the result rather than marking an empty name as taken or free.
                // A reply for a name that has since been edited is dropped; the text watcher has
                // already marked the new name.
                if (usernameView.length() > 0 && !username.equals(usernameView.getText().toString())) {
                  return;
                }
                if (usernameView.length() > 0) {
                  if (response != null
                          && response.getResult() != null
                          && response.getResult().size() > 0) {
                    showUsernameWarning(R.string.error_username_taken);
                  } else {
                    showUsernameOK();
                  }
                } else {
                  hideUsernameMarks();
                }
                // Re-run because the availability mark is one of the conditions for enabling
                // Continue.
                validateContinueBtn();
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                processError(error);
              }
            });

    // The tag lets onPause cancel this request through cancelAll(this).
    request.setTag(this);
    AboutMe.getInstance(this).execute(request);
  }

  /**
   * First step of the save chain. Progress is shown here and not hidden on success. It stays up
   * through saveContacts until onContactsSaved or an error listener hides it.
   */
  private void create(CreateRequest.Data data) {
    progressController.showProgress();
    AboutMe.getInstance(this).create(data, new AboutMe.Callback<CreateResponse>() {
      @Override
      public void onResponse(CreateResponse response) {
        saveContacts();
      }

      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, error.getMessage(), error);
        progressController.hideProgress();
        processError(error);
      }
    }, this);
  }

  /**
   * Second step: sends the typed phone and the intent email for the username the client holds once
   * create has succeeded. The API key and access token are also read at that point.
   */
  private void saveContacts() {
    final ChangeContactRequest.Data data = new ChangeContactRequest.Data();
    final String username = AboutMe.getInstance(this).getUsername();
    final String apiKey = AboutMe.getInstance(this).getApiKey();
    final String accessToken = AboutMe.getInstance(this).getAccessToken();
    data.username = username;
    data.email = email;
    data.phone = phoneView.getText().toString();
    ChangeContactRequest request = new ChangeContactRequest(data, apiKey, accessToken,
            new Response.Listener<ContactResponse>() {
              @Override
              public void onResponse(ContactResponse response) {
                if (response != null) {
                  // Stores the contact values the server returned, not the text that was typed.
                  AboutMe.getInstance(CreateIntroActivity.this).saveEmail(response.getEmail());
                  AboutMe.getInstance(CreateIntroActivity.this).savePhone(response.getPhone());

                  String changeContactUrl = ChangeContactRequest.url(
                          data,
                          apiKey,
                          accessToken);
                  String contactUrl = ContactRequest.url(
                          username,
                          apiKey,
                          accessToken);
                  // The reply is cached under the change-contact URL. The entry is copied to the
                  // key that a ContactRequest for the same username, key and token would use, and
                  // the old key is removed, so a contact lookup keyed by that URL finds this
                  // reply.
                  Cache.Entry entry = AboutMe.getInstance(CreateIntroActivity.this)
                          .getCache().get(changeContactUrl);
                  if (entry != null && entry.data != null) {
                    AboutMe.getInstance(CreateIntroActivity.this)
                            .getCache().put(contactUrl, entry);
                    AboutMe.getInstance(CreateIntroActivity.this)
                            .getCache().remove(changeContactUrl);
                  }
                }
                // Reached even when the response is null, so the flow moves on without storing
                // email or phone.
                onContactsSaved();
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                progressController.hideProgress();
                processError(error);
              }
            });

    request.setTag(this);
    AboutMe.getInstance(this).execute(request);
  }

  /**
   * Final step: opens the photo upload screen and only then clears the progress shown since
   * create.
   */
  protected void onContactsSaved() {
    Intent intent = new Intent(CreateIntroActivity.this, UploadPhotoActivity.class);
    startActivity(intent);

    progressController.hideProgress();
  }

  /**
   * Runs on every keystroke in either name field, sending one suggestion request each time with
   * only the API key.
   */
  private void suggestUsername() {
    SuggestRequest.Data data = new SuggestRequest.Data();
    data.firstName = firstNameView.getText().toString();
    data.lastName = lastNameView.getText().toString();

    // Nothing to suggest from when both names are empty, for example after both fields are
    // cleared.
    if (data.firstName.length() == 0 && data.lastName.length() == 0) {
      return;
    }

    String apiKey = AboutMe.getInstance(this).getApiKey();
    SuggestRequest request = new SuggestRequest(data, apiKey,
            new Response.Listener<SuggestResponse>() {
              @Override
              public void onResponse(SuggestResponse response) {
                if (response != null
                        && response.getUsername() != null
                        && response.getUsername().length() > 0) {
                  // setText also fires UsernameTextWatcher, which checks the suggestion locally
                  // and may queue its own delayed search. The direct search below answers without
                  // waiting for that delay. A suggestion replaces any username already typed.
                  usernameView.setText(response.getUsername());
                  searchByUsername(response.getUsername());
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                processError(error);
              }
            });

    request.setTag(this);
    AboutMe.getInstance(this).execute(request);
  }

  /**
   * Continue needs a first name, a non-empty username marked available by showUsernameOK, and a
   * phone that is empty or valid; the last name is not a condition. Example: first name "Ann",
   * username checked, phone empty gives enabled.
   */
  private void validateContinueBtn() {
    if (firstNameView.length() == 0
            || usernameView.length() == 0
            || !usernameView.isChecked()
            || !isPhoneValid()) {
      continueBtn.setEnabled(false);
    } else {
      continueBtn.setEnabled(true);
    }
  }

  private class FirstNameTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // First name is a Continue condition, so the button is re-checked here. The last-name
      // watcher only asks for a suggestion.
      validateContinueBtn();
      suggestUsername();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  }

  private class LastNameTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      suggestUsername();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  }

  /**
   * The checked flag on the username view is the availability state that validateContinueBtn
   * reads. Each of these three helpers sets it together with the icon and message.
   */
  private void showUsernameOK() {
    usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_green, 0);
    usernameView.setChecked(true);
    usernameErrorView.setText(null);
  }

  private void showUsernameWarning(int resId) {
    usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
    usernameView.setChecked(false);
    usernameErrorView.setText(resId);
  }

  private void hideUsernameMarks() {
    usernameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    usernameView.setChecked(false);
    usernameErrorView.setText(null);
  }

  /**
   * Implements Runnable so the watcher can post itself to its handler for the delay. newUsername
   * holds the latest text that run() will search.
   */
  private class UsernameTextWatcher implements TextWatcher, Runnable {

    private String newUsername;
    private Handler handler;

    private UsernameTextWatcher() {
      // A Handler created this way binds to the creating thread's looper. That is the UI thread in
      // onCreate, so run() executes there and may touch views.
      this.handler = new Handler();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      newUsername = s.toString();

      // Drops any pending search, so each keystroke restarts the 300 ms wait and only the last
      // text is searched.
      handler.removeCallbacks(this);

      // The checks run in order and stop at the first failure, each with its own message. "ab"
      // fails the length check and "ann lee" fails the space check. If
      // TextUtil.endsWithAlphaNumeric accepts "ann-lee", it still fails the pattern because '-' is
      // not allowed. Every failure leaves no search pending and marks the name unavailable.
      if (newUsername.length() == 0) {
        hideUsernameMarks();
        validateContinueBtn();
      } else if (newUsername.length() < 3 || newUsername.length() > 32) {
        showUsernameWarning(R.string.error_username_length);
        validateContinueBtn();
      } else if (newUsername.contains(" ")) {
        showUsernameWarning(R.string.error_username_spaces);
        validateContinueBtn();
      } else if (!TextUtil.endsWithAlphaNumeric(newUsername)) {
        showUsernameWarning(R.string.error_username_ends);
        validateContinueBtn();
      } else if (!Pattern.matches(USERNAME_PATTERN, newUsername)) {
        showUsernameWarning(R.string.error_username_incorrect);
        validateContinueBtn();
      } else {
        // Only names that pass every local check reach the server, and only after the delay.
        handler.postDelayed(this, DELAY_MILLIS);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void run() {
      if (newUsername.length() > 0) {
        searchByUsername(newUsername);
      } else {
        hideUsernameMarks();
        validateContinueBtn();
      }
    }
  }

  /**
   * The phone marks set no flag; validateContinueBtn recomputes validity through isPhoneValid each
   * time.
   */
  private void showPhoneOK() {
    phoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.done_green, 0);
    phoneErrorView.setText(null);
  }

  private void showPhoneWarning() {
    phoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
    phoneErrorView.setText(R.string.error_phone_incorrect);
  }

  private void hidePhoneMarks() {
    phoneView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    phoneErrorView.setText(null);
  }

  private class PhoneTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // An empty phone is allowed, so it shows no mark rather than a warning.
      if (phoneView.length() == 0) {
        hidePhoneMarks();
      } else if (isPhoneValid()) {
        showPhoneOK();
      } else {
        showPhoneWarning();
      }
      validateContinueBtn();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  }

  /**
   * In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested first or it
   * would get the generic network message. Any other error type shows its own message text. Every
   * branch uses the sign-up failure title, including for search and suggestion failures.
   */
  private void processError(VolleyError error) {
    if (error instanceof NoConnectionError) {
      IntroDialogFragment.newInstance(
              R.string.sign_up_failed_title,
              R.string.connection_error).show(getFragmentManager());
    } else if (error instanceof NetworkError) {
      IntroDialogFragment.newInstance(
              R.string.sign_up_failed_title,
              R.string.network_error).show(getFragmentManager());
    } else if (error instanceof ServerError) {
      IntroDialogFragment.newInstance(
              R.string.sign_up_failed_title,
              R.string.server_error).show(getFragmentManager());
    } else {
      IntroDialogFragment.newInstance(
              R.string.sign_up_failed_title,
              error.getMessage()).show(getFragmentManager());
    }
  }

  /**
   * The phone is optional, so empty counts as valid. Otherwise the whole text must match Android's
   * Patterns.PHONE: "+1 555 0100" matches, "abc" does not.
   */
  private boolean isPhoneValid() {
    boolean valid = true;
    if (phoneView.length() == 0) {
      valid = true;
    } else {
      String phone = phoneView.getText().toString();
      valid = Patterns.PHONE.matcher(phone).matches();
    }
    return valid;
  }
}
