/*
 * Builds a side panel of actions for one channel and its program and slides it in from the right
 * edge of the live guide. The constructor takes the channel and program from the guide. onCreate
 * adds headings and action rows to a vertical panel inside a scroll view, and show slides that
 * panel in and focuses the first focusable row. Clicking a row stores its runnable in after and
 * dismisses. When the slide-out ends, finishClose clears guide.channelMenu and selectHeld and runs
 * the stored action unless the guide has been disposed. While guide.selectHeld is set, the key
 * overrides swallow select and enter presses, so the press that opened the menu does not also
 * trigger a row.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;

import org.json.JSONObject;

final class ChannelMenu extends Dialog {
    final LiveGuide guide;
    final MainActivity activity;
    final JSONObject channel;
    final GuideProgram program;
    LinearLayout panel;
    Runnable after;
    /**
     * Set by dismiss and closeImmediately, so repeated dismiss calls from the back key, the menu
     * key or a row click start only one close animation and one finishClose.
     */
    boolean closing = false;
    /**
     * Cleared only by closeImmediately, which stops finishClose from moving focus back to the
     * expanded player chrome.
     */
    boolean restorePlayerFocus = true;
    ChannelMenu(LiveGuide g){
        super(g.activity);
        guide=g;
        activity=g.activity;
        // In full-screen mode the menu acts on the playing channel and its current program,
        // otherwise on the guide's selected row. program may be null, and the rows below then fall
        // back to other text or are disabled or left out.
        channel = g.full ? g.playingChannel() : g.selected();
        program=g.full ? g.currentProgram(channel) : g.selectedProgram();
    }
    /**
     * Sizes are given for a 720 px tall screen and scaled by the real display height; on a 1080 px
     * tall screen, scale(24) = round(24*1080/720) = 36 px.
     */
    int scale(float v){ return Math.round(v * activity.getResources().getDisplayMetrics().heightPixels / 720f); }
    TextView label(String text,int size,int color){
        TextView v=new TextView(activity);
        v.setText(text);
        v.setTextColor(color);
        // Text size is set in pixels through scale, so fonts follow the same height scaling as
        // padding and row heights.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX,scale(size));
        return v;
    }
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // The platform requires window features to be requested before setContentView, which runs
        // at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        panel=new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(scale(24),scale(26),scale(24),scale(24));
        panel.setBackgroundColor(activity.theme.panel);
        panel.addView(label(channel.optString("name"),30,guide.WHITE));
        TextView subtitle=label(program==null?"Live channel":program.title+" · "+guide.clock(program.start)+"–"+guide.clock(program.end),17,guide.MUTED);
        subtitle.setMaxLines(2);
        panel.addView(subtitle);
        heading("CHANNEL");
        // Each label reflects the state when the menu is built. Removing a favorite writes a fresh
        // copy of the set to preferences, while adding one goes through activity.favorite.
        // Afterwards the guide is refiltered when category 0 is shown and only refreshed
        // otherwise.
        action(activity.favorites.contains(activity.key(channel))?"Remove from Favorites":"Add to Favorites",true,
                ()->{
                    String k=activity.key(channel);
                    if(activity.favorites.contains(k)){
                        activity.favorites.remove(k);
                        activity.prefs.edit().putStringSet("favorites",new HashSet<>(activity.favorites)).apply();
                    }else activity.favorite(channel);
                    if(guide.catIndex==0) guide.filter(); else guide.refresh();
                });
        // channelControls.gate runs its callback later, so the callback checks guide.disposed
        // again. Hiding the channel that is currently tuned suspends playback before the list is
        // refiltered.
        action("Hide Channel",true,()->activity.channelControls.gate(()->{
            if(guide.disposed) return;
            activity.channelControls.set("hidden",guide.id(channel),true);
            if(guide.tuned.equals(guide.id(channel))) guide.suspend();
            guide.filter();
        }));
        // The toggle runs only through ensurePin. Unblocking also clears the lockedGroups entry
        // for the channel's category_id, and blocking the tuned channel suspends playback.
        action(activity.channelControls.locked(channel)?"Unblock Channel":"Block Channel",true,
                ()->activity.channelControls.ensurePin(()->{
                    if(guide.disposed) return;
                    boolean was=activity.channelControls.locked(channel);
                    activity.channelControls.set("locked",guide.id(channel),!was);
                    if(was) activity.channelControls.set("lockedGroups",channel.optString("category_id"),false);
                    if(!was && guide.tuned.equals(guide.id(channel))) guide.suspend();
                    guide.refresh();
                }));
        heading("PROGRAM");
        // The row is disabled when program is null, so its toggle cannot be clicked without a
        // program.
        action(program==null?"Add to My List":SavedPrograms.contains(activity,SavedPrograms.id(channel,program))?"Remove from My List":"Add to My List",program!=null,
                ()->SavedPrograms.toggle(activity,channel,program));
        // Reminders are offered only for programs that have not started yet. A failure in toggle
        // is reported with a toast.
        if(program!=null && program.start>System.currentTimeMillis())
            action(ProgramReminders.contains(activity,SavedPrograms.id(channel,program))?"Remove reminder":"Set reminder",true,
                    ()->{try{ProgramReminders.toggle(activity,SavedPrograms.item(channel,program));}catch(Exception e){Toast.makeText(activity,"The reminder could not be changed.",Toast.LENGTH_LONG).show();}});
        // The catch-up row is added only for channels that CatchupTv reports as supported.
        if(CatchupTv.supported(activity,channel))
            action("Catch-up TV",true,()->guide.openCatchup(channel));
        // The record row is always shown but enabled only when canRecord allows it; demo mode
        // changes only the label.
        action(activity.demo?"Record · Unavailable in demo":"Record now",RecordingUi.canRecord(activity,channel),
                ()->RecordingUi.start(guide,channel));
        // Scheduling follows the same rule as reminders: it is offered only for a program whose
        // start is still in the future.
        if(program!=null && program.start>System.currentTimeMillis())
            action("Schedule recording",RecordingUi.canRecord(activity,channel),()->RecordingSchedule.schedule(guide,channel,program));
        action("Program Description",true,()->new AlertDialog.Builder(activity)
                .setTitle(program==null?channel.optString("name"):program.title)
                .setMessage(program==null?"No program information supplied.":program.description.isEmpty()?"No description supplied.":program.description)
                .setPositiveButton("Close",null).show());
        // The item index w follows the array order: 0 manages the channel, 1 empties guide.epg and
        // then refreshes, and 2 shows the last playback error or a placeholder.
        action("More channel options",true,()->new AlertDialog.Builder(activity).setTitle(channel.optString("name"))
                .setItems(new String[]{"Manage channel / arrange favorites","Refresh guide","Playback details"},(d,w)->{
                    if(w==0)activity.channelControls.manage(channel);
                    if(w==1){guide.epg.clear();guide.refresh();}
                    if(w==2)new AlertDialog.Builder(activity).setTitle("Playback details")
                            .setMessage(guide.lastError.isEmpty()?"No playback error recorded.":guide.lastError)
                            .setPositiveButton("Close",null).show();
                }).show());
        heading("PLAYER");
        // Player settings appear only when a preview exists and this menu's channel is the tuned
        // one.
        if(guide.preview!=null && guide.id(channel).equals(guide.tuned)) action("Live TV player settings",true,guide.liveUi::settings);
        action("Open in external player",true,()->ExternalPlayback.choose(activity,channel,false));
        // The scroll view has the same background as the panel, so a menu taller than the screen
        // scrolls without a visible seam.
        ScrollView scroll=new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(activity.theme.panel);
        scroll.addView(panel);
        setContentView(scroll);
        // The window is transparent and dims what lies behind it. It is pinned right, 32% of the
        // screen wide and full height, so a 1920 px wide screen gives round(614.4) = 614 px.
        // Window animations are off because show and dismiss slide the panel themselves.
        Window win=getWindow();
        win.setBackgroundDrawableResource(android.R.color.transparent);
        win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setDimAmount(.32f);
        win.setGravity(Gravity.RIGHT);
        win.setLayout(Math.round(activity.getResources().getDisplayMetrics().widthPixels*.32f),
                WindowManager.LayoutParams.MATCH_PARENT);
        win.setWindowAnimations(0);
    }
    void heading(String text){
        TextView v=label(text,14,guide.MUTED);
        v.setPadding(0,scale(20),0,scale(8));
        panel.addView(v);
    }
    /**
     * Rows appear in the order they are added. A disabled row can't be focused or clicked, so show
     * skips it when choosing the first focus. A click only records run and dismisses; the runnable
     * runs later in finishClose, after the dialog is gone.
     */
    void action(String text,boolean enabled,Runnable run){
        TextView v=label(text,21,enabled?guide.WHITE:0xff81908f);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setCompoundDrawablePadding(scale(14));
        ActionIcon icon=new ActionIcon(text);
        icon.setBounds(0,0,scale(25),scale(25));
        v.setCompoundDrawables(icon,null,null,null);
        v.setPadding(scale(15),0,scale(10),0);
        v.setFocusable(enabled);
        v.setFocusableInTouchMode(enabled);
        v.setClickable(enabled);
        v.setEnabled(enabled);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,scale(51));
        lp.bottomMargin=scale(6);
        panel.addView(v,lp);
        paint(v,false);
        v.setOnFocusChangeListener((view,focused)->{paint(v,focused);v.animate().alpha(1f).setDuration(120).start();});
        v.setOnClickListener(view->{after=run;dismiss();});
    }
    /**
     * Rebuilds the row background on every focus change. The fill comes from
     * PlayerDesign.liveFill, and the stroke is BLUE when focused; otherwise it is the accent color
     * with its alpha byte replaced by 0x99. Text and the ActionIcon share one color, so the icon
     * is recolored and invalidated here.
     */
    void paint(TextView v,boolean focused){
        GradientDrawable r=new GradientDrawable();
        r.setColor(PlayerDesign.liveFill(activity,focused));
        r.setCornerRadius(scale(6));
        r.setStroke(scale(1),focused?guide.BLUE:activity.accent&0xffffff|0x99000000);
        v.setBackground(r);
        int color=!v.isEnabled()?0xff81908f:focused?0xff102020:guide.WHITE;
        v.setTextColor(color);
        for(Drawable d:v.getCompoundDrawables()) if(d instanceof ActionIcon){
            ((ActionIcon)d).color=color;
            d.invalidateSelf();
        }
    }
    /**
     * Draws a stroked icon in a 24x24 design space scaled to its bounds. The icon is chosen by
     * substring tests on the row label, and the first match wins. Labels that match no test, such
     * as "Schedule recording", which fails startsWith("Record"), get three horizontal lines.
     */
    final class ActionIcon extends Drawable {
        final String name;
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        int color=guide.WHITE;
        ActionIcon(String name){this.name=name;}
        @Override public void draw(Canvas canvas){
            canvas.save();
            canvas.translate(getBounds().left,getBounds().top);
            // With 38 px bounds (scale(25) on a 1080 px tall screen), each design unit becomes
            // 38/24 ≈ 1.58 px.
            canvas.scale(getBounds().width()/24f,getBounds().height()/24f);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if(name.contains("Favorites")){
                android.graphics.Path p=new android.graphics.Path();
                // Ten points alternate between radius 10 and 4.5 around (12,12), stepping 36
                // degrees from straight up, which traces a five-pointed star.
                for(int i=0;i<10;i++){
                    double a=-Math.PI/2+i*Math.PI/5;
                    float r=i%2==0?10:4.5f;
                    float x=12+(float)Math.cos(a)*r,y=12+(float)Math.sin(a)*r;
                    if(i==0)p.moveTo(x,y);else p.lineTo(x,y);
                }
                p.close();
                canvas.drawPath(p,paint);
            }else if(name.contains("Hide")){
                float top=6f,bottom=18f;
                canvas.drawOval(2f,top,22f,bottom,paint);
                canvas.drawCircle(12f,12f,3f,paint);
                canvas.drawLine(3f,21f,21f,3f,paint);
            }else if(name.contains("block") || name.contains("Block")){
                canvas.drawRoundRect(4f,10f,20f,22f,2f,2f,paint);
                canvas.drawArc(7f,1f,17f,16f,180f,180f,false,paint);
            }else if(name.contains("My List")){
                android.graphics.Path p=new android.graphics.Path();
                p.moveTo(5f,22f);p.lineTo(5f,2f);p.lineTo(19f,2f);p.lineTo(19f,22f);p.lineTo(12f,17f);p.close();
                canvas.drawPath(p,paint);
            }else if(name.startsWith("Record")){
                canvas.drawCircle(12f,12f,10f,paint);
                // Switching to FILL here affects only the inner dot, because draw sets STROKE
                // again at its start.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12f,12f,5f,paint);
            }else if(name.contains("Description")){
                canvas.drawCircle(12f,12f,10f,paint);
                canvas.drawLine(12f,10f,12f,18f,paint);
                canvas.drawPoint(12f,6f,paint);
            }else for(int i=0;i<3;i++) canvas.drawLine(3f,6f+i*6f,21f,6f+i*6f,paint);
            canvas.restore();
        }
        @Override public void setAlpha(int alpha){}
        @Override public void setColorFilter(ColorFilter colorFilter){}
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
    /**
     * The panel starts offset by 32% of the screen width, the same as the window width, and slides
     * to 0 over 200 ms. Focus goes to the first focusable child, which passes over the title,
     * subtitle, headings and disabled rows.
     */
    @Override public void show(){
        super.show();
        panel.setTranslationX(activity.getResources().getDisplayMetrics().widthPixels*.32f);
        panel.animate().translationX(0f).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
        for(int i=0;i<panel.getChildCount();i++) if(panel.getChildAt(i).isFocusable()){
            panel.getChildAt(i).requestFocus();
            break;
        }
    }
    @Override public boolean dispatchKeyEvent(KeyEvent e){
        int k=e.getKeyCode();
        // While selectHeld is set, select and enter events are consumed before any row sees them,
        // and the up event clears the flag so the next press works.
        if(guide.selectHeld && (k==KeyEvent.KEYCODE_DPAD_CENTER || k==KeyEvent.KEYCODE_ENTER)){
            if(e.getAction()==KeyEvent.ACTION_UP)guide.selectHeld=false;
            return true;
        }
        return super.dispatchKeyEvent(e);
    }
    @Override public boolean onKeyUp(int k,KeyEvent e){
        if((k==KeyEvent.KEYCODE_DPAD_CENTER || k==KeyEvent.KEYCODE_ENTER) && guide.selectHeld){
            guide.selectHeld=false;
            return true;
        }
        return super.onKeyUp(k,e);
    }
    @Override public boolean onKeyDown(int keyCode,KeyEvent event){
        // The menu key closes the menu instead of reaching the guide.
        if(keyCode==KeyEvent.KEYCODE_MENU){dismiss();return true;}
        if(guide.selectHeld && (keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER)) return true;
        return super.onKeyDown(keyCode,event);
    }
    @Override public void onBackPressed(){dismiss();}
    @Override public void dismiss(){
        if(closing)return;
        closing=true;
        // If onCreate never ran, panel is null and the close skips the slide-out.
        if(panel==null){finishClose();return;}
        panel.animate().translationX(activity.getResources().getDisplayMetrics().widthPixels*.32f)
                .setDuration(180).withEndAction(this::finishClose).start();
    }
    /**
     * after is read and cleared before it runs, so each action runs at most once. The guide takes
     * focus before the action runs. With no action, focus returns to the expanded player chrome's
     * channel options in full-screen mode, and to the guide otherwise.
     */
    void finishClose(){
        super.dismiss();
        guide.channelMenu=null;
        guide.selectHeld=false;
        if(guide.disposed)return;
        Runnable action=after;
        after=null;
        guide.canvas.invalidate();
        if(action!=null){guide.requestFocus();action.run();}
        else if(restorePlayerFocus && guide.full && guide.chrome!=null && guide.chrome.expanded)
            guide.chrome.restoreChannelOptionsFocus();
        else guide.requestFocus();
    }
    /**
     * Closes without animation, runs no pending action and does not restore player focus.
     * Canceling the animator keeps a pending withEndAction from calling finishClose a second time,
     * since that end action runs only when an animation ends normally.
     */
    void closeImmediately(){
        after=null;
        restorePlayerFocus=false;
        closing=true;
        if(panel!=null)panel.animate().cancel();
        finishClose();
    }
}
