/*
 * Shows the profile details handed in through the launching Intent and asks for the parts that are
 * missing. Name, email, location and photo URL extras are copied into fields. If both names are
 * present, a confirmation screen shows them; otherwise name entry fields are shown. Each show
 * method first calls hideAllElements, so only its own views stay visible. looksGoodClick uses that
 * visibility to decide which input fields to read. It then checks photo URL, location and email in
 * that order and either handles the first null one or starts OnboardingFlow with all five values.
 */
package me.about.intro.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import me.about.intro.R;
import me.about.intro.ui.IntroBoldButton;
import me.about.intro.ui.IntroBoldTextView;
import me.about.intro.ui.IntroEditText;
import me.about.intro.ui.IntroLightButton;
import me.about.intro.ui.IntroTextView;
import me.about.intro.ui.PicassoUtil;
import me.about.intro.util.AndroidUtil;

public class BasicInformation extends ActionBarActivity {

    RelativeLayout layout;
    ImageButton imageButton;
    IntroBoldTextView nameView;
    IntroEditText firstNameField;
    IntroEditText lastNameField;
    IntroTextView locationView;
    IntroEditText locationField;
    IntroBoldButton looksGoodButton;
    IntroLightButton notQuiteButton;
    IntroBoldButton doneButton;
    int nextScreen = 0;

    String firstName;
    String lastName;
    String email;
    String location;
    String photoURL;

    int width;
    int height;

    final int SCREEN_LOCATION = 1;
    final int SCREEN_PHOTO = 2;
    final int SCREEN_EMAIL = 3;
    final int SCREEN_NAME = 4;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_information);

        // The photo is loaded into the image button at 200 dp square, converted to pixels for this
        // screen's density.
        width = AndroidUtil.toPixels(this, 200);
        height = AndroidUtil.toPixels(this, 200);


        layout = (RelativeLayout) findViewById(R.id.root);
        imageButton = (ImageButton) findViewById(R.id.photo);
        nameView = (IntroBoldTextView) findViewById(R.id.name);
        firstNameField = (IntroEditText) findViewById(R.id.first_name);
        lastNameField = (IntroEditText) findViewById(R.id.last_name);
        locationView = (IntroTextView) findViewById(R.id.location);
        locationField = (IntroEditText) findViewById(R.id.location_field);
        looksGoodButton = (IntroBoldButton) findViewById(R.id.looks_good_btn);
        looksGoodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                looksGoodClick(v);
            }
        });
        notQuiteButton = (IntroLightButton) findViewById(R.id.not_quite_btn);
        doneButton = (IntroBoldButton) findViewById(R.id.done_btn);


        // Any missing extra leaves its field null, and looksGoodClick treats null as information
        // still to be collected.
        firstName = getIntent().getStringExtra("firstName");
        lastName = getIntent().getStringExtra("lastName");
        email = getIntent().getStringExtra("email");
        location = getIntent().getStringExtra("location");
        photoURL = getIntent().getStringExtra("photoURL");
        Log.d("photoURL",String.valueOf(photoURL));
        // Both names must be present for the confirmation screen; if either is missing, the user
        // types both.
        if (firstName != null && lastName != null) {
            showIsThisYou();
        }


        else {
            showGetName();
        }



    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        return id == R.style.Widget_AppCompat_ActionBar || super.onOptionsItemSelected(item);
    }

    /**
     * The photo is shown only when a URL exists, and the location only when it is non-null. The
     * name is shown as first and last name joined by one space, e.g. "Ada" and "Lovelace" give
     * "Ada Lovelace".
     */
    private void showIsThisYou() {
        hideAllElements();
        imageButton.setVisibility(View.VISIBLE);
        nameView.setVisibility(View.VISIBLE);
        locationView.setVisibility(View.VISIBLE);
        if (photoURL != null) {
            PicassoUtil.load(this, photoURL, width, height, imageButton);
            nextScreen = SCREEN_LOCATION;
        }
        else {
            imageButton.setVisibility(View.GONE);
            nextScreen = SCREEN_PHOTO;
        }
        nameView.setText(firstName + " " + lastName);
        if (location != null) {
            locationView.setText(location);
            if (nextScreen != SCREEN_PHOTO) {
                nextScreen = SCREEN_EMAIL;
            }
        }
        else {
            locationView.setVisibility(View.GONE);
        }
        notQuiteButton.setVisibility(View.VISIBLE);
        looksGoodButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the two name fields and the looks-good button stay visible, so the next tap copies the
     * typed name into firstName and lastName.
     */
    private void showGetName() {
        hideAllElements();
        firstNameField.setVisibility(View.VISIBLE);
        lastNameField.setVisibility(View.VISIBLE);
        lastNameField.forceLayout();
        nextScreen = SCREEN_PHOTO;

        looksGoodButton.setVisibility(View.VISIBLE);
    }

    /**
     * Only the location field and the button stay visible, so the next tap stores the typed text
     * in location.
     */
    private void showGetLocation() {
        hideAllElements();
        locationField.setVisibility(View.VISIBLE);
        nextScreen = SCREEN_EMAIL;

        looksGoodButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every view this screen manages, all three buttons included. Each show method calls it
     * first, so views from the earlier screen never linger.
     */
    private void hideAllElements() {
        imageButton.setVisibility(View.GONE);
        nameView.setVisibility(View.GONE);
        firstNameField.setVisibility(View.GONE);
        lastNameField.setVisibility(View.GONE);
        locationView.setVisibility(View.GONE);
        locationField.setVisibility(View.GONE);
        looksGoodButton.setVisibility(View.GONE);
        notQuiteButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
    }

    /**
     * Input fields are read first, so text typed on this screen is counted before the
     * missing-value checks run. Example: photoURL is set and location is null, so the location
     * screen opens. The user types "Paris" and taps again; location becomes "Paris", and email now
     * decides the next step.
     */
    private void looksGoodClick(View v) {

        // Empty typed text still becomes a non-null string, so the location check below passes
        // even when nothing was typed.
        if (locationField.getVisibility() == View.VISIBLE) {
            location = locationField.getText().toString();
        }
        // The typed name is read the same way, while its fields are showing.
        if (firstNameField.getVisibility() == View.VISIBLE) {
            firstName = firstNameField.getText().toString();
            lastName = lastNameField.getText().toString();
        }

        // The checks run in a fixed order and only the first null value is handled. A missing
        // photo URL is therefore dealt with before location or email, whatever else is also
        // missing.
        if (photoURL == null) {
            new Toast(this);
            Toast.makeText(this,"showGetPhoto",Toast.LENGTH_SHORT).show();
        }
        else if (location == null) {
            showGetLocation();
        }
        else if (email == null) {
            new Toast(this);
            Toast.makeText(this,"showGetEmail",Toast.LENGTH_SHORT).show();
        }
        else {
            // Reached only when photo URL, location and email are all non-null; the names are
            // passed as they currently stand.
            Intent intent = new Intent(this, OnboardingFlow.class);

            intent.putExtra("firstName", firstName);
            intent.putExtra("lastName", lastName);
            intent.putExtra("photoUrl", photoURL);
            intent.putExtra("location", location);
            intent.putExtra("email", email);

            startActivity(intent);
        }

    }
}
