package com.ixrofen.myapp;

import android.widget.Toast;

/* Audioplayer_1596679081_b5aa144a10$19 */
final class Audioplayer_1596679081_b5aa144a10$19 implements Runnable {
    final Audioplayer_1596679081_b5aa144a10 owner;

    Audioplayer_1596679081_b5aa144a10$19(Audioplayer_1596679081_b5aa144a10 audioplayer_1596679081_b5aa144a10) {
        this.owner = audioplayer_1596679081_b5aa144a10;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
