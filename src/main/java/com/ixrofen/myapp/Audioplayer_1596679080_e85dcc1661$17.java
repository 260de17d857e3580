package com.ixrofen.myapp;

final class Audioplayer_1596679080_e85dcc1661$17 implements com.ixrofen.myapp.DialogCallback {
    Audioplayer_1596679080_e85dcc1661$17(Audioplayer_1596679080_e85dcc1661 activity, com.ixrofen.myapp.AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(com.ixrofen.myapp.TrackInfo info) {
        this.activity.removeDialog(3);
        Audioplayer_1596679080_e85dcc1661.access$5300(this.activity);
        this.activity.title = this.item.title;
        // A null info still clears artist, album and genre to empty strings rather than null.
        if (info == null) {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        } else {
            this.activity.artist = info.artist;
            this.activity.album = info.album;
            this.activity.genre = info.genre;
        }
        // The comment is always cleared, because TrackInfo supplies none here.
        this.activity.comment = "";
        this.activity.uri = this.item.url;
        Audioplayer_1596679080_e85dcc1661.access$5100(this.activity);
        this.activity.needsRefresh = true;
        Audioplayer_1596679080_e85dcc1661.access$5500(this.activity);
        // Dialog 3 is removed at the start, and dialog 2 is shown only after all fields and
        // needsRefresh are set.
        this.activity.showDialog(2);
    }
    
    final private com.ixrofen.myapp.Audioplayer_1596679080_e85dcc1661 activity;
    final private com.ixrofen.myapp.AudioItem item;
}
