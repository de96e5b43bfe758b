/*
 * A dialog that looks up the device's last known location, centres a child map fragment on it with
 * a marker, and on OK copies the coordinates into Preferences, where a later saveUserProfile
 * persists them.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows the device's last known place on a map; OK keeps it for the next profile save. Shown only
 * once the location permission is granted.
 */
public class MapFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Prefers the GPS fix and falls back to the network one; both can be null when no fix has
        // ever been made, which leaves location null.
        Location location = gps != null ? gps : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Without a location no map is added, so the dialog shows only its layout and the OK
        // button.
        if (location != null) {
            LatLng place = new LatLng(location.getLatitude(), location.getLongitude());
            SupportMapFragment map = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, map).commit();
            map.getMapAsync(googleMap -> {
                googleMap.addMarker(new MarkerOptions().position(place).title(getString(R.string.place)));
                // Zoom 10 centres on the place at roughly city scale.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 10));
            });
        }

        // Dismisses in both cases; when no location was found the stored coordinates stay as they
        // were, -1 if never set.
        view.findViewById(R.id.mapOk).setOnClickListener(v -> {
            if (location != null) {
                Preferences.lat = location.getLatitude();
                Preferences.lng = location.getLongitude();
            } else {
                Toast.makeText(getContext(), R.string.no_location, Toast.LENGTH_SHORT).show();
            }
            dismiss();
        });
        return view;
    }
}
