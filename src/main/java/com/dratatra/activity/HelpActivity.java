package com.dratatra.activity;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.dratatra.R;
import com.dratatra.admin.FlurryPeer;

/**
 * The help screen opened from the AR screen: each button's icon with what it does. Back returns to
 * the AR screen.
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
}
