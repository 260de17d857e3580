package com.ixrofen.myapp;

import android.widget.Toast;

final class Audioplayer_1596679080_e85dcc1661$19 implements Runnable {
    Audioplayer_1596679080_e85dcc1661$19(Audioplayer_1596679080_e85dcc1661 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
    
    final private com.ixrofen.myapp.Audioplayer_1596679080_e85dcc1661 activity;
}
