package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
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
 * Part of the backend stand-in (not the real service): the team paths (statistics/select,
 * user/user-level, user/add, user/delete, user/subordinate-users, user/edit), working on
 * {@link BackendServer#users} and {@link BackendServer#tasks}. The real service's rules are not
 * known; the ones chosen here:
 * <ul>
 * <li>Cancelled tasks (status 1) count nowhere; a task belongs to a window by its startTime.</li>
 * <li>Saturation = planned minutes (useTime) / working minutes * 100, a working day being 8 hours
 * and every calendar day counting (must tasks run on any weekday).</li>
 * <li>A reported task scores 100, less 10 when executed late, 10 when reported late and 20 when
 * reported not smoothly (never below 0).</li>
 * </ul>
 */
class TeamApi {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /** One working day: 8 hours. */
    private static final int WORK_MINUTES_PER_DAY = 8 * 60;
    private static final int FULL_SCORE = 100;
    private static final int LATE_POINTS = 10;
    private static final int NOT_SMOOTH_POINTS = 20;
    /** The password of a user added from the team screen (the app sends none). */
    private static final String NEW_USER_PASSWORD = "123456";

    private final BackendServer s;

    TeamApi(BackendServer s) {
        this.s = s;
    }

    void register() {
        s.route("/api/statistics/select", this::statistics);
        s.route("/api/user/user-level", this::userLevel);
        s.route("/api/user/add", this::add);
        s.route("/api/user/delete", this::delete);
        s.route("/api/user/subordinate-users", call -> {
            StringBuilder names = new StringBuilder();
            for (JsonObject u : directSubordinates(parseLong(call.q("userId")))) {
                names.append(names.length() == 0 ? "" : ",").append(u.get("userName").getAsString());
            }
            return ok(names.toString());
        });
        s.route("/api/user/edit", this::edit);
    }

    // ---- statistics ----

    /**
     * One column per direct subordinate of parentId (TaskOtherActivity treats a column user as
     * the parent's own team member). type 0 today, 1 history, 2 future; an open bound (null)
     * reaches to the first / last task of these users for the saturation's working days.
     */
    private JsonObject statistics(BackendServer.Call call) {
        JsonObject b = call.body;
        Integer type = intOf(b, "type");
        Long from = longOf(b, "startTime");
        Long to = longOf(b, "endTime");
        List<JsonObject> members = directSubordinates(longOf(b, "parentId"));
        List<List<JsonObject>> memberTasks = new ArrayList<>();
        Long first = from;
        Long last = to;
        for (JsonObject member : members) {
            List<JsonObject> own = tasksOf(member.get("id").getAsLong(), from, to);
            memberTasks.add(own);
            for (JsonObject task : own) {
                long start = task.get("startTime").getAsLong();
                first = from == null && (first == null || start < first) ? Long.valueOf(start) : first;
                last = to == null && (last == null || start > last) ? Long.valueOf(start) : last;
            }
        }
        int days = first == null || last == null ? 1 : days(first, last);
        JsonArray data = new JsonArray();
        for (int i = 0; i < members.size(); i++) {
            data.add(statisticsOf(members.get(i), memberTasks.get(i), type == null ? 0 : type, days));
        }
        return ok(data);
    }

    private JsonObject statisticsOf(JsonObject user, List<JsonObject> tasks, int type, int days) {
        int backlogNum = 0;
        int mustDoNum = 0;
        int finishNum = 0;
        int executeLate = 0;
        int reportLate = 0;
        int notSmooth = 0;
        int earned = 0;
        long minutes = 0;
        List<Integer> backlogScores = new ArrayList<>();
        List<Integer> mustScores = new ArrayList<>();
        List<Integer> approvedScores = new ArrayList<>();
        for (JsonObject task : tasks) {
            boolean must = task.get("type").getAsInt() == 2;
            if (must) {
                mustDoNum++;
            } else {
                backlogNum++;
            }
            minutes += useTime(task);
            if (positive(task, "executeOvertime")) {
                executeLate++;
            }
            if (positive(task, "reportOvertime")) {
                reportLate++;
            }
            if (isReported(task)) {
                if (task.get("reportStatus").getAsInt() == 4) {
                    notSmooth++;
                }
                int score = score(task);
                earned += score;
                (must ? mustScores : backlogScores).add(score);
                if (task.get("status").getAsInt() == 2) {
                    approvedScores.add(score);
                }
            }
            if (isReported(task) || task.get("status").getAsInt() == 2) {
                finishNum++;
            }
        }
        int deducted = (executeLate + reportLate) * LATE_POINTS + notSmooth * NOT_SMOOTH_POINTS;
        JsonObject st = new JsonObject();
        st.addProperty("userId", user.get("id").getAsString());
        st.addProperty("userName", user.get("userName").getAsString());
        // The row is "积分" (points earned) for history, "扣分" (points lost) for today, hidden for future.
        st.addProperty("score", type == 1 ? earned : type == 0 ? deducted : 0);
        st.addProperty("executeOvertime", executeLate * LATE_POINTS);
        st.addProperty("reportOvertime", reportLate * LATE_POINTS);
        st.addProperty("taskNum", tasks.size());
        st.addProperty("backlogNum", backlogNum);
        st.addProperty("mustDoNum", mustDoNum);
        st.addProperty("finishNum", finishNum);
        st.addProperty("unFinishNum", tasks.size() - finishNum);
        st.addProperty("saturability", saturation(minutes, 1, days));
        st.addProperty("avgApprove", average(approvedScores));
        st.addProperty("avgBacklog", average(backlogScores));
        st.addProperty("avgMust", average(mustScores));
        return st;
    }

    private static int score(JsonObject task) {
        int score = FULL_SCORE;
        score -= positive(task, "executeOvertime") ? LATE_POINTS : 0;
        score -= positive(task, "reportOvertime") ? LATE_POINTS : 0;
        score -= task.get("reportStatus").getAsInt() == 4 ? NOT_SMOOTH_POINTS : 0;
        return Math.max(0, score);
    }

    // ---- user levels ----

    /**
     * The whole organisation by level (index = depth from the boss, who has no superior), with
     * each user's team size (all subordinates) and the saturation of the user and the team on
     * the day of startDate; the history and next week figures are everyone's saturation over the
     * 7 days before that day and the 7 days after it.
     */
    private JsonObject userLevel(BackendServer.Call call) {
        Long startDate = longOf(call.body, "startDate");
        long day = dayStart(startDate == null ? System.currentTimeMillis() : startDate);
        List<List<JsonObject>> levels = new ArrayList<>();
        List<JsonObject> current = directSubordinates(null);
        while (!current.isEmpty()) {
            levels.add(current);
            List<JsonObject> next = new ArrayList<>();
            for (JsonObject u : current) {
                next.addAll(directSubordinates(u.get("id").getAsLong()));
            }
            current = next;
        }
        JsonArray levelMap = new JsonArray();
        for (int level = 0; level < levels.size(); level++) {
            JsonArray row = new JsonArray();
            for (JsonObject u : levels.get(level)) {
                List<JsonObject> team = s.subordinates(u.get("id").getAsLong());
                team.add(u);
                JsonObject entry = new JsonObject();
                entry.addProperty("id", u.get("id").getAsLong());
                entry.addProperty("userName", u.get("userName").getAsString());
                entry.addProperty("level", level);
                entry.add("parentId", u.get("parentId").deepCopy());
                entry.addProperty("parentName", parentName(u));
                entry.addProperty("teamNum", team.size() - 1);
                entry.addProperty("saturation", teamSaturation(team, day, day + DAY));
                row.add(entry);
            }
            levelMap.add(row);
        }
        JsonObject dto = new JsonObject();
        dto.add("userLevelMap", levelMap);
        dto.addProperty("historyStatistics", teamSaturation(s.users, day - 7 * DAY, day));
        dto.addProperty("nextWeekStatistics", teamSaturation(s.users, day + DAY, day + 8 * DAY));
        dto.addProperty("totalNum", s.users.size());
        return ok(dto);
    }

    /** Saturation of these users over [from, to). */
    private double teamSaturation(List<JsonObject> team, long from, long to) {
        long minutes = 0;
        for (JsonObject u : team) {
            for (JsonObject task : tasksOf(u.get("id").getAsLong(), from, to - 1)) {
                minutes += useTime(task);
            }
        }
        return saturation(minutes, team.size(), (int) ((to - from) / DAY));
    }

    // ---- user changes ----

    /** A new user under the superior named parentName, one level below it. */
    private JsonObject add(BackendServer.Call call) {
        String parentName = str(call.body, "parentName");
        String userName = str(call.body, "userName");
        JsonObject parent = parentName == null ? null : s.userByName(parentName);
        if (parent == null) {
            return fail("01", "上级人员不存在");
        }
        if (userName == null || userName.trim().isEmpty()) {
            return fail("01", "请输入姓名");
        }
        if (s.userByName(userName.trim()) != null) {
            return fail("01", "该姓名已存在");
        }
        s.addUser(userName.trim(), NEW_USER_PASSWORD, parent.get("id").getAsLong());
        return ok(null);
    }

    /**
     * Removes the users. As TeamDeleteUserActivity asks for the superior of any subordinates to
     * be changed first, a user who still has subordinates is refused; their tasks stay.
     */
    private JsonObject delete(BackendServer.Call call) {
        List<JsonObject> removed = new ArrayList<>();
        for (JsonElement id : array(call.body, "userIds")) {
            JsonObject u = s.userById(parseLong(id.getAsString()));
            if (u == null) {
                return fail("01", "人员不存在");
            }
            if (!directSubordinates(u.get("id").getAsLong()).isEmpty()) {
                return fail("01", u.get("userName").getAsString() + " 下面还有下属未变更上级，请变更后再进行删除。");
            }
            removed.add(u);
        }
        if (removed.isEmpty()) {
            return fail("01", "请选择要删减的人员");
        }
        s.users.removeAll(removed);
        return ok(null);
    }

    /** Moves the users under the superior named parentName; their subtrees' levels follow. */
    private JsonObject edit(BackendServer.Call call) {
        String parentName = str(call.body, "parentName");
        JsonObject parent = parentName == null ? null : s.userByName(parentName.trim());
        if (parent == null) {
            return fail("01", "新上级不存在");
        }
        List<JsonObject> moved = new ArrayList<>();
        for (JsonElement id : array(call.body, "userIds")) {
            JsonObject u = s.userById(parseLong(id.getAsString()));
            if (u == null) {
                return fail("01", "人员不存在");
            }
            // A user can't go under itself or its own subordinate (that would make a loop).
            if (u == parent || s.subordinates(u.get("id").getAsLong()).contains(parent)) {
                return fail("01", "不能将 " + u.get("userName").getAsString() + " 的上级变更为其本人或其下属");
            }
            moved.add(u);
        }
        if (moved.isEmpty()) {
            return fail("01", "请选择要变更的人员");
        }
        for (JsonObject u : moved) {
            u.addProperty("parentId", parent.get("id").getAsLong());
            u.addProperty("parentName", parent.get("userName").getAsString());
            setLevel(u, parent.get("level").getAsInt() + 1);
        }
        return ok(null);
    }

    private void setLevel(JsonObject user, int level) {
        user.addProperty("level", level);
        for (JsonObject sub : directSubordinates(user.get("id").getAsLong())) {
            setLevel(sub, level + 1);
        }
    }

    // ---- helpers ----

    /** The users whose superior is parentId (null: those without a superior), by id. */
    private List<JsonObject> directSubordinates(Long parentId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject u : s.users) {
            JsonElement p = u.get("parentId");
            if (parentId == null ? p == null || p.isJsonNull() : p != null && !p.isJsonNull() && p.getAsLong() == parentId) {
                result.add(u);
            }
        }
        result.sort((a, c) -> Long.compare(a.get("id").getAsLong(), c.get("id").getAsLong()));
        return result;
    }

    private String parentName(JsonObject user) {
        JsonElement p = user.get("parentId");
        JsonObject parent = p == null || p.isJsonNull() ? null : s.userById(p.getAsLong());
        return parent == null ? "" : parent.get("userName").getAsString();
    }

    /** The user's tasks, not cancelled, starting in [from, to] (a null bound is open). */
    private List<JsonObject> tasksOf(long executorId, Long from, Long to) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject task : s.tasks) {
            long start = task.get("startTime").getAsLong();
            if (task.get("executorId").getAsLong() == executorId && task.get("status").getAsInt() != 1
                    && (from == null || start >= from) && (to == null || start <= to)) {
                result.add(task);
            }
        }
        return result;
    }

    /** Percent of the working minutes of these people over these days. */
    private static double saturation(long minutes, int people, int days) {
        long working = (long) WORK_MINUTES_PER_DAY * Math.max(1, people) * Math.max(1, days);
        return minutes * 100.0 / working;
    }

    private static double average(List<Integer> scores) {
        if (scores.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (int score : scores) {
            sum += score;
        }
        return sum / scores.size();
    }

    /** Calendar days from the day of from to the day of to, both counted. */
    private static int days(long from, long to) {
        return (int) Math.max(1, Math.round((dayStart(to) - dayStart(from)) / (double) DAY) + 1);
    }

    private static long useTime(JsonObject task) {
        Long minutes = longOf(task, "useTime");
        return minutes == null ? 0 : minutes;
    }

    private static boolean positive(JsonObject task, String key) {
        Long value = longOf(task, key);
        return value != null && value > 0;
    }

    private static boolean isReported(JsonObject task) {
        int reportStatus = task.get("reportStatus").getAsInt();
        return reportStatus == 3 || reportStatus == 4;
    }
}
