package com.ixrofen.myapp;

final class Audioplayer_1596679080_e85dcc1661$18 implements Runnable {
    Audioplayer_1596679080_e85dcc1661$18(Audioplayer_1596679080_e85dcc1661 activity, com.ixrofen.myapp.AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1596679080_e85dcc1661.access$5300(this.activity);
        // Unlike the TrackInfo callback, this calls access$5500 before the fields are set.
        Audioplayer_1596679080_e85dcc1661.access$5500(this.activity);
        this.activity.title = this.item.title;
        // All tags are left empty because no track info is available on this path.
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.comment = "";
        this.activity.uri = this.item.url;
        Audioplayer_1596679080_e85dcc1661.access$5100(this.activity);
        this.activity.needsRefresh = true;
        this.activity.showDialog(2);
    }
    
    final private com.ixrofen.myapp.Audioplayer_1596679080_e85dcc1661 activity;
    final private com.ixrofen.myapp.AudioItem item;
}
