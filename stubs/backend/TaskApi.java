package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static backend.BackendServer.array;
import static backend.BackendServer.dayStart;
import static backend.BackendServer.fail;
import static backend.BackendServer.intOf;
import static backend.BackendServer.longOf;
import static backend.BackendServer.ok;
import static backend.BackendServer.parseLong;
import static backend.BackendServer.str;

/**
 * Part of the backend stand-in (not the real service): the task paths (add, update, details,
 * select, check-start, start, report, finish, cancel, report-list, select-history, history) and
 * the team list of the task creation screen, working on {@link BackendServer#tasks}. Every change
 * to a task is pushed with {@link BackendServer#pushTask}. Task keys are the app's model/Task
 * field names; status 0 unapproved / 1 cancelled / 2 completed, reportStatus 1 not executed /
 * 2 not reported / 3 smooth / 4 not smooth, type 1 wait / 2 must (subType 1-4 daily..quarterly).
 */
class TaskApi {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final BackendServer s;

    TaskApi(BackendServer s) {
        this.s = s;
    }

    void register() {
        seed();
        s.route("/api/task/add", this::add);
        s.route("/api/task/update", this::update);
        s.route("/api/task/details", call -> {
            JsonObject task = find(parseLong(call.q("id")));
            return task == null ? fail("01", "无此任务信息") : ok(task.deepCopy());
        });
        s.route("/api/task/select", this::select);
        s.route("/api/task/check-start", call -> {
            JsonObject map = new JsonObject();
            for (JsonElement id : array(call.body, "taskIdList")) {
                JsonObject task = find(id.getAsLong());
                map.addProperty(id.getAsString(), task != null && canStart(task));
            }
            return ok(map);
        });
        s.route("/api/task/start", this::start);
        s.route("/api/task/report", this::report);
        s.route("/api/task/finish", call -> {
            JsonObject task = find(parseLong(call.q("id")));
            if (task == null) {
                return fail("01", "无此任务信息");
            }
            complete(task);
            s.pushTask(task);
            return ok(null);
        });
        s.route("/api/task/cancel", this::cancel);
        s.route("/api/task/report-list", this::reportList);
        s.route("/api/task/select-history", this::selectHistory);
        s.route("/api/task/history", this::history);
        s.route("/api/user/select-team", call -> {
            // The caller may give tasks to itself and to its direct subordinates (TaskFragment's
            // create check allows the own timeline and the superior's).
            JsonArray team = new JsonArray();
            long me = call.user.get("id").getAsLong();
            team.add(teamUser(call.user));
            for (JsonObject u : s.users) {
                if (!u.get("parentId").isJsonNull() && u.get("parentId").getAsLong() == me) {
                    team.add(teamUser(u));
                }
            }
            return ok(team);
        });
    }

    // ---- handlers ----

    private JsonObject add(BackendServer.Call call) {
        JsonObject b = call.body;
        String introduce = str(b, "introduce");
        String executors = str(b, "executorId");
        Long startTime = longOf(b, "startTime");
        Long endTime = longOf(b, "endTime");
        if (introduce == null || introduce.isEmpty()) {
            return fail("01", "任务内容未填写");
        }
        if (executors == null || executors.trim().isEmpty()) {
            return fail("01", "执行人员未选择");
        }
        if (startTime == null || endTime == null) {
            return fail("01", "任务时间有误");
        }
        List<JsonObject> executorUsers = new ArrayList<>();
        for (String id : executors.split(",")) {
            JsonObject executor = s.userById(parseLong(id.trim()));
            if (executor == null) {
                return fail("01", "执行人员不存在");
            }
            executorUsers.add(executor);
        }
        Integer type = intOf(b, "type");
        Integer subType = intOf(b, "subType");
        Integer useTime = intOf(b, "useTime");
        Long parentId = longOf(b, "parentId");
        for (JsonObject executor : executorUsers) {
            JsonObject task = newTask(call.user, executor, type == null ? 1 : type,
                    subType == null ? 0 : subType, introduce, startTime, endTime,
                    useTime == null ? (int) ((endTime - startTime) / MINUTE) : useTime);
            task.addProperty("images", str(b, "images"));
            task.addProperty("weekDays", str(b, "weekDays"));
            task.addProperty("parentId", parentId);
            Integer alarmClock = intOf(b, "alarmClock");
            Integer imageSource = intOf(b, "imageSource");
            task.addProperty("alarmClock", alarmClock == null ? 1 : alarmClock);
            task.addProperty("imageSource", imageSource == null ? 1 : imageSource);
            s.tasks.add(task);
            s.pushTask(task);
        }
        // "Next step" (TaskDetailAdapter nextText) follows a reported task: that one is done.
        JsonObject parent = find(parentId);
        if (parent != null && parent.get("status").getAsInt() == 0 && isReported(parent)) {
            complete(parent);
            s.pushTask(parent);
        }
        return ok(null);
    }

    private JsonObject update(BackendServer.Call call) {
        JsonObject b = call.body;
        JsonObject task = find(longOf(b, "id"));
        if (task == null) {
            return fail("01", "无此任务信息");
        }
        long oldStart = task.get("startTime").getAsLong();
        for (String key : new String[]{"type", "subType", "introduce", "startTime", "endTime", "useTime",
                "alarmClock", "imageSource"}) {
            if (b.has(key) && !b.get(key).isJsonNull()) {
                task.add(key, b.get(key).deepCopy());
            }
        }
        // The screen leaves these keys out when they are empty.
        task.addProperty("images", str(b, "images"));
        task.addProperty("weekDays", str(b, "weekDays"));
        String executors = str(b, "executorId");
        if (executors != null && !executors.trim().isEmpty()) {
            JsonObject executor = s.userById(parseLong(executors.split(",")[0].trim()));
            if (executor != null && executor.get("id").getAsLong() != task.get("executorId").getAsLong()) {
                // The former executor hears of it too, so its lists refresh.
                s.pushTask(task);
                task.addProperty("executorId", executor.get("id").getAsLong());
                task.addProperty("executorName", executor.get("userName").getAsString());
            }
        }
        if (task.get("type").getAsInt() == 2) {
            if (task.get("templateId").isJsonNull()) {
                task.addProperty("templateId", task.get("id").getAsLong());
            }
        } else {
            task.add("templateId", JsonNull.INSTANCE);
        }
        task.addProperty("updateTime", System.currentTimeMillis());
        List<JsonObject> changed = new ArrayList<>();
        changed.add(task);
        JsonElement all = b.get("isAllTasks");
        if (all != null && !all.isJsonNull() && all.getAsBoolean() && !task.get("templateId").isJsonNull()) {
            // Later occurrences of the same template, not yet started, take the new settings.
            long start = task.get("startTime").getAsLong();
            long length = task.get("endTime").getAsLong() - start;
            for (JsonObject other : s.tasks) {
                if (other != task && sameTemplate(other, task) && other.get("status").getAsInt() == 0
                        && other.get("reportStatus").getAsInt() == 1
                        && other.get("startTime").getAsLong() > oldStart) {
                    for (String key : new String[]{"type", "subType", "introduce", "images", "weekDays", "useTime",
                            "alarmClock", "imageSource", "executorId", "executorName"}) {
                        other.add(key, task.get(key).deepCopy());
                    }
                    long otherStart = dayStart(other.get("startTime").getAsLong()) + (start - dayStart(start));
                    other.addProperty("startTime", otherStart);
                    other.addProperty("endTime", otherStart + length);
                    other.addProperty("updateTime", System.currentTimeMillis());
                    changed.add(other);
                }
            }
        }
        for (JsonObject t : changed) {
            s.pushTask(t);
        }
        return ok(null);
    }

    private JsonObject select(BackendServer.Call call) {
        JsonObject b = call.body;
        Long executorId = longOf(b, "executorId");
        Long creatorId = longOf(b, "creatorId");
        Integer type = intOf(b, "type");
        Long startDate = longOf(b, "startDate");
        Long endDate = longOf(b, "endDate");
        String introduce = str(b, "introduce");
        List<Integer> reportStatusList = new ArrayList<>();
        for (JsonElement e : array(b, "reportStatusList")) {
            reportStatusList.add(e.getAsInt());
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject task : s.tasks) {
            // The keyword search lists cancelled tasks too (TaskReportAdapter shows "已删除").
            if (introduce == null && task.get("status").getAsInt() == 1) {
                continue;
            }
            if (executorId != null && executorId != task.get("executorId").getAsLong()) {
                continue;
            }
            if (creatorId != null && creatorId != task.get("creatorId").getAsLong()) {
                continue;
            }
            if (type != null && type != 0 && type != task.get("type").getAsInt()) {
                continue;
            }
            if (!reportStatusList.isEmpty() && !reportStatusList.contains(task.get("reportStatus").getAsInt())) {
                continue;
            }
            long start = task.get("startTime").getAsLong();
            if (startDate != null && start < startDate || endDate != null && start >= endDate) {
                continue;
            }
            String text = str(task, "introduce");
            if (introduce != null && (text == null || !text.contains(introduce))) {
                continue;
            }
            rows.add(task.deepCopy());
        }
        sortByStart(rows);
        Integer pageSize = intOf(b, "pageSize");
        Integer pageIndex = intOf(b, "pageIndex");
        return ok(BackendServer.page(rows, pageIndex == null ? 1 : pageIndex, pageSize == null ? 0 : pageSize));
    }

    private JsonObject start(BackendServer.Call call) {
        JsonObject task = find(parseLong(call.q("id")));
        if (task == null) {
            return fail("01", "无此任务信息");
        }
        if (task.get("status").getAsInt() != 0) {
            return fail("01", "任务已取消或已完成");
        }
        if (task.get("reportStatus").getAsInt() != 1) {
            return fail("01", "任务已开始执行");
        }
        long now = System.currentTimeMillis();
        task.addProperty("reportStatus", 2);
        task.addProperty("executeTime", now);
        task.addProperty("executeOvertime", overMinutes(now, task.get("startTime").getAsLong()));
        task.addProperty("updateTime", now);
        s.pushTask(task);
        return ok(null);
    }

    private JsonObject report(BackendServer.Call call) {
        JsonObject b = call.body;
        JsonObject task = find(longOf(b, "id"));
        Integer reportStatus = intOf(b, "reportStatus");
        if (task == null) {
            return fail("01", "无此任务信息");
        }
        if (reportStatus == null || reportStatus != 3 && reportStatus != 4) {
            return fail("01", "汇报状态有误");
        }
        if (task.get("status").getAsInt() != 0 || isReported(task)) {
            return fail("01", "任务已汇报");
        }
        long now = System.currentTimeMillis();
        if (task.get("executeTime").isJsonNull()) {
            task.addProperty("executeTime", now);
        }
        setReported(task, reportStatus, str(b, "reportContent"), str(b, "reportImages"),
                str(b, "reportAddress"), now);
        s.pushTask(task);
        return ok(null);
    }

    private JsonObject cancel(BackendServer.Call call) {
        JsonObject task = find(parseLong(call.q("id")));
        if (task == null) {
            return fail("01", "无此任务信息");
        }
        Long type = parseLong(call.q("type"));
        boolean containsOwn = "1".equals(call.q("containsOwn"));
        long now = System.currentTimeMillis();
        List<JsonObject> changed = new ArrayList<>();
        // With containsOwn the task itself is cancelled; without it (deleting a reported must
        // task) it is completed and only the later occurrences go.
        if (containsOwn) {
            task.addProperty("status", 1);
            task.addProperty("updateTime", now);
        } else if (task.get("status").getAsInt() == 0) {
            complete(task);
        }
        changed.add(task);
        if (type != null && type == 1 && !task.get("templateId").isJsonNull()) {
            for (JsonObject other : s.tasks) {
                if (other != task && sameTemplate(other, task) && other.get("status").getAsInt() == 0
                        && other.get("reportStatus").getAsInt() == 1
                        && other.get("startTime").getAsLong() > task.get("startTime").getAsLong()) {
                    other.addProperty("status", 1);
                    other.addProperty("updateTime", now);
                    changed.add(other);
                }
            }
        }
        for (JsonObject t : changed) {
            s.pushTask(t);
        }
        return ok(null);
    }

    /** Five groups, index = approvalType: 0 execute overtime, 1 report overtime, 2 both, 3 not smooth, 4 smooth. */
    private JsonObject reportList(BackendServer.Call call) {
        JsonObject b = call.body;
        Long approver = longOf(b, "creatorId");
        if (approver == null) {
            approver = call.user.get("id").getAsLong();
        }
        Integer type = intOf(b, "type");
        List<JsonObject> reported = new ArrayList<>();
        for (JsonObject task : s.tasks) {
            if (task.get("status").getAsInt() == 0 && isReported(task)
                    && approver == task.get("approveId").getAsLong()
                    && (type == null || type == 0 || type == task.get("type").getAsInt())) {
                reported.add(task);
            }
        }
        reported.sort(Comparator.comparingLong(t -> t.get("reportTime").getAsLong()));
        JsonArray[] lists = new JsonArray[5];
        for (int i = 0; i < 5; i++) {
            lists[i] = new JsonArray();
        }
        for (JsonObject task : reported) {
            boolean executeLate = intOf(task, "executeOvertime") != null && intOf(task, "executeOvertime") > 0;
            boolean reportLate = intOf(task, "reportOvertime") != null && intOf(task, "reportOvertime") > 0;
            int group = executeLate && reportLate ? 2 : executeLate ? 0 : reportLate ? 1
                    : task.get("reportStatus").getAsInt() == 4 ? 3 : 4;
            lists[group].add(task.deepCopy());
        }
        JsonArray data = new JsonArray();
        for (int i = 0; i < 5; i++) {
            JsonObject group = new JsonObject();
            group.addProperty("approvalType", i);
            group.add("taskList", lists[i]);
            data.add(group);
        }
        return ok(data);
    }

    /**
     * The executor's unfinished tasks of one day, up to startDate (TaskService sends the end of
     * today for its alarms; TaskDetailActivity sends {} for the caller's tasks of today).
     */
    private JsonObject selectHistory(BackendServer.Call call) {
        JsonObject b = call.body;
        Long executorId = longOf(b, "executorId");
        if (executorId == null) {
            executorId = call.user.get("id").getAsLong();
        }
        Long until = longOf(b, "startDate");
        if (until == null) {
            until = dayStart(System.currentTimeMillis()) + DAY - 1;
        }
        long from = dayStart(until);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject task : s.tasks) {
            long start = task.get("startTime").getAsLong();
            if (executorId == task.get("executorId").getAsLong() && task.get("status").getAsInt() == 0
                    && !isReported(task) && start >= from && start <= until) {
                rows.add(task.deepCopy());
            }
        }
        sortByStart(rows);
        JsonArray data = new JsonArray();
        rows.forEach(data::add);
        return ok(data);
    }

    /** The chain of parents of a task, oldest first, at most pageSize, with the task itself when containsOwn is 1. */
    private JsonObject history(BackendServer.Call call) {
        JsonObject b = call.body;
        JsonObject task = find(longOf(b, "id"));
        if (task == null) {
            return fail("01", "无此任务信息");
        }
        Integer containsOwn = intOf(b, "containsOwn");
        Integer pageSize = intOf(b, "pageSize");
        int limit = pageSize == null || pageSize <= 0 ? Integer.MAX_VALUE : pageSize;
        List<JsonObject> chain = new ArrayList<>();
        JsonObject current = containsOwn != null && containsOwn == 1 ? task : find(longOf(task, "parentId"));
        while (current != null && chain.size() < limit) {
            chain.add(current.deepCopy());
            current = find(longOf(current, "parentId"));
        }
        Collections.reverse(chain);
        JsonArray data = new JsonArray();
        chain.forEach(data::add);
        return ok(data);
    }

    // ---- task state ----

    private JsonObject newTask(JsonObject creator, JsonObject executor, int type, int subType, String introduce,
                               long startTime, long endTime, int useTime) {
        long id = s.nextId();
        long now = System.currentTimeMillis();
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("type", type);
        t.addProperty("subType", subType);
        // One occurrence per add here; it starts its own template.
        t.addProperty("templateId", type == 2 ? id : null);
        t.addProperty("status", 0);
        t.add("parentId", JsonNull.INSTANCE);
        t.addProperty("introduce", introduce);
        t.add("images", JsonNull.INSTANCE);
        t.addProperty("executorName", executor.get("userName").getAsString());
        t.addProperty("executorId", executor.get("id").getAsLong());
        t.addProperty("creatorName", creator.get("userName").getAsString());
        t.addProperty("creatorId", creator.get("id").getAsLong());
        t.add("weekDays", JsonNull.INSTANCE);
        t.addProperty("createTime", now);
        t.addProperty("updateTime", now);
        t.addProperty("startTime", startTime);
        t.addProperty("endTime", endTime);
        t.addProperty("useTime", useTime);
        t.addProperty("alarmClock", 1);
        t.addProperty("imageSource", 1);
        t.addProperty("reportStatus", 1);
        for (String key : new String[]{"reportContent", "reportImages", "reportAddress", "executeTime",
                "reportTime", "finishTime", "executeUseTime", "executeOvertime", "reportOvertime",
                "approveUseTime"}) {
            t.add(key, JsonNull.INSTANCE);
        }
        t.addProperty("isHolidayTask", false);
        t.addProperty("isSystemCreate", false);
        // The creator approves.
        t.addProperty("approveId", creator.get("id").getAsLong());
        t.addProperty("approveName", creator.get("userName").getAsString());
        return t;
    }

    private static void setReported(JsonObject task, int reportStatus, String content, String images,
                                    String address, long reportTime) {
        long executeTime = task.get("executeTime").getAsLong();
        task.addProperty("reportStatus", reportStatus);
        task.addProperty("reportContent", content);
        task.addProperty("reportImages", images);
        task.addProperty("reportAddress", address == null ? "" : address);
        task.addProperty("reportTime", reportTime);
        task.addProperty("executeUseTime", (int) ((reportTime - executeTime) / MINUTE));
        task.addProperty("executeOvertime", overMinutes(executeTime, task.get("startTime").getAsLong()));
        task.addProperty("reportOvertime", overMinutes(reportTime, task.get("endTime").getAsLong()));
        task.addProperty("updateTime", reportTime);
    }

    private static void complete(JsonObject task) {
        long now = System.currentTimeMillis();
        task.addProperty("status", 2);
        task.addProperty("finishTime", now);
        JsonElement reportTime = task.get("reportTime");
        task.addProperty("approveUseTime", reportTime == null || reportTime.isJsonNull() ? 0
                : (int) ((now - reportTime.getAsLong()) / MINUTE));
        task.addProperty("updateTime", now);
    }

    /** True when no earlier unfinished task of the same executor is waiting before it. */
    private boolean canStart(JsonObject task) {
        long executor = task.get("executorId").getAsLong();
        long start = task.get("startTime").getAsLong();
        long id = task.get("id").getAsLong();
        for (JsonObject other : s.tasks) {
            if (other == task || other.get("executorId").getAsLong() != executor
                    || other.get("status").getAsInt() != 0 || isReported(other)) {
                continue;
            }
            long otherStart = other.get("startTime").getAsLong();
            if (otherStart < start || otherStart == start && other.get("id").getAsLong() < id) {
                return false;
            }
        }
        return true;
    }

    private static boolean isReported(JsonObject task) {
        int reportStatus = task.get("reportStatus").getAsInt();
        return reportStatus == 3 || reportStatus == 4;
    }

    private static boolean sameTemplate(JsonObject a, JsonObject b) {
        return !a.get("templateId").isJsonNull() && a.get("templateId").getAsLong() == b.get("templateId").getAsLong();
    }

    /** Minutes late, rounded as the app does (TaskUtil.getExecuteOverTime): a part minute counts 1. */
    private static int overMinutes(long actual, long planned) {
        double minutes = (actual - planned) / (double) MINUTE;
        return minutes <= 0 ? 0 : minutes < 1 ? 1 : (int) minutes;
    }

    private JsonObject find(Long id) {
        if (id == null) {
            return null;
        }
        for (JsonObject task : s.tasks) {
            if (task.get("id").getAsLong() == id) {
                return task;
            }
        }
        return null;
    }

    private static JsonObject teamUser(JsonObject user) {
        JsonObject u = BackendServer.publicUser(user);
        u.remove("token");
        return u;
    }

    private static void sortByStart(List<JsonObject> rows) {
        rows.sort(Comparator.<JsonObject>comparingLong(t -> t.get("startTime").getAsLong())
                .thenComparingLong(t -> t.get("id").getAsLong()));
    }

    // ---- seed ----

    /**
     * Tasks around "today" (local time zone) for the seed users: 1 张三, 2 李四 (under 1), 3 王五 and
     * 4 赵六 (under 2).
     */
    private void seed() {
        long today = dayStart(System.currentTimeMillis());
        long yesterday = today - DAY;
        JsonObject zhang = s.userById(1L);
        JsonObject li = s.userById(2L);
        JsonObject wang = s.userById(3L);
        JsonObject zhao = s.userById(4L);

        // Yesterday, 王五: a finished task, its next step reported smoothly, and one reported late
        // and not smoothly; the last two await 李四's approval.
        JsonObject first = seedTask(li, wang, 1, 0, "整理上月客户回访名单", yesterday + 9 * HOUR, 60);
        first.addProperty("executeTime", yesterday + 9 * HOUR);
        setReported(first, 3, "名单已整理完毕，共86位客户", null, "人民路88号", yesterday + 9 * HOUR + 50 * MINUTE);
        complete(first);
        first.addProperty("finishTime", yesterday + 11 * HOUR);
        first.addProperty("approveUseTime", 70);
        first.addProperty("updateTime", yesterday + 11 * HOUR);

        JsonObject next = seedTask(li, wang, 1, 0, "根据回访名单电话回访重点客户", yesterday + 14 * HOUR, 60);
        next.addProperty("parentId", first.get("id").getAsLong());
        next.addProperty("executeTime", yesterday + 14 * HOUR);
        setReported(next, 3, "已回访20位重点客户，3位有续约意向", null, "人民路88号", yesterday + 14 * HOUR + 50 * MINUTE);

        JsonObject late = seedTask(li, wang, 1, 0, "提交本周销售周报", yesterday + 16 * HOUR, 30);
        late.addProperty("executeTime", yesterday + 16 * HOUR + 20 * MINUTE);
        setReported(late, 4, "部分门店数据未到，周报延后提交", null, "人民路88号", yesterday + 17 * HOUR);

        // Today: a wait task and a daily must task (with tomorrow's occurrence) for 王五, a wait
        // task for 赵六, both from 李四; a wait task for 李四 from 张三.
        seedTask(li, wang, 1, 0, "准备下午例会材料", today + 9 * HOUR, 30);
        JsonObject daily = seedTask(li, wang, 2, 1, "门店卫生晨检", today + 10 * HOUR, 30);
        daily.addProperty("weekDays", "周一,周二,周三,周四,周五,周六,周日");
        JsonObject tomorrow = seedTask(li, wang, 2, 1, "门店卫生晨检", today + DAY + 10 * HOUR, 30);
        tomorrow.addProperty("weekDays", "周一,周二,周三,周四,周五,周六,周日");
        tomorrow.addProperty("templateId", daily.get("templateId").getAsLong());
        seedTask(li, zhao, 1, 0, "核对本月库存台账", today + 14 * HOUR, 60);
        seedTask(zhang, li, 1, 0, "汇总团队本周工作计划", today + 15 * HOUR, 60);
    }

    private JsonObject seedTask(JsonObject creator, JsonObject executor, int type, int subType, String introduce,
                                long startTime, int useTime) {
        JsonObject task = newTask(creator, executor, type, subType, introduce, startTime,
                startTime + useTime * MINUTE, useTime);
        task.addProperty("createTime", dayStart(startTime) - DAY + 18 * HOUR);
        task.addProperty("updateTime", dayStart(startTime) - DAY + 18 * HOUR);
        s.tasks.add(task);
        return task;
    }
}
