package com.ixrofen.myapp;

import android.widget.Toast;

final class Audioplayer_1596679082_b62c4cb949$19
	implements Runnable
{
	final Audioplayer_1596679082_b62c4cb949 player;

	Audioplayer_1596679082_b62c4cb949$19(Audioplayer_1596679082_b62c4cb949 player)
	{
		this.player = player;
	}


	@Override
	public final void run()
	{
		player.removeDialog(3);
		// Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}
}
