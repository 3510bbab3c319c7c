package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.BackendServer.fail;
import static backend.BackendServer.longOf;
import static backend.BackendServer.ok;
import static backend.BackendServer.page;
import static backend.BackendServer.parseLong;
import static backend.BackendServer.str;

/**
 * Part of the backend stand-in (not the real service): projects, their stage reports, comments on
 * reports and the problems adopted from them. Everything is kept in memory as JSON objects whose
 * keys are the app's field names (model/Project, httpservice/response/*).
 * <p>
 * Person ids are derived from the names the app sends: the first name of a comma-joined text
 * that matches a user gives the id, otherwise the id is null.
 */
class ProjectApi {
    private static final long DAY = 24L * 3600 * 1000;
    private static final String[] PROJECT_KEYS = {"id", "projectName", "promoterId", "promoterName",
            "introduce", "projectImages", "status", "newProjectLevel", "headId", "headName", "modaoUrl",
            "designLevel", "designAcceptorId", "designAcceptorName", "designAcceptorIsAdoptionSummary",
            "designTeam", "designReporterId", "designReporterName", "designReportTime", "designStartTime",
            "designEndTime", "developLevel", "developTeam", "developAcceptorId", "developAcceptorName",
            "developAcceptorIsAdoptionSummary", "onLineHeadId", "onLineHeadName",
            "onLineHeaderIsAdoptionSummary", "developReporterId", "developReporterName", "developReportTime",
            "developStartTime", "developEndTime", "onLineLevel", "onLineReporterId", "onLineReporterName",
            "onLineReportTime", "onLineTime", "offlineLevel", "offlineTime", "createTime", "updateTime",
            "newProject", "reporterStatus", "toTop", "lastReportTime", "numberOfProblems",
            "finishNumOfProblems"};
    /** Kept by the server, not taken from project/update. */
    private static final Set<String> COMPUTED = new LinkedHashSet<>(Arrays.asList("id", "createTime",
            "updateTime", "reporterStatus", "lastReportTime", "numberOfProblems", "finishNumOfProblems"));
    /** Name field → id field the app compares with the user id. */
    private static final String[][] NAME_IDS = {{"promoterName", "promoterId"}, {"headName", "headId"},
            {"designAcceptorName", "designAcceptorId"}, {"designReporterName", "designReporterId"},
            {"developAcceptorName", "developAcceptorId"}, {"developReporterName", "developReporterId"},
            {"onLineHeadName", "onLineHeadId"}, {"onLineReporterName", "onLineReporterId"}};

    private final BackendServer s;
    final List<JsonObject> projects = new ArrayList<>();
    final List<JsonObject> reports = new ArrayList<>();
    final List<JsonObject> comments = new ArrayList<>();
    final List<JsonObject> problems = new ArrayList<>();

    ProjectApi(BackendServer s) {
        this.s = s;
    }

    void register() {
        seed();
        s.route("/api/project/counts/get", this::counts);
        s.route("/api/project/list", this::list);
        s.route("/api/project/add", this::add);
        s.route("/api/project/details", call -> {
            JsonObject project = project(parseLong(call.q("id")));
            return ok(project == null ? null : view(project));
        });
        s.route("/api/project/update", this::update);
        s.route("/api/report/selectReportAndComment", this::selectReports);
        s.route("/api/report/addReport", this::addReport);
        s.route("/api/comment/add", this::addComment);
        s.route("/api/comment/cancel", call -> {
            JsonObject comment = find(comments, longOf(call.body, "id"));
            if (comment == null) {
                return fail("01", "评论不存在");
            }
            comments.remove(comment);
            return ok(null);
        });
        s.route("/api/comment/select", this::selectComments);
        s.route("/api/problem/edit", this::editProblems);
        s.route("/api/problem/select", this::selectProblems);
        s.route("/api/problem/finish", call -> {
            JsonObject problem = find(problems, longOf(call.body, "id"));
            if (problem == null) {
                return fail("01", "问题不存在");
            }
            long now = System.currentTimeMillis();
            problem.addProperty("status", 1);
            problem.addProperty("finishTime", now);
            problem.addProperty("updateTime", now);
            // The app parses this reply's data as a list: the finished problem.
            JsonArray finished = new JsonArray();
            finished.add(problem);
            return ok(finished);
        });
    }

    // ---- projects ----

    /** status=-1: projects per status; isEdit=true&status=N: projects already given a level in N. */
    private JsonObject counts(BackendServer.Call call) {
        Long status = parseLong(call.q("status"));
        JsonObject data = new JsonObject();
        if ("true".equals(call.q("isEdit")) && status != null) {
            int n = 0;
            for (JsonObject p : projects) {
                Long level = longOf(p, levelKey(status.intValue()));
                if (longOf(p, "status") == status.longValue() && level != null && level > 0) {
                    n++;
                }
            }
            data.addProperty(String.valueOf(status), n);
            return ok(data);
        }
        for (int st = 0; st <= 4; st++) {
            int n = 0;
            for (JsonObject p : projects) {
                if (longOf(p, "status") == st) {
                    n++;
                }
            }
            data.addProperty(String.valueOf(st), n);
        }
        return ok(data);
    }

    private JsonObject list(BackendServer.Call call) {
        Long status = longOf(call.body, "status");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : projects) {
            if (status == null || status < 0 || longOf(p, "status").longValue() == status) {
                rows.add(view(p));
            }
        }
        rows.sort(newestFirst("createTime"));
        return ok(page(rows, pageIndex(call.body), pageSize(call.body, 20)));
    }

    private JsonObject add(BackendServer.Call call) {
        String name = str(call.body, "projectName");
        String promoter = str(call.body, "promoterName");
        if (isEmpty(name)) {
            return fail("01", "项目名称不能为空");
        }
        if (isEmpty(promoter)) {
            return fail("01", "发起人不能为空");
        }
        JsonObject p = blankProject();
        long now = System.currentTimeMillis();
        p.addProperty("id", s.nextId());
        p.addProperty("projectName", name);
        p.addProperty("promoterName", promoter);
        p.addProperty("headName", str(call.body, "headName"));
        p.addProperty("introduce", str(call.body, "introduce"));
        p.addProperty("projectImages", str(call.body, "projectImages"));
        p.addProperty("status", 0);
        p.addProperty("newProjectLevel", 0);
        p.addProperty("newProject", true);
        p.addProperty("createTime", now);
        p.addProperty("updateTime", now);
        resolveIds(p);
        projects.add(p);
        return ok(null);
    }

    private JsonObject update(BackendServer.Call call) {
        JsonObject p = project(longOf(call.body, "id"));
        if (p == null) {
            return fail("01", "该项目不存在");
        }
        for (Map.Entry<String, JsonElement> e : call.body.entrySet()) {
            if (!COMPUTED.contains(e.getKey()) && p.has(e.getKey())) {
                p.add(e.getKey(), e.getValue());
            }
        }
        p.addProperty("newProject", longOf(p, "status") == 0);
        p.addProperty("updateTime", System.currentTimeMillis());
        resolveIds(p);
        return ok(null);
    }

    /** The stored project with the values that follow reports and problems filled in. */
    private JsonObject view(JsonObject p) {
        JsonObject v = p.deepCopy();
        long id = longOf(p, "id");
        long status = longOf(p, "status");
        JsonObject last = null;
        for (JsonObject r : reports) {
            if (longOf(r, "projectId") == id && longOf(r, "status") == status
                    && (last == null || longOf(r, "reportTime") >= longOf(last, "reportTime"))) {
                last = r;
            }
        }
        if (last == null) {
            v.add("lastReportTime", JsonNull.INSTANCE);
            v.addProperty("reporterStatus", 0);
        } else {
            v.addProperty("lastReportTime", longOf(last, "reportTime"));
            JsonElement smooth = last.get("reporterStatus");
            v.addProperty("reporterStatus", smooth.isJsonNull() || smooth.getAsBoolean() ? 1 : 2);
        }
        int pending = 0;
        int finished = 0;
        for (JsonObject problem : problems) {
            if (longOf(problem, "projectId") == id) {
                if (longOf(problem, "status") == 0) {
                    pending++;
                } else {
                    finished++;
                }
            }
        }
        v.addProperty("numberOfProblems", pending);
        v.addProperty("finishNumOfProblems", finished);
        return v;
    }

    private void resolveIds(JsonObject p) {
        for (String[] pair : NAME_IDS) {
            p.add(pair[1], JsonNull.INSTANCE);
            String names = str(p, pair[0]);
            if (names == null) {
                continue;
            }
            for (String name : names.split("[,，、\\s]+")) {
                JsonObject user = s.userByName(name);
                if (user != null) {
                    p.addProperty(pair[1], user.get("id").getAsLong());
                    break;
                }
            }
        }
        for (String flag : new String[]{"designAcceptorIsAdoptionSummary", "developAcceptorIsAdoptionSummary",
                "onLineHeaderIsAdoptionSummary"}) {
            if (p.get(flag).isJsonNull()) {
                p.addProperty(flag, false);
            }
        }
    }

    // ---- reports and comments ----

    private JsonObject selectReports(BackendServer.Call call) {
        Long projectId = longOf(call.body, "projectId");
        Long status = longOf(call.body, "status");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : reports) {
            if (longOf(r, "projectId").equals(projectId) && (status == null || longOf(r, "status").equals(status))) {
                rows.add(r);
            }
        }
        rows.sort(newestFirst("reportTime"));
        JsonArray paged = page(rows, pageIndex(call.body), pageSize(call.body, 5)).getAsJsonArray("list");
        JsonArray reportList = new JsonArray();
        Set<String> batches = new LinkedHashSet<>();
        for (JsonElement e : paged) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            JsonArray all = new JsonArray();
            JsonArray noProblem = new JsonArray();
            JsonArray problem = new JsonArray();
            List<JsonObject> own = new ArrayList<>();
            for (JsonObject c : comments) {
                if (longOf(c, "reportId").equals(longOf(r, "id"))) {
                    own.add(c);
                }
            }
            own.sort(Comparator.comparing(c -> longOf(c, "commentTime")));
            for (JsonObject c : own) {
                all.add(c);
                (longOf(c, "type") == 0 ? noProblem : problem).add(c);
            }
            r.add("childCommentList", all);
            r.add("noProblemCommentList", noProblem);
            r.add("problemCommentList", problem);
            reportList.add(r);
            batches.add(str(r, "batchNo"));
        }
        JsonArray problemList = new JsonArray();
        for (JsonObject p : problems) {
            if (longOf(p, "projectId").equals(projectId) && batches.contains(str(p, "batchNo"))) {
                problemList.add(p);
            }
        }
        JsonObject data = new JsonObject();
        data.add("reportList", reportList);
        data.add("problemList", problemList);
        return ok(data);
    }

    private JsonObject addReport(BackendServer.Call call) {
        JsonObject p = project(longOf(call.body, "projectId"));
        if (p == null) {
            return fail("01", "该项目不存在");
        }
        JsonElement entries = call.body.get("reportList");
        if (entries == null || !entries.isJsonArray() || entries.getAsJsonArray().size() == 0) {
            return fail("01", "请添加汇报内容");
        }
        Long status = longOf(call.body, "status");
        String batchNo = String.valueOf(s.nextId());
        long now = System.currentTimeMillis();
        for (JsonElement e : entries.getAsJsonArray()) {
            JsonObject entry = e.getAsJsonObject();
            addReport(p, status == null ? longOf(p, "status") : status, batchNo, call.user,
                    call.body.get("reporterStatus"), str(entry, "reportContent"), str(entry, "reportImages"), now);
        }
        return ok(null);
    }

    private JsonObject addReport(JsonObject p, long status, String batchNo, JsonObject user, JsonElement smooth,
                                 String content, String images, long time) {
        JsonObject r = new JsonObject();
        r.addProperty("id", s.nextId());
        r.addProperty("projectId", longOf(p, "id"));
        r.addProperty("projectName", str(p, "projectName"));
        r.addProperty("status", status);
        r.addProperty("batchNo", batchNo);
        r.addProperty("reporterId", user.get("id").getAsLong());
        r.addProperty("reporterName", user.get("userName").getAsString());
        r.add("reporterStatus", smooth == null ? JsonNull.INSTANCE : smooth);
        r.addProperty("reportImages", images);
        r.addProperty("reportTime", time);
        r.addProperty("reportContent", content);
        reports.add(r);
        return r;
    }

    private JsonObject addComment(BackendServer.Call call) {
        JsonObject report = find(reports, longOf(call.body, "reportId"));
        if (report == null) {
            return fail("01", "汇报记录不存在");
        }
        Long type = longOf(call.body, "type");
        if (type == null || (type != 0 && type != 1)) {
            return fail("01", "评论类型有误");
        }
        JsonObject c = addComment(report, call.user, type.intValue(), str(call.body, "commentContent"),
                str(call.body, "commentImages"), System.currentTimeMillis());
        return ok(c.get("id"));
    }

    private JsonObject addComment(JsonObject report, JsonObject user, int type, String content, String images,
                                  long time) {
        JsonObject c = new JsonObject();
        c.addProperty("id", s.nextId());
        c.addProperty("projectId", longOf(report, "projectId"));
        c.addProperty("reportId", longOf(report, "id"));
        c.addProperty("batchNo", str(report, "batchNo"));
        c.addProperty("type", type);
        c.addProperty("commentatorId", user.get("id").getAsLong());
        c.addProperty("commentatorName", user.get("userName").getAsString());
        c.addProperty("commentTime", time);
        c.addProperty("commentContent", content);
        c.addProperty("commentImages", images);
        c.addProperty("adopt", false);
        comments.add(c);
        return c;
    }

    /** Comments of a batch as ProblemResponse rows (createTime = commentTime). */
    private JsonObject selectComments(BackendServer.Call call) {
        Long projectId = longOf(call.body, "projectId");
        String batchNo = str(call.body, "batchNo");
        Long type = longOf(call.body, "type");
        JsonElement adopt = call.body.get("adopt");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : comments) {
            if (longOf(c, "projectId").equals(projectId) && str(c, "batchNo").equals(batchNo)
                    && (type == null || longOf(c, "type").equals(type))
                    && (adopt == null || adopt.isJsonNull() || c.get("adopt").getAsBoolean() == adopt.getAsBoolean())) {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"id", "projectId", "reportId", "batchNo", "commentatorId",
                        "commentatorName", "commentContent", "commentImages"}) {
                    row.add(key, c.get(key));
                }
                row.add("status", JsonNull.INSTANCE);
                row.add("createTime", c.get("commentTime"));
                rows.add(row);
            }
        }
        rows.sort(newestFirst("createTime"));
        return ok(page(rows, pageIndex(call.body), pageSize(call.body, 20)));
    }

    // ---- problems ----

    private JsonObject editProblems(BackendServer.Call call) {
        Long projectId = longOf(call.body, "projectId");
        String batchNo = str(call.body, "batchNo");
        if (project(projectId) == null) {
            return fail("01", "该项目不存在");
        }
        JsonElement list = call.body.get("problemList");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            return fail("01", "请添加总结内容");
        }
        JsonElement isEdit = call.body.get("isEdit");
        if (isEdit != null && !isEdit.isJsonNull() && isEdit.getAsBoolean()) {
            problems.removeIf(p -> longOf(p, "projectId").equals(projectId) && batchNo != null
                    && batchNo.equals(str(p, "batchNo")) && longOf(p, "status") == 0);
        }
        JsonElement ids = call.body.get("commentIdList");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                JsonObject c = find(comments, id.getAsLong());
                if (c != null) {
                    c.addProperty("adopt", true);
                }
            }
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject vo = e.getAsJsonObject();
            addProblem(projectId, batchNo, call.user, str(vo, "commentContent"), str(vo, "commentImages"), now);
        }
        return ok(null);
    }

    private JsonObject addProblem(long projectId, String batchNo, JsonObject user, String content, String images,
                                  long time) {
        Long reportId = null;
        for (JsonObject r : reports) {
            if (batchNo != null && batchNo.equals(str(r, "batchNo"))) {
                reportId = longOf(r, "id");
                break;
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", s.nextId());
        p.addProperty("projectId", projectId);
        p.addProperty("reportId", reportId);
        p.addProperty("batchNo", batchNo);
        p.addProperty("status", 0);
        p.addProperty("commentatorId", user.get("id").getAsLong());
        p.addProperty("commentatorName", user.get("userName").getAsString());
        p.addProperty("commentContent", content);
        p.addProperty("commentImages", images);
        p.addProperty("createTime", time);
        p.addProperty("updateTime", time);
        p.add("finishTime", JsonNull.INSTANCE);
        problems.add(p);
        return p;
    }

    private JsonObject selectProblems(BackendServer.Call call) {
        Long projectId = longOf(call.body, "projectId");
        Long status = longOf(call.body, "status");
        String batchNo = str(call.body, "batchNo");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : problems) {
            if (longOf(p, "projectId").equals(projectId) && (status == null || longOf(p, "status").equals(status))
                    && (batchNo == null || batchNo.equals(str(p, "batchNo")))) {
                rows.add(p);
            }
        }
        rows.sort(newestFirst(status != null && status == 1 ? "finishTime" : "createTime"));
        return ok(page(rows, pageIndex(call.body), pageSize(call.body, 20)));
    }

    // ---- seed ----

    private void seed() {
        long now = System.currentTimeMillis();
        JsonObject zhang = s.userByName("张三");
        JsonObject li = s.userByName("李四");
        JsonObject wang = s.userByName("王五");

        JsonObject design = seedProject("客户管理系统", "张三", "张三", 1, now - 20 * DAY,
                "面向销售团队的客户信息与跟进记录管理。");
        design.addProperty("newProjectLevel", 1);
        design.addProperty("designLevel", 1);
        design.addProperty("designTeam", "设计组");
        design.addProperty("designAcceptorName", "张三");
        design.addProperty("designAcceptorIsAdoptionSummary", true);
        design.addProperty("designReporterName", "李四");
        design.addProperty("designReportTime", "每天 18:00");
        design.addProperty("designStartTime", now - 5 * DAY);
        design.addProperty("designEndTime", now + 10 * DAY);
        design.addProperty("modaoUrl", "https://modao.example/proto/crm");
        resolveIds(design);
        JsonObject r1 = addReport(design, 1, String.valueOf(s.nextId()), li, new JsonPrimitive(true),
                "完成了客户列表与详情页的原型设计。", "", now - DAY);
        addComment(r1, wang, 0, null, null, now - DAY + 3600_000);
        JsonObject c1 = addComment(r1, zhang, 1, "登录页缺少忘记密码入口", "", now - DAY + 7200_000);
        c1.addProperty("adopt", true);
        addProblem(longOf(design, "id"), str(r1, "batchNo"), zhang, "登录页增加忘记密码入口", "", now - DAY + 9000_000);

        JsonObject develop = seedProject("移动端商城", "张三", "李四", 2, now - 40 * DAY,
                "商城客户端的商品浏览、下单与支付。");
        develop.addProperty("newProjectLevel", 2);
        develop.addProperty("designLevel", 2);
        develop.addProperty("designTeam", "设计组");
        develop.addProperty("designAcceptorName", "李四");
        develop.addProperty("designReporterName", "王五");
        develop.addProperty("developLevel", 2);
        develop.addProperty("developTeam", "开发组");
        develop.addProperty("developAcceptorName", "李四");
        develop.addProperty("developAcceptorIsAdoptionSummary", true);
        develop.addProperty("developReporterName", "王五");
        develop.addProperty("developReportTime", "周一、三、五 09:00");
        develop.addProperty("developStartTime", now - 12 * DAY);
        develop.addProperty("developEndTime", now - 2 * DAY);
        resolveIds(develop);
        JsonObject r2 = addReport(develop, 2, String.valueOf(s.nextId()), wang, new JsonPrimitive(false),
                "支付接口联调未完成，等待第三方配置。", "", now - 2 * 3600_000);
        addComment(r2, li, 1, "请同步一下预计完成时间", "", now - 3600_000);

        JsonObject online = seedProject("数据报表平台", "张三", "张三", 3, now - 60 * DAY,
                "经营数据的日报、周报与可视化看板。");
        online.addProperty("newProjectLevel", 3);
        online.addProperty("designLevel", 1);
        online.addProperty("developLevel", 1);
        online.addProperty("onLineLevel", 1);
        online.addProperty("onLineHeadName", "张三");
        online.addProperty("onLineHeaderIsAdoptionSummary", true);
        online.addProperty("onLineReporterName", "李四");
        online.addProperty("onLineReportTime", "每天 10:00");
        online.addProperty("onLineTime", now - 3 * DAY);
        resolveIds(online);
        JsonObject r3 = addReport(online, 3, String.valueOf(s.nextId()), li, new JsonPrimitive(true),
                "上线后运行平稳，日活稳定增长。", "", now - 3 * 3600_000);
        addComment(r3, zhang, 0, null, null, now - 2 * 3600_000);

        JsonObject fresh = seedProject("官网改版", "赵六", "", 0, now - 2 * DAY, "官网首页与产品页的视觉改版。");
        resolveIds(fresh);
    }

    private JsonObject seedProject(String name, String promoter, String head, int status, long createTime,
                                   String introduce) {
        JsonObject p = blankProject();
        p.addProperty("id", s.nextId());
        p.addProperty("projectName", name);
        p.addProperty("promoterName", promoter);
        p.addProperty("headName", head);
        p.addProperty("introduce", introduce);
        p.addProperty("projectImages", "");
        p.addProperty("status", status);
        p.addProperty("newProjectLevel", 0);
        p.addProperty("newProject", status == 0);
        p.addProperty("createTime", createTime);
        p.addProperty("updateTime", createTime);
        projects.add(p);
        return p;
    }

    // ---- helpers ----

    private static JsonObject blankProject() {
        JsonObject p = new JsonObject();
        for (String key : PROJECT_KEYS) {
            p.add(key, JsonNull.INSTANCE);
        }
        return p;
    }

    private static String levelKey(int status) {
        switch (status) {
            case 0:
                return "newProjectLevel";
            case 1:
                return "designLevel";
            case 2:
                return "developLevel";
            case 3:
                return "onLineLevel";
            default:
                return "offlineLevel";
        }
    }

    private JsonObject project(Long id) {
        return find(projects, id);
    }

    private static JsonObject find(List<JsonObject> items, Long id) {
        for (JsonObject o : items) {
            if (id != null && id.equals(longOf(o, "id"))) {
                return o;
            }
        }
        return null;
    }

    /** Newest first by the given time key (missing last); equal times keep creation order (by id). */
    private static Comparator<JsonObject> newestFirst(String key) {
        return (a, b) -> {
            Long ta = longOf(a, key);
            Long tb = longOf(b, key);
            int byTime = Long.compare(tb == null ? Long.MIN_VALUE : tb, ta == null ? Long.MIN_VALUE : ta);
            return byTime != 0 ? byTime : Long.compare(longOf(a, "id"), longOf(b, "id"));
        };
    }

    private static int pageIndex(JsonObject body) {
        Long n = longOf(body, "pageIndex");
        return n == null || n < 1 ? 1 : n.intValue();
    }

    private static int pageSize(JsonObject body, int fallback) {
        Long n = longOf(body, "pageSize");
        return n == null || n < 1 ? fallback : n.intValue();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
