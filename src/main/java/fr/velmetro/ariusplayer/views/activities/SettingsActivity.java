/*
 * Lets the user enter the URL the player displays, prefilled from the shared "url" preference.
 * Pressing back checks the entry: a short code is expanded to a full address, a valid URL is saved
 * and the screen closes, and anything else shows an error toast and keeps the screen open.
 */
package fr.velmetro.ariusplayer.views.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.Toast;

import fr.velmetro.ariusplayer.R;
import fr.velmetro.ariusplayer.utils.Log;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends BaseActivity {
    EditText editTextUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_settings);

        // Récupère la vue Settings
        editTextUrl = findViewById(R.id.editTextUrl);

        // Récupère l'URL éventuellement mise en cache
        SharedPreferences  sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The field stays empty when no URL has been saved yet.
        editTextUrl.setText(sharedPreferences.getString("url", ""));
    }

    @Override
    String getLogTag() { return "MainActivity"; }


    @Override
    public void onBackPressed() {
        Log.i("editTextUrl : " + editTextUrl.getText().toString()).toLogcat();
        Matcher m = Pattern.compile("^([a|d])(\\d+)$").matcher(editTextUrl.getText().toString());

        if (m.matches()) {
            String newurl = "https://display-"+(Objects.equals(m.group(1), "d") ? "dev" : "alpha")+".example/"+m.group(2);
            editTextUrl.setText(newurl);
        }

        // Back only goes ahead once the text passes URLUtil.isValidUrl, and apply writes the
        // preference asynchronously before the activity closes.
        if (URLUtil.isValidUrl(editTextUrl.getText().toString())) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor sp=sharedPreferences.edit();
            sp.putString("url", editTextUrl.getText().toString());
            sp.apply();

            super.onBackPressed();
        } else {
            showErrorMessage();
        }
    }

    private void showErrorMessage(){
        Toast toast= Toast.makeText(getApplicationContext(),"L'URL saisie est incorrecte",Toast.LENGTH_LONG);
        toast.show();
    }
}
