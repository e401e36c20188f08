/*
 * Opens the system picker for an image as soon as the activity is created. The chosen content is
 * copied into a fixed file in the app's files directory, that file's path is saved in the widget
 * preferences, and the service's skin action is broadcast. On any other result the activity just
 * closes.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick the widget's background picture. The picture is copied into the app's own
 * files, since the widget draws it from a path.
 */
public class HomeScreenActivity extends Activity {
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start: after a recreation the picker is already open and its result
        // still arrives.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The file name is the same every time, so a new pick overwrites the last one and the
            // stored path stays the same.
            File background = new File(getFilesDir(), "widget_background");
            if (copy(data.getData(), background)) {
                PrefsUtil.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", background.getAbsolutePath());
                sendBroadcast(new Intent(WeatherClientService.PREFIX + ".CLICK_SKIN"));
            }
        }
        // Also runs for a cancelled or failed pick, so a cancel closes the activity, as RulesTest
        // checks.
        finish();
    }

    private boolean copy(Uri uri, File target) {
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // An IOException on open, read or write returns false instead, and the caller then
            // saves no path.
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
