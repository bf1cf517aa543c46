/*
 * Tests the UniImport plugin: its school list, the import dialog that opens a school's page, the
 * scripts injected into it and the messages that page sends back. open() starts a session and
 * pumps until the dialog's WebView is attached, without waiting for the reply, which comes only
 * when the session ends. page() acts as the page's script and gives back the last script the
 * plugin evaluated in the page. asset() reads shipped files, so the expectations follow the
 * bundled assets.
 */
package com.ralleren.qingjian.uniimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralleren.qingjian.AppHost.error;
import static org.robolectric.Shadows.shadowOf;

import com.ralleren.qingjian.AppHost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UniImportTest {

    private static final String URL = "https://jw.example.edu.cn/kb";
    private AppHost host;

    @Before
    public void start() {
        host = AppHost.start();
    }

    private String open(String url, String scriptId) throws Exception {
        String id = host.post("UniImport", "open", new JSONObject().put("url", url).put("scriptId", scriptId));
        // Gives up after 500 rounds of pump plus 10 ms and returns the id either way.
        for (int i = 0; i < 500 && (host.page() == null || !host.page().isAttachedToWindow()); i++) {
            host.pump();
            Thread.sleep(10);
        }
        return id;
    }

    /** The page's script calls action with these arguments. */
    private String page(String action, String callbackId, Object... kv) throws Exception {
        JSONObject args = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        // The payload is sent as a JSON string, not as a nested object; org.json drops a key put
        // with null, so a null callbackId sends no callbackId.
        host.pagePost(new JSONObject().put("action", action).put("payload", args.toString()).put("callbackId", callbackId));
        return last();
    }

    private String asset(String path) throws Exception {
        try (InputStream in = host.activity.getAssets().open("uniimport/" + path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void listSchoolsAnswersTheShippedList() throws Exception {
        JSONObject r = host.call("UniImport", "listSchools", null);
        // The answer must match the schools array of the shipped file exactly.
        assertEquals(new JSONObject(asset("schools/schools.json")).getJSONArray("schools").toString(),
            r.getJSONObject("data").getJSONArray("schools").toString());
    }

    @Test
    public void importInjectsTheScriptsAndResolvesWithAllThePageSaved() throws Exception {
        String call = open(URL, "generic");
        assertEquals(URL, shadowOf(host.page()).getLastLoadedUrl());
        // Tapping the run button is what starts the injection.
        assertTrue(host.tap("执行导入"));
        assertTrue("asks the page for jQuery", host.pageAnswer("\"false\""));
        List<String> js = host.pageScripts();
        // Three scripts in order: the bridge init first and the adapter last; the middle one is
        // not checked here.
        assertEquals(3, js.size());
        assertEquals(asset("bridge_init.js"), js.get(0));
        assertEquals(asset("adapters/generic_table.js"), js.get(2));

        JSONArray a = new JSONArray("[{\"name\":\"高等数学\",\"teacher\":\"王老师\",\"position\":\"A101\",\"day\":1,"
            + "\"startSection\":1,\"endSection\":2,\"weeks\":[1,2,3]}]");
        assertEquals("window._shiguangNativeCallback(\"1\", true, true);",
            page("saveImportedCourses", "1", "coursesJsonString", a.toString()));
        // Missing fields get defaults, as checked below: empty teacher and position, endSection
        // equal to startSection, and weeks [1].
        page("saveImportedCourses", "2", "coursesJsonString", "[{\"name\":\"体育\",\"day\":5,\"startSection\":7}]");
        page("saveCourseConfig", "3", "configJsonString", "{\"semesterStartDate\":\"2026-09-01\"}");
        // The one time slot is numbered 1 in the result.
        page("savePresetTimeSlots", "4", "timeSlotsJsonString", "[{\"startTime\":\"08:00\",\"endTime\":\"08:45\"}]");
        // Completion carries no callbackId, and the open call settles with everything saved before
        // it.
        page("notifyTaskCompletion", null);

        JSONObject data = host.reply(call, 5000).getJSONObject("data");
        JSONArray courses = data.getJSONArray("courses");
        assertEquals(a.getJSONObject(0).toString(), courses.getJSONObject(0).toString());
        assertEquals("{\"name\":\"体育\",\"teacher\":\"\",\"position\":\"\",\"day\":5,\"startSection\":7,\"endSection\":7,\"weeks\":[1]}",
            courses.getJSONObject(1).toString());
        assertEquals("2026-09-01", data.getJSONObject("config").getString("semesterStartDate"));
        assertEquals("[{\"number\":1,\"startTime\":\"08:00\",\"endTime\":\"08:45\"}]", data.getJSONArray("timeSlots").toString());
        // The "generic" scriptId maps to this adapter name.
        assertEquals("其他学校（通用表格课表）", data.getString("adapterName"));
    }

    @Test
    public void dialogsAnswerThePageThroughTheCallback() throws Exception {
        // "generic_table" is also an accepted scriptId.
        open(URL, "generic_table");
        page("showAlert", "a", "titleText", "提示", "contentText", "确认导入？", "confirmText", "好的");
        assertTrue(host.tap("好的"));
        // The alert's confirm button carries confirmText, and tapping it answers true.
        assertEquals("window._shiguangNativeCallback(\"a\", true, true);", last());

        page("showPrompt", "b", "titleText", "学号", "defaultText", "2024001");
        assertTrue(host.tap("确定"));
        // Confirming the prompt answers the default text as a quoted string.
        assertEquals("window._shiguangNativeCallback(\"b\", true, \"2024001\");", last());

        // A validator's text means the input is refused: a toast, and the prompt asks again.
        page("showPrompt", "c", "titleText", "学号", "defaultText", "x", "validatorJsFunction", "check");
        assertTrue(host.tap("确定"));
        // The plugin runs the named validator on the input in the page; a non-empty answer is
        // shown as a toast and the prompt returns, while an empty answer accepts the input.
        assertTrue(last(), last().contains("String(check(\"x\"))"));
        host.pageAnswer("\"学号应为数字\"");
        assertEquals("学号应为数字", ShadowToast.getTextOfLatestToast());
        assertTrue("the prompt is shown again", host.tap("确定"));
        host.pageAnswer("\"\"");
        assertEquals("window._shiguangNativeCallback(\"c\", true, \"x\");", last());

        page("showSingleSelection", "e", "titleText", "学期", "itemsJsonString", "[\"上\",\"下\"]", "defaultSelectedIndex", 1);
        assertTrue(host.tap("确定"));
        // Confirming without a change answers the default index, 1.
        assertEquals("window._shiguangNativeCallback(\"e\", true, 1);", last());

        // This action is rejected at once, with false and a message object.
        assertEquals("window._shiguangNativeCallback(\"f\", false, {message:\"当前版本不支持导入组合作息方案\"});",
            page("saveComboSchedule", "f"));
    }

    private String last() {
        List<String> js = host.pageScripts();
        // Gives null when the page has had no scripts.
        return js.isEmpty() ? null : js.get(js.size() - 1);
    }

    @Test
    public void openRejectsBadRequestsACloseAndAnImportWithoutCourses() throws Exception {
        // A missing url, a missing scriptId and an unknown script each reject before any dialog
        // opens.
        assertEquals("请输入教务系统网址", error(host.call("UniImport", "open", new JSONObject().put("scriptId", "generic"))));
        assertEquals("未选择教务系统类型", error(host.call("UniImport", "open", new JSONObject().put("url", URL))));
        assertEquals("读取适配脚本失败：找不到适配脚本「nope」",
            error(host.call("UniImport", "open", new JSONObject().put("url", URL).put("scriptId", "nope"))));

        String first = open(URL, "generic");
        // Only one session may run at a time.
        assertEquals("已经有一个导入会话在进行中",
            error(host.call("UniImport", "open", new JSONObject().put("url", URL).put("scriptId", "generic"))));
        assertTrue(host.tap("关闭"));
        // Closing the dialog rejects the waiting open call.
        assertEquals("已取消", error(host.reply(first, 5000)));

        String second = open(URL, "generic");
        page("notifyTaskCompletion", null);
        // Completing without any saved course rejects the call.
        assertEquals("没有导入任何课程", error(host.reply(second, 5000)));
    }
}
