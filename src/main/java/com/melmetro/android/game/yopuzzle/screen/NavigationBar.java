/*
 * Inflates the navigation bar layout and turns taps on its close, settings, info and refresh
 * buttons into empty Handler messages with codes 5, 6, 8 and 20, playing a click sound for each.
 * The caller places the view from getView and controls its visibility and that of the refresh
 * button.
 */
package com.melmetro.android.game.yopuzzle.screen;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.melmetro.android.game.yopuzzle.SoundManager;
import com.melmetro.android.game.yopuzzlePenguins.R;

public class NavigationBar {
    private final Context context;
    private final View bar;
    private final Handler handler;

    /**
     * Shared by all four buttons and dispatched on view id. Sound 2 plays after the message is
     * sent, for every button wired here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()){
            case R.id.btn_close:
                handler.sendEmptyMessage(5);
                break;
            case R.id.btn_setting:
                handler.sendEmptyMessage(6);
                break;
            case R.id.btn_info:
                handler.sendEmptyMessage(8);
                break;
            case R.id.btn_refresh:
                handler.sendEmptyMessage(20);
                break;
            }
            SoundManager.playSound(2);
        }
    };

    public NavigationBar(Context ctx, Handler msgHandler){
        context = ctx;
        handler = msgHandler;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bar = inflater.inflate(R.layout.navigation_bar, null, false);
        // If inflation gives null, no buttons are wired.
        if(bar == null)
            return;

        ImageButton btn;
        btn = (ImageButton)bar.findViewById(R.id.btn_close);
        // Each button is optional; any the layout lacks is skipped.
        if(btn != null){
            btn.setOnClickListener(clickListener);
        }
        btn = (ImageButton)bar.findViewById(R.id.btn_setting);
        if(btn != null){
            btn.setOnClickListener(clickListener);
        }

        btn = (ImageButton)bar.findViewById(R.id.btn_info);
        if(btn != null){
            btn.setOnClickListener(clickListener);
        }
        btn = (ImageButton)bar.findViewById(R.id.btn_refresh);
        if(btn != null){
            btn.setOnClickListener(clickListener);
        }
    }

    public View getView(){
        return bar;
    }

    /**
     * GONE also frees the button's space in the bar, unlike INVISIBLE.
     */
    public void setRefreshVisible(boolean visible){
        ImageButton btn;
        btn = (ImageButton)bar.findViewById(R.id.btn_refresh);
        if(btn != null){
            btn.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void hide(){
        bar.setVisibility(View.GONE);
    }

    public void show(){
        bar.setVisibility(View.VISIBLE);
    }
}
