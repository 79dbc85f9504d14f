/*
 * Shows a grid of tag buttons, and each tap on a grid item adds a removable button with that tag's
 * text to a row of chosen tags. The boolean extra "On what do you do?" picks the mode. When it is
 * false or absent, the grid shows interest tags; when it is true, it shows occupation tags under
 * the title "What do you do?". nextButton in the first mode opens a second instance of this
 * activity in occupation mode. In that mode it does nothing.
 */
package me.about.intro.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import me.about.intro.R;
import me.about.intro.util.AndroidUtil;
import me.about.intro.util.ButtonAdapter;
import me.about.intro.util.KeyboardUtil;

public class OnboardingFlow extends ActionBarActivity {

    /**
     * Tags offered in the first, interests mode.
     */
    private String[] mTags = {"Design", "Filmmaking", "Programming", "Jumping",
        "Standing Still", "Staring", "Verbing", "Art", "Lollipops", "Windsurfing", "camelCase", "TitleCase", "Mandelbrot", "Gin",
        "Coffee", "Stuff", "More Stuff", "Even More Stuff" };

    /**
     * Tags offered when the "On what do you do?" extra is true.
     */
    private String[] mDoTags = {"Entrepreneur", "Developer", "Dancer", "Designer", "Mother", "Father", "Musician", "Marketer", "Waiter", "Actor",
            "Engineer", "Scientist", "Lawyer", "Doctor", "Rock Star", "Product Manager", "Founder", "CEO"};


    GridView gridView;
    SearchView searchView;
    TextView title;
    /**
     * Holds only the most recently added tag button; each grid tap replaces the reference.
     */
    Button newButton;
    LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_flow);

        linearLayout = (LinearLayout) findViewById(R.id.tags);

        searchView = (SearchView)findViewById(R.id.search);
        // The search field starts expanded, and its focus is cleared and the keyboard hidden so
        // typing is not started on entry.
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        KeyboardUtil.hideKeyboard(this,searchView);

        title = (TextView) findViewById(R.id.title);

        gridView = (GridView) findViewById(R.id.grid);


        Bundle extras = getIntent().getExtras();
        // getBoolean returns false for an absent key, so a launch without the flag shows the
        // interest tags and the default title.
        if (extras.getBoolean("On what do you do?")) {
            gridView.setAdapter(new ButtonAdapter(this,mDoTags));
            title.setText("What do you do?");
        }
        else {
            gridView.setAdapter(new ButtonAdapter(this,mTags));
        }

        // Gaps of 10 dp between grid cells, converted to pixels.
        gridView.setVerticalSpacing(AndroidUtil.toPixels(this, 10));
        gridView.setHorizontalSpacing(AndroidUtil.toPixels(this,10));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("onItemClick", Integer.toString(position));
                // A new button is created on every tap, so tapping the same tag twice adds two
                // copies to the row.
                newButton = new Button(OnboardingFlow.this);
                // Copies the label of the tapped cell, which is cast to TextView, so the adapter's
                // item views must be TextView subclasses.
                newButton.setText(((TextView) view).getText());
                newButton.setAllCaps(false);
                newButton.setVisibility(View.VISIBLE);
                newButton.setBackgroundResource(R.drawable.textfield_default_intro_gray);
                newButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the clicked view v, not newButton, so each chosen tag removes
                        // only itself even after later taps have replaced newButton.
                        linearLayout.removeView(v);
                    }
                });
                linearLayout.addView(newButton);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_onboarding, menu);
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
     * In interests mode, starts another instance with the flag set to true. This activity is not
     * finished, so going back returns to the interest grid. In occupation mode the call has no
     * effect.
     */
    public void nextButton(View v) {
        Bundle extras = getIntent().getExtras();
        if (!extras.getBoolean("On what do you do?")) {
            Intent intent = new Intent(this, OnboardingFlow.class);
            intent.putExtra("On what do you do?",true);

            startActivity(intent);
        }

    }

}
