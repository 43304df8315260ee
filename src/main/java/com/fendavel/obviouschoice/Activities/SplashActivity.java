/*
 * Entry screen that checks connectivity and login state. A logged-in user online goes straight to
 * HomeActivity. A user not logged in and online sees the register button. Offline, the button
 * becomes a retry with a shake animation and a no-internet label.
 */
package com.fendavel.obviouschoice.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.fendavel.obviouschoice.Classes.DatabaseHelper;
import com.fendavel.obviouschoice.R;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Button splashRegisterButton = findViewById(R.id.splashRegisterButton);
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.ttf");

        splashRegisterButton.setTypeface(boldFont);
        // The check runs once at startup, and again each time the button is pressed.
        this.checkInternet();
    }

    //Custom

    public boolean checkInternet(){
        // Returns true only when online and not logged in. Being online but logged in starts the
        // home screen, closes this one, and still returns false.
        if(DatabaseHelper.getInstance().isInternetAvailable()){

            if(!DatabaseHelper.getInstance().isUserLoggedIn()) {
                Button splashRegisterButton = findViewById(R.id.splashRegisterButton);
                splashRegisterButton.setText(getString(R.string.splash_button));
                findViewById(R.id.noInternetLabel).setVisibility(View.GONE);
                return true;
            }else{
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
        }else{
            Button splashRegisterButton = findViewById(R.id.splashRegisterButton);
            splashRegisterButton.setText(getString(R.string.try_again));
            findViewById(R.id.noInternetLabel).setVisibility(View.VISIBLE);
            // Offline attempts replay the shake each time, and the button text changes to the
            // retry string.
            splashRegisterButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        }
        return false;
    }

    public void splashRegisterButtonPressed(View view){
        // Registration opens only when the check returns true. This screen is finished so going
        // back does not return to the splash.
        if(this.checkInternet()){
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        }
    }



}
