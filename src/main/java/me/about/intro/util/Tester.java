/*
 * On creation, this activity opens BasicInformation with fixed sample photoURL and email extras;
 * it sets no layout and, since it never calls finish, stays on the back stack.
 */
package me.about.intro.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import me.about.intro.onboarding.BasicInformation;

public class Tester extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, BasicInformation.class);
        intent.putExtra("photoURL", "https://photos.example/profile/photo.jpg?sz=690");
        intent.putExtra("email", "tester@mail.example");
        startActivity(intent);
    }
}
