package leqi.app.children.edu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad networks' banner, not an ad service: one solid banner with the name of the
 * ad asked for. It reports "create_sucess" once created and "ad_clicked" when tapped, as
 * "command.erwoads" broadcasts.
 */
public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView banner = new TextView(this);
        banner.setText(getIntent().getStringExtra("ad"));
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(0xFF1565C0);
        banner.setGravity(Gravity.CENTER);
        banner.setMinHeight(150);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                command("ad_clicked");
            }
        });
        setContentView(banner);
        command("create_sucess");
    }

    private void command(String command) {
        sendBroadcast(new Intent("command.erwoads").putExtra("command", command));
    }
}
