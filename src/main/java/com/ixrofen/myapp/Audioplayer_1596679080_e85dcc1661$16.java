package com.ixrofen.myapp;

final class Audioplayer_1596679080_e85dcc1661$16 implements com.ixrofen.myapp.Downloader.LoadListener {
    Audioplayer_1596679080_e85dcc1661$16(Audioplayer_1596679080_e85dcc1661 activity, com.ixrofen.myapp.AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(com.ixrofen.myapp.DownloadResult result) {
        Audioplayer_1596679080_e85dcc1661.access$3300(this.activity, this.item, result);
    }
    
    @Override
    public final void onStatus(String message, int code) {
        // Keep the message only for codes -3 and -1
        if ((code == -3) || (code == -1)) {
            // Other codes leave any earlier message in place.
            this.activity.errorMessage = message;
        }
    }
    
    final private com.ixrofen.myapp.Audioplayer_1596679080_e85dcc1661 activity;
    final private com.ixrofen.myapp.AudioItem item;
}
