/*
 * Loads the stored user state, creates and saves an id on first run, then swaps one fragment into
 * the container for each bottom-navigation item.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.MessagesFragment;
import mibelio.chatapplib.fragment.ProfileEditFragment;
import mibelio.chatapplib.fragment.QuestionFragment;
import mibelio.chatapplib.fragment.WallFragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The start: loads the saved state, gives the user an id, and shows one screen at a time.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.load(this);
        // On a first run load leaves id null; the new id is saved at once so later starts read the
        // same one.
        if (Preferences.id == null) {
            Preferences.updateToken();
            Preferences.saveUserProfile(this);
        }
        setContentView(R.layout.activity_main);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(item -> {
            show(item.getItemId());
            return true;
        });
        // After a recreation the fragment manager restores the fragment that was shown, so only a
        // fresh start adds the wall.
        if (savedInstanceState == null) {
            show(R.id.navWall);
        }
    }

    private void show(int item) {
        // Any id other than the three checked, navWall included, gets the wall.
        Fragment screen = item == R.id.navQuestions ? new QuestionFragment()
                : item == R.id.navMessages ? new MessagesFragment()
                : item == R.id.navProfile ? new ProfileEditFragment() : new WallFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commit();
    }
}
