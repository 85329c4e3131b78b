package com.dratatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;

/**
 * The help screen opened from the AR screen: each button's icon with what it does. Back opens a new
 * AR screen, as the other screens do.
 */
public class HelpActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);
  }

  @Override
  protected void onResume() {
    super.onResume();
    FlurryAgent.onEvent(FlurryPeer.FLURRY_EVENTS.HELP.name());
  }

  @Override
  public void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, FlurryPeer.KEY);
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      startActivity(new Intent(this, AugRealityActivity.class));
      finish();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
