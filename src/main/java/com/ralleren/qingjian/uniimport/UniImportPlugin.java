/*
 * Runs a course-import session for a Capacitor web app. open() checks the request, finds an
 * adapter script in the bundled assets and shows a full-screen dialog holding a WebView, where the
 * user signs in and opens the timetable page. Pressing the import button injects a bridge script,
 * jQuery if the page lacks it, and then the adapter. The page sends JSON requests through a
 * JavaScript interface; handleAction answers them with native dialogs or stores courses, config
 * and time slots. notifyTaskCompletion builds the result, and dismiss() settles the single pending
 * PluginCall and tears down the dialog and WebView.
 */
package com.ralleren.qingjian.uniimport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UniImport —— 课程导入功能的 Java 原生侧。
 *
 * 工作流程：
 *   1. web 侧调 open()，本插件从 assets 读取适配脚本并弹出 Dialog 内的 WebView。
 *   2. 用户在 WebView 中登录教务系统、打开课表页，点击"执行导入"。
 *   3. 本插件把 bridge_init.js、（页面缺少时的）jQuery 和适配脚本依次注入到当前页面，
 *      页面脚本通过 _shiguangNativeBridge.postMessage(JSON) 调用本插件。
 *   4. UI / 输入类操作（alert、prompt 等）用原生对话框应答，并以 _shiguangNativeCallback(id, ok, value) 回调。
 *   5. savePresetTimeSlots / saveCourseConfig / saveImportedCourses 收集数据，
 *      notifyTaskCompletion 时把结果 resolve 给 web 侧。
 */
@CapacitorPlugin(name = "UniImport")
public class UniImportPlugin extends Plugin {

  /**
   * Root folder inside the app's assets; every path passed to readAsset is built under it.
   */
  private static final String ASSET_DIR = "uniimport";

  // 已从 assets 读入内存的脚本
  private String bridgeInitSrc;
  /**
   * Null when jquery.min.js cannot be read; injectAdapter then skips the jQuery step.
   */
  private String jquerySrc;
  private String adapterSrc;
  /**
   * Used as the dialog title and returned as adapterName in the result; loadAssets overwrites it
   * only when a lookup finds a matching entry.
   */
  private String adapterName = "教务系统";

  // 运行时状态
  private PluginCall pending;
  /**
   * Non-null while a session is open; open() rejects new calls until dismiss() clears it.
   */
  private Dialog dialog;
  private WebView web;
  /**
   * Prevents a second injection while one is running; cleared on every page load and 1500 ms after
   * the adapter is evaluated.
   */
  private boolean scriptInjected = false;
  /**
   * Set by dismiss(); makes postMessage drop late messages and completeTask do nothing. open()
   * resets it for the next session.
   */
  private boolean finished = false;

  // 收集到的学校数据
  private final List<JSONObject> importedCourses = new ArrayList<>();
  /**
   * Replaced whole by each saveCourseConfig; completeTask reads only semesterStartDate from it.
   */
  private JSONObject courseConfig;          // { semesterStartDate: ... }
  /**
   * Replaced whole by each savePresetTimeSlots, not merged.
   */
  private JSONArray presetTimeSlots;        // [{number,startTime,endTime}]

  @PluginMethod
  public void open(PluginCall call) {
    // Missing keys default to "", so the emptiness checks below reject them.
    String url = call.getString("url", "");
    String adapterId = call.getString("scriptId", "");
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("没有可用的 Activity");
      return;
    }
    if (url == null || url.trim().isEmpty()) {
      call.reject("请输入教务系统网址");
      return;
    }
    if (adapterId == null || adapterId.trim().isEmpty()) {
      call.reject("未选择教务系统类型");
      return;
    }
    if (pending != null) {
      call.reject("已经有一个导入会话在进行中");
      return;
    }
    try {
      // Assets are loaded before pending is set, so a read failure rejects this call without
      // marking a session as open.
      loadAssets(adapterId.trim());
    } catch (Exception e) {
      call.reject("读取适配脚本失败：" + e.getMessage());
      return;
    }
    pending = call;
    scriptInjected = false;
    finished = false;
    // Clears data from any earlier session so its courses can't leak into this result.
    importedCourses.clear();
    courseConfig = null;
    presetTimeSlots = null;

    final String targetUrl = url.trim();
    // Dialog and WebView are views, so they are built on the main thread.
    activity.runOnUiThread(() -> showDialog(activity, targetUrl));
  }

  @PluginMethod
  public void listSchools(PluginCall call) {
    try {
      String data = readAsset(ASSET_DIR + "/schools/schools.json");
      JSONObject root = new JSONObject(data);
      JSObject out = new JSObject();
      out.put("schools", root.optJSONArray("schools"));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("读取学校清单失败：" + e.getMessage());
    }
  }

  /**
   * Resolves the adapter in two steps. It first looks in schools/schools.json for an entry whose
   * id matches: "script" gives schools/<script>, otherwise "g" gives <g>.js at the asset root. For
   * example, g "abc" reads uniimport/abc.js. If that yields no path, it falls back to
   * adapters.json. Any failure while reading schools.json is ignored, but failures in
   * adapters.json, the adapter or bridge_init.js propagate to open().
   */
  private void loadAssets(String adapterId) throws Exception {
    String scriptPath = null;
    try {
      JSONObject schoolsJson = new JSONObject(readAsset(ASSET_DIR + "/schools/schools.json"));
      JSONArray schools = schoolsJson.optJSONArray("schools");
      if (schools != null) {
        for (int i = 0; i < schools.length(); i++) {
          JSONObject school = schools.optJSONObject(i);
          if (school == null || !adapterId.equals(school.optString("id"))) continue;
          String directScript = school.optString("script", "");
          String group = school.optString("g", "");
          // A matching entry with neither key leaves scriptPath null, and the loop still breaks,
          // so the adapters.json lookup runs.
          if (!directScript.isEmpty()) scriptPath = "schools/" + directScript;
          else if (!group.isEmpty()) scriptPath = group + ".js";
          // Prefers "sub", then "name", then the raw id.
          adapterName = school.optString("sub", school.optString("name", adapterId));
          break;
        }
      }
    } catch (Exception ignored) {}

    if (scriptPath == null || scriptPath.isEmpty()) {
      JSONObject manifest = new JSONObject(readAsset(ASSET_DIR + "/adapters.json"));
      JSONArray adapters = manifest.optJSONArray("adapters");
      if (adapters != null) {
        for (int i = 0; i < adapters.length(); i++) {
          JSONObject adapter = adapters.optJSONObject(i);
          if (adapter != null && adapterId.equals(adapter.optString("id"))) {
            scriptPath = adapter.optString("script", "");
            adapterName = adapter.optString("name", adapterId);
            break;
          }
        }
      }
    }
    // Reached when neither manifest lists the id; open() turns this into a rejection that includes
    // the id.
    if (scriptPath == null || scriptPath.isEmpty()) {
      throw new Exception("找不到适配脚本「" + adapterId + "」");
    }
    adapterSrc = readAsset(ASSET_DIR + "/" + scriptPath);
    bridgeInitSrc = readAsset(ASSET_DIR + "/bridge_init.js");
    // jQuery is optional; a missing file only disables the fallback injection.
    try {
      jquerySrc = readAsset(ASSET_DIR + "/jquery.min.js");
    } catch (Exception e) {
      jquerySrc = null;
    }
  }

  /**
   * Reads a UTF-8 asset line by line and appends '\n' after each line. CRLF endings therefore
   * become LF, the text always ends with a newline unless the file is empty (which gives ""), and
   * a missing asset throws.
   */
  private String readAsset(String path) throws Exception {
    StringBuilder sb = new StringBuilder();
    BufferedReader br = null;
    InputStream is = null;
    try {
      is = getContext().getAssets().open(path);
      br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line).append('\n');
      }
    } finally {
      if (br != null) try { br.close(); } catch (Exception ignored) {}
      if (is != null) try { is.close(); } catch (Exception ignored) {}
    }
    return sb.toString();
  }

  // ── Dialog + WebView ──

  private void showDialog(Activity activity, String startUrl) {
    // Lays out a vertical column: a title bar with the adapter name and two buttons, a tip strip,
    // then the WebView taking all remaining height.
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFFFFFFFF);

    // 顶栏：标题 + 执行导入 + 关闭
    LinearLayout bar = new LinearLayout(activity);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor(0xFF1F6F63);
    int pad = dp(10);
    bar.setPadding(pad, pad, pad, pad);

    TextView title = new TextView(activity);
    title.setText(adapterName);
    title.setTextColor(0xFFFFFFFF);
    title.setTextSize(16);
    // Zero width with weight 1 lets the title take the leftover width and pushes both buttons to
    // the right edge.
    bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    Button execBtn = new Button(activity);
    execBtn.setText("执行导入");
    execBtn.setAllCaps(false);
    bar.addView(execBtn);

    Button closeBtn = new Button(activity);
    closeBtn.setText("关闭");
    closeBtn.setAllCaps(false);
    bar.addView(closeBtn);

    root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // 提示条
    final TextView tip = new TextView(activity);
    tip.setText("请先登录教务系统，并打开课表页面，然后点「执行导入」");
    tip.setTextSize(12);
    tip.setPadding(pad, dp(8), pad, dp(8));
    tip.setBackgroundColor(0xFFEFEFEF);
    root.addView(tip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // WebView
    web = new WebView(activity);
    WebSettings s = web.getSettings();
    // JavaScript must be on for evaluateJavascript and the bridge interface to have any effect.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    // CookieManager is process-wide, so this enables cookies for every WebView in the app, plus
    // third-party cookies for this one.
    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(web, true);

    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      // Every navigation, including redirects after login, gives a fresh page without the bridge,
      // so the guard is released here so the button works again.
      @Override
      public void onPageFinished(WebView view, String url) {
        // 页面加载完成（含登录后的跳转），标记为"可注入"状态。实际注入在点「执行导入」时做。
        scriptInjected = false;
        if (tip != null) tip.setText("已打开页面：" + hostOf(url) + "　打开课表页后点「执行导入」");
      }
    });
    // The page scripts call this name; dismiss() removes it before destroying the WebView.
    web.addJavascriptInterface(new NativeBridge(), "_shiguangNativeBridge");
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    dialog.setContentView(root);
    Window win = dialog.getWindow();
    if (win != null) {
      win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      win.setBackgroundDrawableResource(android.R.color.white);
    }
    // Outside taps are ignored so a stray touch can't end the session; the only exits are the
    // close button, back, cancel and completion.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(d -> dismiss(null, "已取消"));
    dialog.setOnKeyListener((d, keyCode, event) -> {
      // Acting only on ACTION_UP gives one dismiss per press; returning true consumes the key so
      // the dialog doesn't also cancel itself.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        dismiss(null, "已取消");
        return true;
      }
      return false;
    });
    dialog.show();
    // 显示后再设一次尺寸，确保占满
    if (win != null) win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // The tip view is passed in so injectAdapter can report progress in it.
    execBtn.setOnClickListener(v -> injectAdapter(tip));
    closeBtn.setOnClickListener(v -> dismiss(null, "已取消"));

    web.loadUrl(startUrl);
  }

  /**
   * Shows just the host of an absolute http URL in the tip; a URL with no host or one URI can't
   * parse is shown whole, and null gives "".
   */
  private String hostOf(String url) {
    if (url == null) return "";
    try {
      URI u = URI.create(url);
      return u.getHost() != null ? u.getHost() : url;
    } catch (Exception e) {
      return url;
    }
  }

  /** 注入 bridge + 适配脚本，由用户在课表页点击"执行导入"触发 */
  private void injectAdapter(TextView tip) {
    // Injects in a fixed order. The bridge runs first, then a probe checks for jQuery. If it is
    // missing and a bundled copy exists, jQuery is evaluated and the adapter follows 120 ms later;
    // otherwise the adapter follows after 60 ms. The guard is cleared 1500 ms after the adapter
    // runs. For example, a page without jQuery gets the adapter about 120 ms after the probe
    // answers, and the button works again about 1620 ms after that.
    if (web == null) return;
    if (scriptInjected) {
      toast("导入已在进行中，请稍候");
      return;
    }
    scriptInjected = true;
    if (tip != null) tip.setText("正在执行导入脚本…");
    web.evaluateJavascript(bridgeInitSrc, null);

    // evaluateJavascript hands back the result JSON-encoded, so 'true' arrives quoted and is
    // unquoted before comparing.
    web.evaluateJavascript("(function(){try{return ((typeof window.jQuery!=='undefined'&&window.jQuery.fn)||(typeof window.$!=='undefined'&&window.$.fn))?'true':'false';}catch(e){return 'false';}})()", value -> {
      boolean jQueryReady = "true".equals(unquote(value));
      Runnable injectAdapter = () -> {
        // The dialog may have been dismissed during the delay, leaving web null.
        if (web == null) return;
        web.evaluateJavascript(adapterSrc, null);
        // 释放标志，允许用户重试
        web.postDelayed(() -> scriptInjected = false, 1500);
      };
      if (!jQueryReady && jquerySrc != null && !jquerySrc.isEmpty()) {
        web.evaluateJavascript(jquerySrc, null);
        web.postDelayed(injectAdapter, 120);
      } else {
        web.postDelayed(injectAdapter, 60);
      }
    });
  }

  // ── JS → 原生 桥接 ──

  /** 供页面脚本调用的入口：{action, payload, callbackId} */
  private class NativeBridge {
    /**
     * Called on a WebView background thread, not the main thread, which is why handleAction posts
     * UI work through runOnUiThread.
     */
    @JavascriptInterface
    public void postMessage(String message) {
      if (message == null || finished) return;
      try {
        // A message that isn't valid JSON is caught and dropped, and no callback is sent.
        JSONObject req = new JSONObject(message);
        final String action = req.optString("action", "");
        // A missing callbackId becomes null, and resolveCallback and rejectCallback then do
        // nothing.
        final String callbackId = req.optString("callbackId", null);
        // payload is itself a JSON string nested in the message; a missing, null or malformed
        // payload becomes an empty object, so every later optString default applies.
        String payloadStr = req.isNull("payload") ? null : req.optString("payload");
        JSONObject payload = new JSONObject();
        if (payloadStr != null && !payloadStr.isEmpty()) {
          try { payload = new JSONObject(payloadStr); } catch (Exception ignored) {}
        }
        handleAction(action, callbackId, payload);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Routes one bridge request. Dialog actions need an Activity and reply when the user acts. The
   * save actions parse their JSON-string field and reply at once. showToast and
   * notifyTaskCompletion never reply, and unknown actions are rejected only when the page supplied
   * a callbackId.
   */
  private void handleAction(String action, String callbackId, JSONObject payload) {
    Activity activity = getActivity();
    switch (action) {
      case "showAlert": {
        if (activity == null) { rejectCallback(callbackId, "没有可用的界面"); return; }
        activity.runOnUiThread(() -> {
          // Confirm resolves true; the cancel button and back both resolve false. A button click
          // dismisses without cancelling, so each dialog sends exactly one callback.
          new AlertDialog.Builder(activity)
              .setTitle(payload.optString("titleText", "提示"))
              .setMessage(payload.optString("contentText", ""))
              .setCancelable(true)
              .setPositiveButton(payload.optString("confirmText", "确定"), (d, w) -> resolveCallback(callbackId, "true"))
              .setNegativeButton("取消", (d, w) -> resolveCallback(callbackId, "false"))
              .setOnCancelListener(d -> resolveCallback(callbackId, "false"))
              .show();
        });
        break;
      }
      case "showPrompt": {
        if (activity == null) { rejectCallback(callbackId, "没有可用的界面"); return; }
        activity.runOnUiThread(() -> showPromptDialog(activity, callbackId, payload));
        break;
      }
      case "showToast": {
        if (activity != null) {
          activity.runOnUiThread(() -> toast(payload.optString("message", "")));
        }
        break;
      }
      case "showSingleSelection": {
        if (activity == null) { rejectCallback(callbackId, "没有可用的界面"); return; }
        activity.runOnUiThread(() -> showSingleSelectionDialog(activity, callbackId, payload));
        break;
      }
      case "saveCourseConfig": {
        try {
          // A missing key parses "{}", which stores an empty config and still resolves true.
          courseConfig = new JSONObject(payload.optString("configJsonString", "{}"));
          resolveCallback(callbackId, "true");
        } catch (Exception e) {
          rejectCallback(callbackId, "课表配置解析失败：" + e.getMessage());
        }
        break;
      }
      case "savePresetTimeSlots": {
        try {
          presetTimeSlots = new JSONArray(payload.optString("timeSlotsJsonString", "[]"));
          resolveCallback(callbackId, "true");
        } catch (Exception e) {
          rejectCallback(callbackId, "节次时间解析失败：" + e.getMessage());
        }
        break;
      }
      case "saveImportedCourses": {
        try {
          // Appends rather than replaces, so repeated calls accumulate. Entries that aren't
          // objects are skipped: [{…}, 5, {…}] adds two courses.
          JSONArray arr = new JSONArray(payload.optString("coursesJsonString", "[]"));
          for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c == null) continue;
            importedCourses.add(c);
          }
          resolveCallback(callbackId, "true");
        } catch (Exception e) {
          rejectCallback(callbackId, "课程数据解析失败：" + e.getMessage());
        }
        break;
      }
      case "saveComboSchedule": {
        rejectCallback(callbackId, "当前版本不支持导入组合作息方案");
        break;
      }
      case "notifyTaskCompletion": {
        if (activity != null) {
          // Runs on the main thread because completeTask dismisses the dialog.
          activity.runOnUiThread(this::completeTask);
        }
        break;
      }
      default: {
        if (callbackId != null) rejectCallback(callbackId, "未知的操作：" + action);
      }
    }
  }

  /**
   * Resolves with the typed text as a JS string literal, or null on cancel. With a validator, its
   * source is called on the text inside the page; any non-empty result other than "false" or
   * "null" is shown as a toast, and the prompt reopens holding the same text. For example, a
   * result of "too short" reopens the prompt, false accepts the text, and a throw becomes '' and
   * accepts it.
   */
  private void showPromptDialog(Activity activity, String callbackId, JSONObject payload) {
    final EditText input = new EditText(activity);
    input.setInputType(InputType.TYPE_CLASS_TEXT);
    input.setText(payload.optString("defaultText", ""));
    String tip = payload.optString("tipText", "");
    if (!tip.isEmpty()) input.setHint(tip);
    int pad = dp(12);
    FrameLayout container = new FrameLayout(activity);
    container.setPadding(pad, pad, pad, 0);
    container.addView(input, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    final String validator = payload.optString("validatorJsFunction", "");
    new AlertDialog.Builder(activity)
        .setTitle(payload.optString("titleText", "请输入"))
        .setView(container)
        .setCancelable(true)
        .setPositiveButton("确定", (d, w) -> {
          String val = input.getText().toString();
          if (validator == null || validator.trim().isEmpty()) {
            resolveCallback(callbackId, jsString(val));
            return;
          }
          // 让 WebView 执行校验函数（返回提示文本则视为校验失败）
          WebView wv = web;
          // When the WebView is already gone the value is accepted without validation.
          if (wv == null) { resolveCallback(callbackId, jsString(val)); return; }
          wv.evaluateJavascript("(function(){try{return String(" + validator + "(" + jsString(val) + "));}catch(e){return '';}})()", v -> {
            String err = unquote(v);
            if (err != null && !err.isEmpty() && !"false".equalsIgnoreCase(err) && !"null".equals(err)) {
              // 校验未通过：提示后带着刚输入的内容重新弹出输入框，直到通过或取消
              toast(err);
              // The payload is changed so the reopened dialog starts from what the user typed.
              try { payload.put("defaultText", val); } catch (Exception ignored) {}
              showPromptDialog(activity, callbackId, payload);
            } else {
              resolveCallback(callbackId, jsString(val));
            }
          });
        })
        .setNegativeButton("取消", (d, w) -> resolveCallback(callbackId, "null"))
        .setOnCancelListener(d -> resolveCallback(callbackId, "null"))
        .show();
  }

  /**
   * Resolves with the chosen index as a number literal, or null on cancel. An out-of-range default
   * falls back to 0: with 3 items and defaultSelectedIndex 5, item 0 is preselected, and
   * confirming without tapping resolves 0. Non-string items are turned into text by optString.
   */
  private void showSingleSelectionDialog(Activity activity, String callbackId, JSONObject payload) {
    String title = payload.optString("titleText", "请选择");
    int defaultIdx = payload.optInt("defaultSelectedIndex", -1);
    String[] items;
    try {
      JSONArray arr = new JSONArray(payload.optString("itemsJsonString", "[]"));
      items = new String[arr.length()];
      for (int i = 0; i < arr.length(); i++) items[i] = arr.optString(i, "");
    } catch (Exception e) {
      rejectCallback(callbackId, "选项列表解析失败");
      return;
    }
    if (items.length == 0) { rejectCallback(callbackId, "没有可选项"); return; }
    // A one-element array lets the click lambda update the selection.
    int[] chosen = new int[]{ defaultIdx >= 0 && defaultIdx < items.length ? defaultIdx : 0 };
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setSingleChoiceItems(items, chosen[0], (d, w) -> chosen[0] = w)
        .setCancelable(true)
        .setPositiveButton("确定", (d, w) -> resolveCallback(callbackId, String.valueOf(chosen[0])))
        .setNegativeButton("取消", (d, w) -> resolveCallback(callbackId, "null"))
        .setOnCancelListener(d -> resolveCallback(callbackId, "null"))
        .show();
  }

  // ── 回调回填到 WebView ──

  private void resolveCallback(String callbackId, String jsValue) {
    // jsValue is inserted as raw JS source, so callers pass ready literals such as "true", "null",
    // a number or a jsString result. Nothing is sent after the WebView is torn down.
    if (callbackId == null || web == null) return;
    runOnUi("window._shiguangNativeCallback(" + jsString(callbackId) + ", true, " + jsValue + ");");
  }

  private void rejectCallback(String callbackId, String message) {
    if (callbackId == null || web == null) return;
    // The failure value is an object whose message field holds the escaped text.
    runOnUi("window._shiguangNativeCallback(" + jsString(callbackId) + ", false, {message:" + jsString(message) + "});");
  }

  private void runOnUi(String js) {
    Activity activity = getActivity();
    if (activity == null) return;
    // web is read again when the task runs, so a dismiss in between makes this a no-op.
    activity.runOnUiThread(() -> {
      WebView wv = web;
      if (wv != null) {
        try { wv.evaluateJavascript(js, null); } catch (Exception ignored) {}
      }
    });
  }

  // ── 完成 / 关闭 ──

  /** 汇总收集到的数据，关闭对话框并以结果 resolve */
  private void completeTask() {
    // Maps each course to fixed fields with defaults: day 1, startSection 1, endSection equal to
    // startSection, and weeks [1]. credit appears only when present and not null. For example,
    // {name:"A", startSection:3} becomes day 1, sections 3–3, weeks [1]. With no courses the call
    // is rejected even if config or slots were saved.
    if (finished) return;
    if (importedCourses.isEmpty()) {
      dismiss(null, "没有导入任何课程");
      return;
    }
    // 组装结果：把课程数据交给 Capacitor -> web 侧
    JSObject result = new JSObject();
    JSArray coursesOut = new JSArray();
    for (JSONObject c : importedCourses) {
      JSObject o = new JSObject();
      o.put("name", c.optString("name", ""));
      o.put("teacher", c.optString("teacher", ""));
      o.put("position", c.optString("position", ""));
      o.put("day", c.optInt("day", 1));
      o.put("startSection", c.optInt("startSection", 1));
      o.put("endSection", c.optInt("endSection", c.optInt("startSection", 1)));
      JSONArray weeks = c.optJSONArray("weeks");
      JSArray wa = new JSArray();
      if (weeks != null) {
        for (int i = 0; i < weeks.length(); i++) wa.put(weeks.optInt(i, 1));
      } else {
        wa.put(1);
      }
      o.put("weeks", wa);
      // optDouble gives 0 when credit is present but not numeric.
      if (!c.isNull("credit")) o.put("credit", c.optDouble("credit", 0));
      coursesOut.put(o);
    }
    result.put("courses", coursesOut);
    if (courseConfig != null) {
      JSObject configOut = new JSObject();
      configOut.put("semesterStartDate", courseConfig.optString("semesterStartDate", ""));
      result.put("config", configOut);
    }
    if (presetTimeSlots != null && presetTimeSlots.length() > 0) {
      JSArray slotsOut = new JSArray();
      // A missing number falls back to the slot's position. Skipped entries still use an index, so
      // in [obj, 5, obj without number] the second output gets 3.
      for (int i = 0; i < presetTimeSlots.length(); i++) {
        JSONObject t = presetTimeSlots.optJSONObject(i);
        if (t == null) continue;
        JSObject o = new JSObject();
        o.put("number", t.optInt("number", i + 1));
        o.put("startTime", t.optString("startTime", ""));
        o.put("endTime", t.optString("endTime", ""));
        slotsOut.put(o);
      }
      result.put("timeSlots", slotsOut);
    }
    result.put("adapterName", adapterName);
    dismiss(result, null);
  }

  private void dismiss(JSObject result, String rejectReason) {
    // Set first so bridge messages arriving during teardown are dropped. Calling again is
    // harmless: the fields are already null and pending is empty, so nothing is settled twice.
    finished = true;
    if (dialog != null) {
      try { dialog.dismiss(); } catch (Exception ignored) {}
      dialog = null;
    }
    if (web != null) {
      try {
        web.stopLoading();
        web.removeJavascriptInterface("_shiguangNativeBridge");
        web.destroy();
      } catch (Exception ignored) {}
      web = null;
    }
    PluginCall c = pending;
    pending = null;
    if (c == null) return;
    if (result != null) {
      c.resolve(result);
    } else {
      // A null reason rejects with "已取消".
      c.reject(rejectReason == null ? "已取消" : rejectReason);
    }
  }

  // ── 工具 ──

  private void toast(String msg) {
    // Posts to the main thread because bridge handlers call this from a background thread; null or
    // empty messages show nothing.
    Activity activity = getActivity();
    if (activity == null) return;
    activity.runOnUiThread(() -> { if (msg != null && !msg.isEmpty()) Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show(); });
  }

  /** evaluateJavascript 返回值是 JSON 字符串，去掉外层引号并做最小反转义 */
  private String unquote(String jsResult) {
    if (jsResult == null || jsResult.equals("null")) return null;
    String t = jsResult.trim();
    if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
      t = t.substring(1, t.length() - 1);
      t = t.replace("\\\\", "\0");
      t = t.replace("\\\"", "\"").replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
      t = t.replace("\0", "\\");
    }
    return t;
  }

  /** 将 Java 字符串编码为 JS 字符串字面量 */
  private String jsString(String s) {
    if (s == null) return "null";
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '<': sb.append("\\u003c"); break;
        case '>': sb.append("\\u003e"); break;
        case '&': sb.append("\\u0026"); break;
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default:
          if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
          else sb.append(ch);
      }
    }
    sb.append('"');
    return sb.toString();
  }

  private int dp(int v) {
    // Scales by screen density and rounds: 10 at density 3.0 gives 30 px. It assumes an Activity
    // exists, which holds for the dialog-building callers.
    return Math.round(v * getActivity().getResources().getDisplayMetrics().density);
  }

  @Override
  protected void handleOnDestroy() {
    // Rejects any open session and destroys the WebView before the plugin goes away.
    dismiss(null, "页面已关闭");
    super.handleOnDestroy();
  }
}
