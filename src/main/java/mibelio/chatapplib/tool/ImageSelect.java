package mibelio.chatapplib.tool;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Opens the image picker; the fragment gets the picked image with the image's number as request code.
 */
public class ImageSelect implements View.OnClickListener {

    private final Fragment fragment;
    private final int number;

    public ImageSelect(Fragment fragment, int number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public void onClick(View view) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        fragment.startActivityForResult(pick, number);
    }
}
