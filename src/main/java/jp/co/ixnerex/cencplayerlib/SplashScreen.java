/*
 * Forwards the launch intent, with its data and extras, to the home activity named in string
 * resources, using the leanback one on televisions. If that name does not resolve it falls back to
 * a fixed class name, and it then finishes so the splash screen leaves the back stack.
 */
package jp.co.ixnerex.cencplayerlib;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.rapidplayer.R;

import util.DeviceUtil;

public class SplashScreen extends AppCompatActivity
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        try {
            if (DeviceUtil.isTelevision(this)) {
                intent.setClass(this, Class.forName(getString(R.string.leanback_home_activity)));
            } else {
                intent.setClass(this, Class.forName(getString(R.string.home_activity)));
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            intent.setClassName(getPackageName(), "jp.co.ixnerex.cencplayer.HomeActivity");
        }
        startActivity(intent);
        finish();
    }
}
