package jp.co.ixnerex.cencplayerlib;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.l_2;

import jp.co.rapidplayer.R;

public class SplashScreen extends AppCompatActivity
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        try {
            if (l_2.o(this)) {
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
