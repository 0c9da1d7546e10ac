/*
 * Runs the phone-help screens for both roles: a receiving phone creates a QR invitation, approves
 * a helper and shares its screen, while a helping phone scans or pastes that invitation and then
 * views or controls the other screen. Every change goes through update(), which asks HelpFlow for
 * a screen name built from HelpRuntime's static host, client and status. It rebuilds the layout
 * through reset() only when that name, or the facts the current screen was built from, change.
 * HelpRuntime calls back through update(), audio() and video(), so the activity registers as
 * listener in onResume. Approval runs in order: optional control setup, optional audio permission,
 * Android screen-capture consent, then host.approve and starting ScreenService.
 */
package com.elritec.remote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Objects;

import org.json.JSONObject;

/** Phone help flow: QR invitation on the receiver and helper scanning. */
public final class HelpActivity extends Activity implements HelpRuntime.Listener {
  /**
   * Request codes that let onActivityResult and onRequestPermissionsResult tell the scanner, the
   * capture consent and the audio permission apart; they only need to differ from each other.
   */
  private static final int CAPTURE = 72, SCAN = 73;
  private static final int AUDIO_PERMISSION = 74;
  private final int BG = 0xFF111418, GOLD = ComicStyle.GOLD, TEXT = ComicStyle.PAPER;
  private LinearLayout root, body;
  private RemoteView remote;
  /**
   * reset() sets status, stats, inputMode and soundButton back to null, so they are null on
   * screens that never create them, and every use checks for that.
   */
  private TextView status, stats; private Button inputMode, soundButton; private boolean viewerControl;
  /**
   * audioFailureClient holds the client whose audio playback failed, so rebuilding the viewer for
   * that same client neither starts a new player nor re-enables the sound button.
   */
  private boolean viewerAudio, soundMuted; private HelpClient audioFailureClient;
  /**
   * Volatile so that main-thread writes to the player and the resumed flag are seen by whatever
   * thread calls audio().
   */
  private volatile RemoteAudioPlayer audioPlayer; private volatile boolean resumed;
  /**
   * playerGeneration is bumped by every reset(); a failure callback from an older player compares
   * its captured value and does nothing once the viewer has been rebuilt.
   */
  private long playerGeneration; private TextView invitationClock; private Button sendInvitation; private ImageView invitationQr;
  /**
   * screen names the layout currently built, and the empty string forces a rebuild on the next
   * update(). capturePending stays true from the audio permission request until the capture
   * result, so HelpFlow keeps the capture screen and syncSetupStatus leaves the status alone.
   */
  private String screen = ""; private boolean capturePending, approvalControlReady,
      requestedControl, requestedAudio, audioSelected, sharingAudio, sharingAudioFailed; private HelpHost requestedHost; private String requestedId;
  /**
   * A non-null setupHost parks a request while the owner enables control access; it selects the
   * permission screens and keeps the readiness poll running.
   */
  private HelpHost setupHost; private String setupRequest; private boolean permissionWasReady;
  private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Polls every 500 ms for PhoneInput.instance appearing or vanishing, and rebuilds only when
   * readiness flips. It stops on its own once the activity pauses or the setup is cleared.
   */
  private final Runnable permissionRefresh = new Runnable() { @Override public void run() {
    if (!resumed || setupHost == null) return;
    boolean ready = PhoneInput.instance != null;
    if (ready != permissionWasReady) { permissionWasReady = ready; syncSetupStatus(); update(); }
    // Checked again because syncSetupStatus() or update() above may have cleared the setup; in
    // that case polling ends.
    if (setupHost != null) ui.postDelayed(this, 500);
  }};
  private static final long INVITATION_REFRESH_MS = 1000;
  /**
   * Ticks once per second to update the countdown, and stops rescheduling once the send button is
   * disabled, that is, once the invitation is no longer shareable.
   */
  private final Runnable invitationRefresh = new Runnable() { @Override public void run() {
    if (!resumed || !"invite".equals(screen)) return;
    refreshInvitation();
    if (resumed && "invite".equals(screen) && sendInvitation != null && sendInvitation.isEnabled())
      ui.postDelayed(this, INVITATION_REFRESH_MS);
  }};
  /**
   * The invitation currently shown. showQr reuses the link while the host is unchanged, so
   * rebuilding the screen does not mint a new token.
   */
  private HelpHost displayedHost; private String displayedToken, displayedLink;
  /**
   * The request and the control readiness the approval screen was built for; update() rebuilds it
   * when either differs.
   */
  private HelpHost approvalHost; private String approvalRequest;
  private Object viewerScope; private HelpClient viewerClient;
  /**
   * The client and input scope the open text dialog belongs to; update() dismisses the dialog when
   * they no longer match the live client.
   */
  private Object textScope; private HelpClient textClient;
  private AlertDialog textDialog;
  /**
   * choice is the role: "receive", "help", or empty when no role is chosen.
   */
  private HelpHost audioChoiceHost; private String audioChoiceRequest, choice = "";

  /**
   * Hub.context is set before anything else runs. The saved role is passed with whether a host,
   * client, preparation or link currently exists, so HelpInvitationUi decides which role survives
   * recreation.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); Hub.context = getApplicationContext();
    choice = HelpInvitationUi.restoreChoice(savedInstanceState == null ? null : savedInstanceState.getString("helpRole"),
        HelpRuntime.host != null, HelpRuntime.client != null, HelpRuntime.preparing,
        HelpRuntime.link != null);
    build(); String link = getIntent().getStringExtra("helpLink");
    // The extras are removed after use, because a recreated activity gets the same intent and
    // would otherwise join or repeat the action a second time.
    if (link != null) { getIntent().removeExtra("helpLink"); join(link); }
    else {
      String action = getIntent().getStringExtra("helpAction"); getIntent().removeExtra("helpAction");
      if ("receive".equals(action)) beginReceive(); else if ("scan".equals(action)) scan();
      else if ("paste".equals(action)) paste();
    }
  }
  /**
   * Only the two real roles are saved; an empty choice needs no restoring.
   */
  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out); if ("receive".equals(choice) || "help".equals(choice))
      out.putString("helpRole", choice);
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel: at density 2.625, dp(6) gives 15.75 +
   * 0.5 = 16.25, which truncates to 16.
   */
  private int dp(int v) { return (int)(getResources().getDisplayMetrics().density*v+.5f); }
  /**
   * Appends to body and returns the view so callers can keep a reference. Sizes of 22sp or more
   * get the heading style.
   */
  private TextView label(String v, int sp) {
    TextView t=new TextView(this); t.setText(v); t.setTextColor(TEXT); t.setTextSize(sp); t.setPadding(0,dp(8),0,dp(8));
    if(sp>=22)ComicStyle.heading(t); body.addView(t); return t;
  }
  /**
   * Adds a full-width button to body. Labels beginning with "End " or "Decline", such as "End
   * session" or "Decline and end", get the alternate colors, while "Cancel" does not.
   */
  private Button button(String v, Runnable r) { Button b=new Button(this); b.setText(v);
    ComicStyle.button(b); if(v.startsWith("End ")||v.startsWith("Decline"))ComicStyle.colors(b,ComicStyle.RED,TEXT);
    b.setOnClickListener(x->r.run()); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(4),0,dp(4));
    body.addView(b,p); return b; }
  private void build() { buildContent(false); update(); }
  /**
   * Viewer mode fills the window with a plain background, small padding and keep-screen-on, and
   * has no ScrollView, so the weighted RemoteView can take the remaining height. Every other
   * screen scrolls and clears keep-screen-on.
   */
  private void buildContent(boolean remoteMode) {
    getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
    root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(remoteMode? new ColorDrawable(BG) : ComicStyle.backdrop(this));
    final int sidePadding=dp(remoteMode?6:20), verticalPadding=dp(remoteMode?4:16);
    root.setPadding(sidePadding,verticalPadding,sidePadding,verticalPadding);
    if (remoteMode) {
      setContentView(root); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
      scroll.addView(root); setContentView(scroll);
    }
    // Each insets pass recomputes the padding from the fixed base plus the current system bar
    // insets, so the padding does not grow with repeated passes.
    root.setOnApplyWindowInsetsListener((view,insets)->{
      view.setPadding(sidePadding+insets.getSystemWindowInsetLeft(), verticalPadding+insets.getSystemWindowInsetTop(),
          sidePadding+insets.getSystemWindowInsetRight(), verticalPadding+insets.getSystemWindowInsetBottom());
      return insets; });
    root.requestApplyInsets();
    body=root;
  }
  /**
   * Rows have a fixed 52dp height, which fits the 48dp tool buttons plus their 2dp margins.
   */
  private LinearLayout toolRow() {
    LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
    body.addView(row,new LinearLayout.LayoutParams(-1,dp(52))); return row;
  }
  private void toolColors(Button b,int bg,int fg) {
    ComicStyle.colors(b,bg,fg);
  }
  /**
   * Width 0 with weight 1 shares the row evenly among its buttons. Zero minimum widths and
   * two-line text let four buttons fit on narrow screens.
   */
  private Button toolButton(LinearLayout row,String text,Runnable action) {
    Button b=new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(14);
    b.setTypeface(android.graphics.Typeface.create("sans-serif-condensed", android.graphics.Typeface.BOLD));
    b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setMinWidth(0); b.setMinimumWidth(0);
    b.setMaxLines(2); b.setGravity(Gravity.CENTER); b.setPadding(dp(4),0,dp(4),0);
    toolColors(b,GOLD,BG); b.setTooltipText(text); b.setOnClickListener(v->action.run());
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(48),1);
    lp.setMargins(dp(2),dp(2),dp(2),dp(2)); row.addView(b,lp); return b;
  }
  /**
   * The label names both the current state and the action a tap takes. The muted look uses the
   * dark background with light text.
   */
  private void updateSoundButton() {
    if (soundButton == null) return;
    String text = soundMuted ? "Sound OFF · Unmute" : "Sound ON · Mute";
    soundButton.setText(text); soundButton.setContentDescription(text); soundButton.setTooltipText(text);
    toolColors(soundButton, soundMuted ? 0xFF303944 : GOLD, soundMuted ? TEXT : BG);
  }
  /**
   * Registers as listener so HelpRuntime callbacks arrive here, rebuilds for anything that changed
   * while paused, and restarts both timers.
   */
  @Override protected void onResume() { super.onResume(); resumed=true; HelpRuntime.listener=this; syncSetupStatus(); update(); refreshPermissions(); startInvitationRefresh(); }
  /**
   * Cancels any touch in progress so a held press is not left open on the other phone, then stops
   * the timers and suspends audio until onResume.
   */
  @Override protected void onPause() { if (remote!=null) remote.cancelInput(); resumed=false; dismissText(); ui.removeCallbacks(permissionRefresh); ui.removeCallbacks(invitationRefresh); if (audioPlayer!=null) audioPlayer.suspend(); super.onPause(); }
  /**
   * The listener is cleared only if it still points here, because a newer instance may already
   * have registered itself.
   */
  @Override protected void onDestroy() { dismissText(); ui.removeCallbacks(permissionRefresh); ui.removeCallbacks(invitationRefresh); if (HelpRuntime.listener==this) HelpRuntime.listener=null; if (remote!=null) remote.clear(); if(audioPlayer!=null){audioPlayer.close(); audioPlayer=null;} super.onDestroy(); }

  /**
   * Tears down everything tied to the old screen. It closes the player and bumps the generation,
   * clears the remote view, rebuilds the root in viewer mode only for "viewer", and nulls the
   * widget references so stale views are never updated.
   */
  private void reset(String next) { dismissText(); ++playerGeneration; if(audioPlayer!=null){audioPlayer.close(); audioPlayer=null;} ui.removeCallbacks(invitationRefresh); if (remote!=null) { remote.clear(); remote=null; } body.removeAllViews(); buildContent(next.equals("viewer")); status=null; stats=null; inputMode=null; soundButton=null; invitationClock=null; sendInvitation=null; invitationQr=null; screen=next; }
  /**
   * Clearing the displayed invitation makes showQr build a fresh link for the new host.
   */
  private void beginReceive() { clearSetup(); choice="receive"; displayedLink=null; displayedToken=null; displayedHost=null; HelpRuntime.receive(this); update(); }
  /**
   * The scanner's result returns through onActivityResult with the SCAN code.
   */
  private void scan(){choice="help"; startActivityForResult(new Intent(this,ScanActivity.class).putExtra("phoneHelp",true),SCAN);}
  private void paste(){final EditText e=new EditText(this); e.setHint("Paste the link the other person sent you"); new AlertDialog.Builder(this).setTitle("Join the other phone").setMessage("For the helper: paste an invitation you received. To create and send an invitation from this phone, cancel and choose Get help with this phone.").setView(e).setPositiveButton("Connect",(d,w)->join(e.getText().toString().trim())).setNegativeButton("Cancel",null).show();}
  private void join(String link) { try { Uri u=Uri.parse(link==null?"":link); if(!"kosmoremote".equals(u.getScheme())||!"help".equals(u.getHost())) throw new Exception("Scan a phone-help code or paste its invitation link."); String data=u.getQueryParameter("data"); if(data==null||data.length()>2048) throw new Exception("This invitation is invalid."); JSONObject j=new JSONObject(new String(Base64.decode(data,Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP),"UTF-8")); if(j.has("relay"))RelayTunnel.validate(j.getJSONObject("relay")); if(!j.getString("host").matches("[A-Za-z0-9.-]{1,253}")||j.getInt("port")<1024||j.getInt("port")>65535||!j.getString("pin").matches("[a-f0-9]{64}")||!j.getString("token").matches("[a-f0-9]{64}")) throw new Exception("This invitation is invalid. Ask for a fresh code."); choice="help"; HelpRuntime.join(this,j); update(); } catch(Exception e) { new AlertDialog.Builder(this).setTitle("Couldn't open invitation").setMessage("This is not a usable phone-help invitation. Ask the other person for a fresh code or link.").setPositiveButton("Scan again",(d,w)->scan()).setNeutralButton("Paste again",(d,w)->paste()).setNegativeButton("Close",null).show(); } }
  private void end(){HelpRuntime.end(); clearEndedUi();}
  /**
   * Clears the screen only when HelpRuntime reports that it ended this particular client, so an
   * End tap from an old viewer cannot wipe a newer session.
   */
  private void end(HelpClient client){if(HelpRuntime.end(client)) clearEndedUi();}
  private void clearEndedUi() { requestedAudio=false; audioSelected=false; audioChoiceHost=null; audioChoiceRequest=null; clearSetup(); choice=""; displayedLink=null; displayedToken=null; displayedHost=null; screen=""; update(); }
  /**
   * Takes the first 24 characters of the pin, uppercases them and inserts a space after every
   * group of 4 except the last: a pin starting "0123456789abcdef01234567" gives "0123 4567 89AB
   * CDEF 0123 4567". A null or shorter pin gives an empty string.
   */
  private String code(String pin){return pin==null||pin.length()<24?"":pin.substring(0,24).toUpperCase(java.util.Locale.ROOT).replaceAll("(.{4})(?!$)","$1 ");}
  /**
   * If there is no clipboard service or copying throws, it shows the details as selectable text
   * instead.
   */
  private void copyDiagnostics() {
    String details=HelpDiagnostics.summary();
    try {
      ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
      if(clipboard==null) throw new IllegalStateException();
      clipboard.setPrimaryClip(ClipData.newPlainText("Kosmo Remote connection details", details));
      Toast.makeText(this,"Connection details copied",Toast.LENGTH_SHORT).show();
    } catch(RuntimeException copyFailed) {
      TextView text=labelForDialog("Copy is unavailable. Press and hold the details below to select them.\n\n"+details);
      text.setTextIsSelectable(true); ScrollView scroll=new ScrollView(this); scroll.addView(text);
      new AlertDialog.Builder(this).setTitle("Connection details").setView(scroll).setPositiveButton("Close",null).show();
    }
  }
  private TextView labelForDialog(String text) {
    TextView view=new TextView(this); view.setText(text); view.setTextSize(16); view.setPadding(dp(20),dp(12),dp(20),dp(12)); return view;
  }
  private void details() {
    new AlertDialog.Builder(this).setTitle("Connection details").setMessage(HelpDiagnostics.summary())
        .setPositiveButton("Copy details",(dialog,which)->copyDiagnostics()).setNegativeButton("Close",null).show();
  }
  /**
   * Current only when a link and token are displayed and HelpRuntime still accepts that token for
   * the displayed host.
   */
  private boolean displayedInvitationCurrent(){return displayedLink!=null&&displayedToken!=null&&HelpRuntime.currentInvitation(displayedHost,displayedToken);}
  /**
   * The countdown text, the send button and the QR visibility all follow one shareable decision,
   * so a used or expired code cannot be sent or scanned from this screen.
   */
  private void refreshInvitation(){
    if(!"invite".equals(screen))return;long remaining=HelpRuntime.invitationRemainingMillis(displayedHost);
    boolean current=displayedInvitationCurrent(); boolean shareable=HelpInvitationUi.shareable(current,remaining);
    if(invitationClock!=null)invitationClock.setText(HelpInvitationUi.countdown(current,remaining));
    if(sendInvitation!=null)sendInvitation.setEnabled(shareable);
    if(invitationQr!=null)invitationQr.setVisibility(shareable?View.VISIBLE:View.GONE);
  }
  private void startInvitationRefresh(){
    ui.removeCallbacks(invitationRefresh); if(!"invite".equals(screen))return; refreshInvitation();
    if(resumed&&sendInvitation!=null&&sendInvitation.isEnabled())ui.postDelayed(invitationRefresh,INVITATION_REFRESH_MS);
  }
  /**
   * Builds the link only when the host changed or none exists, and only from a token HelpRuntime
   * still accepts. The JSON holds the fixed host "phone.invalid", which passes join's host
   * pattern, plus the port, host pin, token and optional relay. It uses the same URL-safe,
   * unpadded Base64 flags that join decodes.
   */
  private void showQr(HelpHost host){
    try{if(displayedHost!=host||displayedLink==null){displayedLink=null;displayedToken=null;displayedHost=null;String token=host==null?null:host.invitation();if(token==null||!HelpRuntime.currentInvitation(host,token))throw new Exception("This code expired. Create a new code.");
    JSONObject j=new JSONObject().put("host","phone.invalid").put("port",host.port()).put("pin",HelpRuntime.hostPin).put("token",token);if(HelpRuntime.relay!=null)j.put("relay",HelpRuntime.relay.invitation());displayedLink="kosmoremote://help?data="+Base64.encodeToString(j.toString().getBytes("UTF-8"),Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);displayedToken=token;displayedHost=host;}
    // A 900 by 900 QR matrix is copied pixel by pixel into a bitmap; RGB_565 is enough because
    // only black and white are drawn.
    BitMatrix matrix=new QRCodeWriter().encode(displayedLink,BarcodeFormat.QR_CODE,900,900);
    Bitmap bitmap=Bitmap.createBitmap(900,900,Bitmap.Config.RGB_565); int[] px=new int[900*900];
    // The matrix is read as (x, y) and written row-major at y*900+x.
    for(int y=0;y<900;++y)for(int x=0;x<900;++x)px[y*900+x]=matrix.get(x,y)?0xFF000000:0xFFFFFFFF;
    bitmap.setPixels(px,0,900,0,0,900,900); invitationQr=new ImageView(this); invitationQr.setImageBitmap(bitmap);
    invitationQr.setAdjustViewBounds(true); invitationQr.setContentDescription("Temporary help invitation QR code");
    body.addView(invitationQr,new LinearLayout.LayoutParams(-1,dp(340)));
    }catch(Exception e){displayedLink=null;displayedToken=null;label("Code unavailable. Tap Create new code.",16);}
  }
  /**
   * Checks again that the invitation is current before sending, because it may have expired or
   * been used since the last tick. If no app handles ACTION_SEND, it copies the link to the
   * clipboard, but only while it is still current, and otherwise falls back to a toast.
   */
  private void share(){if(!"invite".equals(screen))return;if(!HelpInvitationUi.shareable(displayedInvitationCurrent(),HelpRuntime.invitationRemainingMillis(displayedHost))){refreshInvitation();update();if("invite".equals(screen)||"error".equals(screen))Toast.makeText(this,"This invitation expired or was used. Create a new code when ready.",Toast.LENGTH_LONG).show();return;}final String shared=displayedLink;Intent send=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT,"Help me with Kosmo Remote").putExtra(Intent.EXTRA_TEXT,"Please help me using Kosmo Remote. Each phone can use its own cellular data or Wi-Fi.\n\nInstall or update the app: https://updates.remote-app.example/\n\nOpen this invitation, or choose Paste an invitation you received in Phone help:\n"+shared+"\n\nI must approve your request before you can see my screen. Return to Kosmo Remote after sending this. This is a one-use invitation that expires five minutes after it was created.");try{startActivity(Intent.createChooser(send,"Send invitation"));}catch(android.content.ActivityNotFoundException e){if(!HelpRuntime.currentInvitation(displayedHost,displayedToken)){refreshInvitation();update();return;}try{ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);if(clipboard==null)throw new IllegalStateException();clipboard.setPrimaryClip(ClipData.newPlainText("Temporary help invitation",shared));Toast.makeText(this,"Invitation copied",Toast.LENGTH_SHORT).show();}catch(RuntimeException copyFailed){Toast.makeText(this,"Sharing is unavailable. The helper can scan the code on this screen.",Toast.LENGTH_LONG).show();}}}
  /**
   * HelpPermissionGuide combines the parked request, the live host and request, whether the host
   * awaits approval, and control readiness into one stage.
   */
  private HelpPermissionGuide.Stage setupStage(){
    HelpHost activeHost=HelpRuntime.host;
    return HelpPermissionGuide.stage(setupHost,setupRequest,activeHost,HelpRuntime.request,activeHost!=null&&activeHost.state().equals("AWAITING_APPROVAL"),PhoneInput.instance!=null);
  }
  private void clearSetup(){setupHost=null;setupRequest=null;ui.removeCallbacks(permissionRefresh);}
  private void refreshPermissions(){ui.removeCallbacks(permissionRefresh);permissionWasReady=PhoneInput.instance!=null;if(resumed&&setupHost!=null)ui.postDelayed(permissionRefresh,500);}
  /**
   * Same stage computation with control readiness forced true, so the only question is whether the
   * request has gone stale.
   */
  private boolean pending(HelpHost host,String id){HelpHost activeHost=HelpRuntime.host;return HelpPermissionGuide.stage(host,id,activeHost,HelpRuntime.request,activeHost!=null&&activeHost.state().equals("AWAITING_APPROVAL"),true)!=HelpPermissionGuide.Stage.STALE;}
  /**
   * Skipped while capture is pending so it does not overwrite the "screen_permission" status. A
   * stale setup is dropped; otherwise HelpRuntime is told whether control permission or owner
   * approval is being waited for.
   */
  private void syncSetupStatus(){if(capturePending||setupHost==null)return;HelpPermissionGuide.Stage stage=setupStage();if(stage==HelpPermissionGuide.Stage.STALE){clearSetup();return;}HelpRuntime.setupStatus(setupHost,setupRequest,stage==HelpPermissionGuide.Stage.NEEDS_CONTROL_PERMISSION?"control_permission":"owner_approval");}
  /**
   * Reports "owner_settings" before leaving the app; if HelpRuntime refuses that status, the setup
   * is dropped. A manual-path dialog covers devices with no matching settings screen.
   */
  private void openControlSettings(boolean appInfo){if(setupStage()==HelpPermissionGuide.Stage.STALE){clearSetup();update();return;}if(!HelpRuntime.setupStatus(setupHost,setupRequest,"owner_settings")){clearSetup();update();return;}Intent settings=appInfo?new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())):new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);try{startActivity(settings);}catch(android.content.ActivityNotFoundException e){syncSetupStatus();new AlertDialog.Builder(this).setTitle("Open Android Settings").setMessage("Open Settings → Apps → Kosmo Remote for App info, or Settings → Accessibility → Installed apps/services for control access. Return to Kosmo Remote when finished.").setPositiveButton("OK",null).show();}}
  private void restrictedSettingsHelp(){new AlertDialog.Builder(this).setTitle("If Android says access was denied").setMessage("This is an Android setting the phone owner must change.\n\n1. Open Kosmo Remote’s App info.\n2. Tap the ⋮ menu, then Allow restricted settings, if available. Confirm Android’s prompt.\n3. Return here, open Accessibility, and enable Kosmo Remote.\n\nOnly enable this for the Kosmo Remote build you chose to install. You can choose Allow viewing instead without control access.").setPositiveButton("Open App info",(d,w)->openControlSettings(true)).setNegativeButton("Back",null).show();}
  /**
   * Host and id are copied first because clearSetup() nulls the fields; the request goes back to
   * owner approval only if it is still pending.
   */
  private void returnToRequest(){HelpHost host=setupHost;String id=setupRequest;clearSetup();if(pending(host,id))HelpRuntime.setupStatus(host,id,"owner_approval");screen="";update();}
  /**
   * The audio tick is reset when the request changes, so consent given for one request never
   * carries over to another. It survives rebuilds of the same request.
   */
  private void audioChoice(final HelpHost host,final String id){
    if(audioChoiceHost!=host||!Objects.equals(audioChoiceRequest,id)){audioChoiceHost=host;audioChoiceRequest=id;audioSelected=false;}
    // Audio is offered only on Android 10 (API 29) or later and only when the helper supports it;
    // otherwise an explanation is shown and the selection is forced off.
    boolean available=Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&host!=null&&host.helperSupportsAudio();
    if(available){CheckBox audio=new CheckBox(this);audio.setText("Share video sound");audio.setTextColor(TEXT);audio.setChecked(audioSelected);audio.setOnCheckedChangeListener((b,checked)->audioSelected=checked);body.addView(audio);label("Shares supported media playback only, never the microphone or calls. Some apps block audio sharing. Android may label its permission Microphone.",14);}
    else{audioSelected=false;label(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q?"Video sound needs Android 10 or newer. Viewing and control still work.":"Video sound is unavailable with this helper version. Viewing and control still work.",14);}
  }
  /**
   * Ordered steps: a stale request is dropped; control without PhoneInput parks the request in
   * setup; a missing record-audio permission is requested first; otherwise capture consent starts.
   */
  private void approve(HelpHost host,String id,boolean controlAccess){
    if(!pending(host,id)){clearSetup();update();return;}
    if(controlAccess&&PhoneInput.instance==null){setupHost=host;setupRequest=id;HelpRuntime.setupStatus(host,id,"control_permission");screen="";update();refreshPermissions();return;}
    clearSetup();requestedHost=host;requestedId=id;requestedControl=controlAccess;
    // HelpAudioConsent decides from which request the checkbox belonged to, its value, the OS
    // level and helper support, so a tick left from another request does not count.
    requestedAudio=HelpAudioConsent.selected(audioChoiceHost,audioChoiceRequest,host,id,audioSelected,Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q,host.helperSupportsAudio());
    if(requestedAudio&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
      // The request is remembered so the permission result can be matched against it, and
      // capturePending keeps the capture screen shown during the dialog.
      audioPermissionHost=host;audioPermissionRequest=id;capturePending=true;
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},AUDIO_PERMISSION);update();return;
    }
    captureScreen();
  }
  /**
   * Re-checks that the request is pending and records "screen_permission" before opening consent.
   * From API 34 the intent asks for the default display. If no consent activity exists, the status
   * returns to owner approval.
   */
  private void captureScreen() {
    HelpHost host=requestedHost;String id=requestedId;
    if(!pending(host,id)){capturePending=false;update();return;}
    if(!HelpRuntime.setupStatus(host,id,"screen_permission")){capturePending=false;update();return;}
    capturePending=true; try{MediaProjectionManager manager=(MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);Intent capture=Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE?manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()):manager.createScreenCaptureIntent();startActivityForResult(capture,CAPTURE);}
    catch(android.content.ActivityNotFoundException e){capturePending=false;HelpRuntime.setupStatus(host,id,"owner_approval");Toast.makeText(this,"Android screen-sharing approval could not open. Please try again.",Toast.LENGTH_LONG).show();}
    update();
  }
  /**
   * The request the audio permission dialog was opened for, cleared as soon as its result arrives.
   */
  private HelpHost audioPermissionHost;
  private String audioPermissionRequest;
  /**
   * Results for a request that is no longer the one being approved, or is no longer pending, are
   * discarded. Empty results, as from a cancelled dialog, count as denied and lead to an offer to
   * continue without sound.
   */
  @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){
    super.onRequestPermissionsResult(request,permissions,results);if(request!=AUDIO_PERMISSION)return;
    HelpHost host=audioPermissionHost;String id=audioPermissionRequest;audioPermissionHost=null;audioPermissionRequest=null;
    if(host!=requestedHost||!Objects.equals(id,requestedId)||!pending(host,id)){capturePending=false;update();return;}
    if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)captureScreen();
    else{capturePending=false;HelpHost pendingHost=requestedHost;String pendingId=requestedId;new AlertDialog.Builder(this).setTitle("Continue without video sound?").setMessage("Audio permission was not granted. Screen viewing and phone control can still work without sound. No microphone audio is captured.").setPositiveButton("Continue without sound",(d,w)->{if(!pending(pendingHost,pendingId)){update();return;}requestedAudio=false;audioSelected=false;captureScreen();}).setNegativeButton("Back to request",(d,w)->{requestedAudio=false;screen="";update();}).show();update();}
  }
  /**
   * A scan result joins the scanned link; a cancelled scan resets the role only when no session is
   * active.
   */
  @Override protected void onActivityResult(int request,int result,Intent data){
    super.onActivityResult(request,result,data);
    if(request==SCAN){if(result==RESULT_OK&&data!=null)join(data.getStringExtra("link"));else if(!HelpRuntime.active()){choice="";update();}return;}
    if(request!=CAPTURE)return;
    // The request fields are read and cleared before any check, so a repeated result cannot reuse
    // them. Audio counts only if it was requested and the permission is still granted.
    capturePending=false;HelpHost host=requestedHost;String id=requestedId;boolean controlAccess=requestedControl;
    boolean playbackAudio=requestedAudio&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED;
    requestedHost=null;requestedId=null;requestedAudio=false;
    if(!pending(host,id)){update();return;}
    if(result==RESULT_OK&&data!=null){
      // If control was chosen but accessibility control vanished during consent, the request is
      // parked in setup again instead of being approved.
      if(controlAccess&&PhoneInput.instance==null){setupHost=host;setupRequest=id;syncSetupStatus();update();refreshPermissions();return;}
      // ScreenService starts only if the host is still active after approve, and it receives the
      // consent result code and data it needs.
      host.approve(id,controlAccess,playbackAudio);if(!host.active()){update();return;}
      startForegroundService(new Intent(this,ScreenService.class).putExtra("help",true).putExtra("helpRequest",id).putExtra("helpAudio",playbackAudio)
        .putExtra("result",result).putExtra("permission",data));update();
    }
    else end();
  }

  /**
   * Sends a phone.action message only while resumed; send failures are ignored.
   */
  private void action(HelpClient client,Object scope,String a){if(resumed) try{ HelpRuntime.input(client,scope,HelpHost.message("phone.action").put("action",a)); }catch(Exception e){}}
  private void dismissText(){AlertDialog dialog=textDialog;textDialog=null;textClient=null;textScope=null;if(dialog!=null)dialog.dismiss();}
  /**
   * Opens only if the client is still current and its input scope still matches the one captured
   * when the viewer was built. The dismiss listener clears the tracked fields only if this dialog
   * is still the tracked one, so a newer dialog keeps its state.
   */
  private void text(HelpClient client,Object scope){dismissText(); if(!resumed||client==null||HelpRuntime.client!=client||client.inputScope()!=scope||scope==null)return;final EditText e=new EditText(this);final AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Type on the other phone").setMessage("Text is inserted into ordinary fields. For a password, send the entire value at once: Send replaces the whole password field.").setView(e).setPositiveButton("Send",(d,w)->{if(resumed)try{HelpRuntime.input(client,scope,HelpHost.message("phone.text").put("text",e.getText().toString()));}catch(Exception ignored){}}).setNegativeButton("Cancel",null).create();textDialog=dialog;textClient=client;textScope=scope;dialog.setOnDismissListener(d->{if(textDialog==dialog){textDialog=null;textClient=null;textScope=null;}});dialog.show();}
  /**
   * Cancels pending input, then explains the current mode: view only without control, move view
   * while panning locally, or control phone otherwise.
   */
  private void gestures(){if(remote!=null)remote.cancelInput();HelpClient client=HelpRuntime.client;boolean control=client!=null&&client.controls();boolean moving=remote!=null&&remote.movingView();String mode=!control?"VIEW ONLY":moving?"MOVE VIEW":"CONTROL PHONE";String controlText=control?"Use Move view to pan locally, then Control phone to send touches again. Text opens typing only when you choose it.":"Remote taps, Back, Home and typing stay unavailable in view-only mode.";new AlertDialog.Builder(this).setTitle("Gestures · "+mode).setMessage((control&&!moving?"One finger taps or swipes the other phone. Hold a target, then release to send a long press (up to one second).":"One finger moves your local view. It does not tap or swipe the other phone.")+"\n\nPinch zooms your local view. Two-finger dragging moves the enlarged view. These gestures are not sent to the other phone.\n\nFit shows the whole phone. Fill width enlarges it to your screen’s width.\n\n"+controlText+"\n\nEnd always stops the session.").setPositiveButton("Got it",null).show();}

  /**
   * Central refresh, called on every state change: it works out the next screen, forces a rebuild
   * when the facts a screen was built from changed, and then updates the status text.
   */
  @Override public void update() {
    if (isFinishing()||body==null) return; HelpHost host=HelpRuntime.host; HelpClient client=HelpRuntime.client;
    // A text dialog left open for a replaced client or input scope is closed before any rebuild.
    if (textDialog!=null&&(client!=textClient||textClient==null||textClient.inputScope()!=textScope))dismissText();
    // A role is inferred from an existing host or client when none was chosen.
    if(choice.isEmpty()){if(host!=null)choice="receive";else if(client!=null)choice="help";}
    String next=HelpFlow.screen(host!=null,host==null?"":host.state(),HelpRuntime.preparing,client!=null,
        client!=null&&client.connected(),capturePending,choice);
    HelpPermissionGuide.Stage setupStage=setupStage();
    if(setupHost!=null&&setupStage==HelpPermissionGuide.Stage.STALE)clearSetup();
    // While a setup is parked, the approval screen is replaced by the control setup screen that
    // matches readiness.
    if(next.equals("approve")&&setupHost!=null)next=setupStage==HelpPermissionGuide.Stage.NEEDS_CONTROL_PERMISSION?"permission_blocked":"permission_ready";
    // Clearing screen forces a rebuild when the approval request or control readiness changed, or
    // when the sharing screen's audio state no longer matches the host.
    if(next.equals("approve")&&(approvalHost!=host||!Objects.equals(approvalRequest,HelpRuntime.request)||approvalControlReady!=(PhoneInput.instance!=null)))screen="";if(next.equals("sharing")&&(sharingAudio!=host.audioAllowed()||sharingAudioFailed!=host.audioFailed()))screen="";
    if(next.equals("invite")&&displayedHost!=host)screen="";
    // The viewer is rebuilt when the client, its connection scope, its control right or its audio
    // right changed, since its buttons and input scope depend on all four.
    if(next.equals("viewer")&&(client!=viewerClient||client.connectionScope()!=viewerScope||client.controls()!=viewerControl||client.audioAllowed()!=viewerAudio))screen="";
    if (!next.equals(screen)) {
      reset(next);
      if (next.equals("home")) {
        label("PHONE HELP", 28); label("What would you like to do?", 20);
        button("Get help with this phone", this::beginReceive);
        button("Help someone · scan code", this::scan);
        button("Paste an invitation you received", this::paste);
        button("Back to my devices", this::finish);
      } else if (next.equals("invite")) {
        label("SHOW THIS CODE", 26); label("Have the person helping you scan this code. Or send them the invitation.",18);
        invitationClock=label("Checking code…",16);
        showQr(host); sendInvitation=button("Send invitation",this::share);
        button("Create new code",this::beginReceive); button("Connection details",this::details); status=label(HelpRuntime.status,14); button("Cancel",this::end);
      } else if (next.equals("approve")) {
        // The facts this approval screen depends on are recorded for the comparison at the top of
        // update().
        approvalHost=host; approvalRequest=HelpRuntime.request; approvalControlReady=PhoneInput.instance!=null;
        label("SOMEONE WANTS TO HELP", 25); label(HelpRuntime.helper==null?"A helper is requesting access.":HelpRuntime.helper, 20);
        label("Only approve the person you invited. Compare this code on both phones:", 16); label(code(HelpRuntime.pin),20);
        label("Viewing: Android will ask you to approve screen sharing.\nPhone control: "+(PhoneInput.instance!=null?"Ready":"Needs setup; viewing still works without it"),15);
        // Host and request are captured now, so the buttons act on the request shown even if
        // HelpRuntime moves on; approve() then checks that it is still pending.
        final HelpHost approvedHost=host;final String approvedRequest=HelpRuntime.request;audioChoice(host,approvedRequest);
        button("Allow viewing",()->approve(approvedHost,approvedRequest,false));
        button("Allow control",()->approve(approvedHost,approvedRequest,true));
        button("Decline",this::end); label("Android will also ask you to approve screen sharing.", 14);
      } else if (next.equals("permission_blocked") || next.equals("permission_ready")) {
        final HelpHost pendingHost=setupHost;final String pendingId=setupRequest;boolean ready=next.equals("permission_ready");
        label(ready?"CONTROL SETUP READY":"SET UP PHONE CONTROL",25);
        label("This phone is receiving help. The other phone is waiting for you.",18);
        label("Viewing: available after Android’s screen-sharing approval.\nPhone control: "+(ready?"Accessibility service is available.":"enable Kosmo Remote in Android Accessibility."),16);
        audioChoice(pendingHost,pendingId);
        if(ready){
          label("No access has been granted yet. Choose Allow control below, then approve Android screen sharing.",16);
          button("Allow control · continue",()->approve(pendingHost,pendingId,true));
        }else{
          button("Open Accessibility",()->openControlSettings(false));
          button("Android says access was denied?",this::restrictedSettingsHelp);
          button("I enabled it · check again",()->{syncSetupStatus();screen="";update();if(PhoneInput.instance==null)Toast.makeText(this,"Control access is not enabled yet. You can still allow viewing.",Toast.LENGTH_LONG).show();});
        }
        button("Allow viewing instead",()->approve(pendingHost,pendingId,false));
        button("Back to the request",this::returnToRequest);
        button("Decline and end",this::end);
      } else if (next.equals("sharing")) {
        // The audio state is recorded so update() rebuilds this screen when it changes.
        sharingAudio=host.audioAllowed();sharingAudioFailed=host.audioFailed();
        label("YOUR SCREEN IS SHARED", 25);label(host.audioFailed()?"Device audio is unavailable. Screen sharing continues.":host.audioAllowed()?"Video sound sharing is on · media playback only":"Video sound sharing is off",14); status=label(HelpRuntime.status, 18);
        // Revoking control keeps sharing running; clearing screen rebuilds without this button.
        if(host!=null&&host.controlAllowed())button("Stop control · keep viewing",()->{HelpHost h=HelpRuntime.host;if(h!=null)h.revokeControl();screen="";update();});
        button("End session", this::end);
      } else if (next.equals("viewer")) {
        // A player is created only when audio is allowed and has not already failed for this
        // client. Its failure callback runs on the UI thread and acts only if the viewer and
        // generation are unchanged: it marks the client failed, closes the player and disables the
        // sound button.
        viewerClient=client;viewerScope=client.connectionScope();final Object scope=viewerScope;viewerControl=client.controls();viewerAudio=client.audioAllowed();if(viewerAudio&&audioFailureClient!=client){final long generation=playerGeneration;final HelpClient failureClient=client;audioPlayer=new RemoteAudioPlayer(message->ui.post(()->{if(viewerClient==failureClient&&playerGeneration==generation){audioFailureClient=failureClient;if(audioPlayer!=null){audioPlayer.close();audioPlayer=null;}if(soundButton!=null)soundButton.setEnabled(false);if(status!=null)status.setText("Device audio is unavailable. Screen sharing continues.");}}));audioPlayer.setMuted(soundMuted);}status=label(HelpRuntime.status, 11); status.setMaxLines(1); status.setEllipsize(TextUtils.TruncateAt.END);
        remote = new RemoteView(this, new RemoteView.HelpSink() {
          // Remote touches are accepted only while resumed and while this client and scope are
          // still current.
          @Override public boolean controls(){return resumed&&HelpRuntime.client==client&&client.inputScope()==scope&&scope!=null;}
          @Override public void pointer(String a,double x,double y){if(resumed)try{HelpRuntime.input(client,scope,HelpHost.message("phone.pointer").put("action",a).put("x",x).put("y",y));}catch(Exception ignored){}}
          // A long press is sent as a gesture that starts and ends at the same point, with its
          // duration clamped to 600 to 1000 ms: 300 becomes 600, and 1500 becomes 1000.
          @Override public void press(double x, double y, long duration) { if (!resumed) return; try { HelpRuntime.input(client, scope, HelpHost.message("phone.gesture").put("x",x).put("y",y).put("x2",x).put("y2",y).put("duration", Math.max(600, Math.min(1000, duration)))); } catch (Exception ignored) {} }
          // Returns 0 once this client is no longer the current one.
          @Override public long rtt() { return HelpRuntime.client==client?client.rtt():0; }
          @Override public void send(JSONObject message) { HelpRuntime.send(client, scope, message); }
          // Stats from a replaced viewer are dropped.
          @Override public void stats(String v){if(viewerClient==client&&viewerScope==scope&&HelpActivity.this.stats!=null)HelpActivity.this.stats.setText(v);}
        });
        // Without control rights the view starts in local move mode, so touches only pan.
        if(!client.controls())remote.setMoveView(true);
        body.addView(remote, new LinearLayout.LayoutParams(-1, 0, 1f));
        stats=label("",10); stats.setMaxLines(1); stats.setEllipsize(TextUtils.TruncateAt.END); LinearLayout row=toolRow();
        toolButton(row,"Fit",()->{if(remote!=null)remote.fitScreen();});
        toolButton(row,"Fill width",()->{if(remote!=null)remote.fillWidth();});
        toolButton(row,"Zoom +",()->{if(remote!=null)remote.zoom(1.4f);});
        toolButton(row,"Zoom −",()->{if(remote!=null)remote.zoom(1f/1.4f);});
        if(client.controls()){
          LinearLayout controlRow=toolRow();
          // Toggles between panning locally and sending touches; the label names the mode a tap
          // switches to.
          inputMode=toolButton(controlRow,"Move view",()->{if(remote!=null){remote.setMoveView(!remote.movingView());inputMode.setText(remote.movingView()?"Control phone":"Move view");}});
          toolButton(controlRow,"Back",()->action(client,scope,"back"));toolButton(controlRow,"Home",()->action(client,scope,"home"));
          /* Typing opens only when explicitly requested. */
          toolButton(controlRow,"Text",()->text(client,scope));
        }
        LinearLayout row2=toolRow();
        if(viewerAudio){
          // Toggling updates both the stored state and the player, so a player created later
          // starts with the same mute.
          soundButton=toolButton(row2,"",()->{soundMuted=!soundMuted;if(audioPlayer!=null)audioPlayer.setMuted(soundMuted);updateSoundButton();});
          // Dimmed and disabled when audio has already failed for this client.
          updateSoundButton();soundButton.setEnabled(audioFailureClient!=client);soundButton.setAlpha(audioFailureClient==client?.45f:1f);
        }
        toolButton(row2,"Help",this::gestures);
        toolColors(toolButton(row2,"End session",()->end(client)),ComicStyle.RED,TEXT);
      } else if (next.equals("error")) {
        label("COULDN'T CONNECT", 26); status=label(HelpRuntime.status, 18);
        // The recovery offered depends on the role: the receiver creates a new code, while the
        // helper scans or pastes a fresh one.
        if(HelpInvitationUi.recovery(choice)==HelpInvitationUi.Recovery.CREATE_INVITATION){label("This phone is receiving help. Create a code here, then let the helper scan or open it.",16);button("Try creating code again",this::beginReceive);}
        else{label("This phone is helping someone. Ask the other phone to create a fresh invitation.",16);button("Scan a fresh invitation",this::scan);button("Paste an invitation you received",this::paste);}
        button("Connection details",this::details);
        button("Copy connection details", this::copyDiagnostics);
        button("Back to Phone help", this::end);
      } else {
        // Shared waiting screen for capture, preparing and connecting, with the identity code
        // shown only when a pin of usable length exists.
        label(next.equals("capture")?"APPROVE ANDROID SCREEN SHARING":next.equals("preparing")?"CREATING YOUR CODE":"CONNECTING",25); status=label(HelpRuntime.status, 18);
        body.addView(new ProgressBar(this)); String fingerprint=code(HelpRuntime.pin);
        if(!fingerprint.isEmpty())label("Your identity code: "+fingerprint,14);
        label("Keep both phones in Kosmo Remote. The other person must approve before you can see their screen.",16);
        button("Connection details",this::details);
        button("Cancel", this::end);
      }
    }
    // Runs on every update, not only after a rebuild, so the countdown resumes after changes.
    if(next.equals("invite"))startInvitationRefresh();
    // For a viewer whose audio failed, the failure note replaces the runtime status.
    if (status != null) status.setText(next.equals("viewer")&&audioFailureClient==client ? "Device audio is unavailable. Screen sharing continues." : HelpRuntime.status);
    /* Suspend the remote view while the viewer is not connected. */
    if (remote!=null && (client==null||!client.connected())) remote.suspend();
  }

  /**
   * Reads the volatile player once and offers the packet only while resumed, with the same client
   * still the viewer, connected and allowed audio.
   */
  @Override public void audio(AudioPacket packet){RemoteAudioPlayer player=audioPlayer;HelpClient client=HelpRuntime.client;if(resumed&&player!=null&&client==viewerClient&&client!=null&&client.connected()&&client.audioAllowed())player.offer(packet);}
  /**
   * The field is copied to a local first, so a concurrent reset cannot null it between the check
   * and the call.
   */
  @Override public void video(VideoPacket packet) { RemoteView r=remote; if(r!=null) r.video(packet); }
  /**
   * Back ends any session before leaving the activity.
   */
  @Override public void onBackPressed() {HelpRuntime.end(); super.onBackPressed(); }
}
