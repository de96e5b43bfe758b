package mibelio.chatapplib;

import mibelio.chatapplib.fragment.ProfileFragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the profile of the user that the intent's "user" names.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ProfileFragment()).commit();
        }
    }
}
