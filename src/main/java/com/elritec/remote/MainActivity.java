/*
 * The app's start: pairs this phone with a laptop's app, connects through Hub, shows and controls
 * the laptop's desktop, shares this phone's screen with the laptop, and opens phone help and
 * update checks. A pairing is a kosmoremote://pair link, scanned by ScanActivity or pasted, checked
 * the way HelpActivity checks invitations and kept encrypted by Vault. Views are built in code with
 * ComicStyle. update() rebuilds the home screen (laptop, sharing and phone-help sections) or, while
 * Hub reports desktop viewing, a full-window RemoteView with its tool rows, and only when the facts
 * the current screen was built from change. Hub calls back through the Hub.Listener methods, so
 * the activity registers as Hub's listener in onResume.
 */
package com.elritec.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** Laptop pairing, connection, desktop view and phone sharing, with the way into phone help. */
public final class MainActivity extends Activity implements Hub.Listener {
  /**
   * Request codes that let onActivityResult tell the pairing scanner from the capture consent;
   * UPDATES is the options menu item's id.
   */
  private static final int SCAN = 81, CAPTURE = 82, UPDATES = 83;
  private final int BG = 0xFF111418, GOLD = ComicStyle.GOLD, TEXT = ComicStyle.PAPER;
  private LinearLayout root, body;
  /**
   * The desktop view while one is shown; reset() clears and nulls it, as it nulls status.
   */
  private RemoteView remote; private TextView status;
  /**
   * The saved pairing as Vault returned or saved it, or null while this phone has none.
   */
  private JSONObject pairing;
  /**
   * The facts the current layout was built from; the empty string forces a rebuild.
   */
  private String screen = "";

  /**
   * Hub.context is set first, and Hub.profile is read back from the quality changeProfile saved.
   * Only a fresh start connects a saved pairing and opens a VIEW link, so a recreated activity
   * neither reconnects after Disconnect nor pairs the same link twice.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); Hub.context = getApplicationContext();
    Hub.profile = getSharedPreferences("options", MODE_PRIVATE).getString("quality", Hub.profile);
    try { pairing = Vault.load(this); } catch (Exception unreadable) { pairing = null; Hub.notifyStatus("The saved pairing could not be read. Pair your laptop again."); }
    buildContent(false);
    if (savedInstanceState == null) { if (pairing != null) Hub.connect(this, pairing); open(getIntent()); }
  }
  /**
   * singleTask delivers later VIEW links here.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); open(intent); }
  /**
   * A pairing link pairs; a phone-help link is handed to HelpActivity, which joins it.
   */
  private void open(Intent intent) {
    Uri link = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null; if (link == null) return;
    if ("help".equals(link.getHost())) startActivity(new Intent(this, HelpActivity.class).putExtra("helpLink", link.toString())); else pair(link.toString());
  }
  @Override protected void onResume() { super.onResume(); Hub.listener = this; screen = ""; update(); AppUpdates.check(this, false); }
  @Override protected void onPause() { if (remote != null) remote.cancelInput(); super.onPause(); }
  /**
   * The listener is cleared only if it still points here, because a newer instance may already
   * have registered itself.
   */
  @Override protected void onDestroy() { if (Hub.listener == this) Hub.listener = null; if (remote != null) remote.clear(); super.onDestroy(); }
  @Override public boolean onCreateOptionsMenu(Menu menu) { menu.add(Menu.NONE, UPDATES, Menu.NONE, "Check for updates"); return true; }
  @Override public boolean onOptionsItemSelected(MenuItem item) { if (item.getItemId() != UPDATES) return super.onOptionsItemSelected(item); AppUpdates.check(this, true); return true; }

  private int dp(int v) { return (int)(getResources().getDisplayMetrics().density*v+.5f); }
  /**
   * Appends to body; sizes of 22sp or more get the heading style.
   */
  private TextView label(String v, int sp) {
    TextView t=new TextView(this); t.setText(v); t.setTextColor(TEXT); t.setTextSize(sp); t.setPadding(0,dp(8),0,dp(8));
    if(sp>=22)ComicStyle.heading(t); body.addView(t); return t;
  }
  /**
   * A section badge sized to its text, with space above it.
   */
  private void section(String v) {
    TextView t=new TextView(this); t.setText(v); t.setTextSize(18); ComicStyle.section(t);
    LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2); p.setMargins(0,dp(18),0,dp(6)); body.addView(t,p);
  }
  /**
   * A full-width button; labels beginning with "End ", "Stop " or "Forget " get the alternate colours.
   */
  private Button button(String v, Runnable r) { Button b=new Button(this); b.setText(v);
    ComicStyle.button(b); if(v.startsWith("End ")||v.startsWith("Stop ")||v.startsWith("Forget "))ComicStyle.colors(b,ComicStyle.RED,TEXT);
    b.setOnClickListener(x->r.run()); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(4),0,dp(4));
    body.addView(b,p); return b; }
  /**
   * The desktop screen fills the window with a plain background and keeps the screen on, with no
   * ScrollView, so the weighted RemoteView takes the remaining height; the home screen scrolls.
   */
  private void buildContent(boolean desktop) {
    getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
    root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(desktop? new ColorDrawable(BG) : ComicStyle.backdrop(this));
    final int side=dp(desktop?6:20), vertical=dp(desktop?4:16); root.setPadding(side,vertical,side,vertical);
    if (desktop) { setContentView(root); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG); scroll.addView(root); setContentView(scroll); }
    body=root;
  }
  private LinearLayout toolRow() { LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); body.addView(row,new LinearLayout.LayoutParams(-1,dp(52))); return row; }
  /**
   * Buttons share their row evenly at 48dp high; a selected one keeps the gold panel and the
   * others go dark.
   */
  private Button toolButton(LinearLayout row, String text, boolean selected, Runnable action) {
    Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(14); b.setMinWidth(0); b.setMinimumWidth(0); b.setMaxLines(2);
    b.setGravity(Gravity.CENTER); b.setPadding(dp(4),0,dp(4),0); ComicStyle.colors(b,selected?GOLD:0xFF303944,selected?BG:TEXT); b.setOnClickListener(v->action.run());
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(48),1); lp.setMargins(dp(2),dp(2),dp(2),dp(2)); row.addView(b,lp); return b;
  }
  /**
   * Clears the desktop view before the old layout goes, so its decoder is closed and no held
   * remote button stays pressed.
   */
  private void reset(String next) { if (remote!=null) { remote.clear(); remote=null; } status=null; buildContent(next.equals("desktop")); screen=next; }

  /**
   * Rebuilds when the screen or the facts it shows changed (pairing, connection, sharing, quality,
   * control), then shows Hub's status line.
   */
  private void update() {
    if (isFinishing()||body==null) return;
    String next=Hub.desktopViewing?"desktop":"home "+(pairing!=null)+" "+Hub.connected()+" "+ScreenService.running+" "+Hub.profile+" "+Hub.controlAllowed;
    if (!next.equals(screen)) {
      reset(next);
      if (next.equals("desktop")) {
        status=label(Hub.status,11); status.setMaxLines(1); status.setEllipsize(TextUtils.TruncateAt.END);
        remote=new RemoteView(this); body.addView(remote,new LinearLayout.LayoutParams(-1,0,1f));
        LinearLayout row=toolRow();
        toolButton(row,"Fit",true,()->{if(remote!=null)remote.fitScreen();});
        toolButton(row,"Fill width",true,()->{if(remote!=null)remote.fillWidth();});
        toolButton(row,"Zoom +",true,()->{if(remote!=null)remote.zoom(1.4f);});
        toolButton(row,"Zoom −",true,()->{if(remote!=null)remote.zoom(1f/1.4f);});
        ComicStyle.colors(toolButton(toolRow(),"End view",true,()->{Hub.endDesktop();update();}),ComicStyle.RED,TEXT);
      } else {
        label("KOSMO REMOTE",28); section("YOUR LAPTOP");
        label(pairing==null?"No laptop is paired yet. On your laptop choose Pair a phone, then scan its QR or paste its link.":"Paired with "+pairing.optString("laptopName","your laptop")+".",18);
        status=label(Hub.status,16);
        if (pairing!=null) {
          if (Hub.connected()) { button("View laptop screen",()->Hub.requestDesktop(false)); button("Control laptop",()->Hub.requestDesktop(true)); button("Disconnect",Hub::disconnect); }
          else button("Connect",()->Hub.connect(this,pairing));
        }
        button("Scan pairing QR",()->startActivityForResult(new Intent(this,ScanActivity.class),SCAN));
        button("Paste pairing link",this::paste);
        if (pairing!=null) button("Forget this laptop",this::forget);
        if (Hub.connected()) {
          section("SHARE THIS PHONE");
          if (ScreenService.running) button("Stop sharing",()->stopService(new Intent(this,ScreenService.class))); else button("Share this phone's screen",this::share);
          Switch control=new Switch(this); control.setText("Let the laptop control this phone"); control.setTextColor(TEXT); control.setTextSize(16); control.setPadding(0,dp(8),0,dp(8));
          control.setChecked(Hub.controlAllowed); control.setOnCheckedChangeListener((b,on)->allowControl(on)); body.addView(control);
          label("Video quality",14); LinearLayout row=toolRow();
          for (String[] q : new String[][]{{"auto","Auto"},{"smooth","Smooth"},{"detail","Detail"},{"cellular","Cellular"}}) toolButton(row,q[1],Hub.profile.equals(q[0]),()->{ScreenService.changeProfile(q[0]);update();});
        }
        section("PHONE HELP");
        button("Get help with this phone",()->help("receive"));
        button("Help someone · scan code",()->help("scan"));
        button("Paste an invitation you received",()->help("paste"));
      }
    }
    if (status!=null) status.setText(Hub.status);
  }
  private void help(String action) { startActivity(new Intent(this,HelpActivity.class).putExtra("helpAction",action)); }
  private void paste() { final EditText e=new EditText(this); e.setHint("Paste the pairing link from your laptop"); new AlertDialog.Builder(this).setTitle("Pair with your laptop").setMessage("On your laptop choose Pair a phone and copy its pairing link.").setView(e).setPositiveButton("Pair",(d,w)->pair(e.getText().toString().trim())).setNegativeButton("Cancel",null).show(); }
  /**
   * Checks the link as HelpActivity's join checks invitations, plus a deviceId fit for a URL path.
   * A good one is saved, replaces the previous pairing's connection and is connected.
   */
  private void pair(String link) {
    JSONObject j;
    try { Uri u=Uri.parse(link==null?"":link); if(!"kosmoremote".equals(u.getScheme())||!"pair".equals(u.getHost())) throw new Exception(); String data=u.getQueryParameter("data"); if(data==null||data.length()>2048) throw new Exception(); j=new JSONObject(new String(Base64.decode(data,Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP),"UTF-8")); if(j.has("relay"))RelayTunnel.validate(j.getJSONObject("relay")); if(!j.getString("deviceId").matches("[A-Za-z0-9_-]{1,64}")||!j.getString("host").matches("[A-Za-z0-9.-]{1,253}")||j.getInt("port")<1024||j.getInt("port")>65535||!j.getString("pin").matches("[a-f0-9]{64}")||!j.getString("token").matches("[a-f0-9]{64}")) throw new Exception(); }
    catch(Exception e) { new AlertDialog.Builder(this).setTitle("Couldn't pair").setMessage("This is not a usable pairing link. On your laptop choose Pair a phone, then scan its QR or copy its link again.").setPositiveButton("Scan again",(d,w)->startActivityForResult(new Intent(this,ScanActivity.class),SCAN)).setNeutralButton("Paste again",(d,w)->paste()).setNegativeButton("Close",null).show(); return; }
    try { Vault.save(this,j); } catch(Exception e) { message("The pairing could not be saved on this phone. "+e.getMessage()); return; }
    if (pairing!=null) Hub.disconnect(); pairing=j; Hub.connect(this,j); update();
  }
  /**
   * Hub's disconnect says the saved pairing is kept, so once it is cleared the status says so no more.
   */
  private void forget() { Hub.disconnect(); try { Vault.clear(this); pairing=null; Hub.notifyStatus("Not connected."); } catch(Exception e) { message(e.getMessage()); } update(); }
  private void message(String text) { new AlertDialog.Builder(this).setTitle("Kosmo Remote").setMessage(text).setPositiveButton("OK",null).show(); }
  /**
   * Capture consent is asked only while connected; from API 34 it asks for the default display.
   */
  private void share() {
    if (!Hub.connected()) { Toast.makeText(this,"Connect to your laptop before sharing this phone's screen.",Toast.LENGTH_LONG).show(); return; }
    MediaProjectionManager manager=(MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
    try { startActivityForResult(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE?manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()):manager.createScreenCaptureIntent(),CAPTURE); }
    catch(android.content.ActivityNotFoundException e) { Toast.makeText(this,"Android screen-sharing approval could not open. Please try again.",Toast.LENGTH_LONG).show(); }
  }
  /**
   * Hub advertises control only while PhoneInput runs, so turning it on without the service
   * opens Accessibility settings to enable it.
   */
  private void allowControl(boolean on) {
    Hub.controlAllowed=on; Hub.phoneStatus();
    if (on&&PhoneInput.instance==null) try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); } catch(android.content.ActivityNotFoundException e) { message("Open Android Settings, then Accessibility, and enable Kosmo Remote control. Return here when finished."); }
    update();
  }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request,result,data);
    if (request==SCAN&&result==RESULT_OK&&data!=null) pair(data.getStringExtra("link"));
    else if (request==CAPTURE&&result==RESULT_OK&&data!=null&&Hub.connected()) startForegroundService(new Intent(this,ScreenService.class).putExtra("result",result).putExtra("permission",data));
  }

  /**
   * Also carries the desktop view's fps line, which is not Hub.status, so the value is shown
   * after any rebuild.
   */
  @Override public void status(String value) { update(); if (status!=null) status.setText(value); }
  @Override public void connection(boolean connected) { update(); }
  @Override public void desktop(boolean viewing, boolean control) { update(); }
  /**
   * Runs on Hub's media thread; the field is copied first so a concurrent reset cannot null it
   * between the check and the call.
   */
  @Override public void video(VideoPacket packet) { RemoteView r=remote; if (r!=null) r.video(packet); }
}
