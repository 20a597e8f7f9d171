/*
 * Receives broadcasts and ignores them, since onReceive has an empty body.
 */
package com.garsario.spbduet.tamilaudiosongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {}
}
