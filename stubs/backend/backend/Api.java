/*
 * Stand-in for the app's own PHP backend, which can't be had: the endpoints. Each takes the request's
 * form params (through BackendServer's helpers) and returns the retval, or throws Refuse with a reason.
 * Fields and types are those the app's callers read (see BACKEND.md).
 */
package backend;

import backend.BackendServer.Refuse;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    private Api() {}

    /** The retval of endpoint name, or null when there is no such endpoint. */
    static Object call(BackendServer b, String name) throws JSONException {
        switch (name) {
            case "connect_app": {
                JSONObject c = b.cfg();
                return new JSONObject().put("chauffeur_num", c.getString("chauffeur_num"))
                        .put("quick_num", c.getString("quick_num")).put("point_call_time", c.getInt("point_call_time"))
                        .put("upgrade", older(b.s("app_version"), c.getString("version")) ? 1 : 0)
                        .put("url", c.getString("url")).put("explain", c.getString("explain"));
            }
            case "check_user_state": {
                JSONObject u = b.find("users", "id", b.s("usr_id").trim());
                JSONObject r = new JSONObject().put("is_login", u != null);
                if (u != null) r.put("user_info", BackendServer.userInfo(u));
                JSONArray ads = new JSONArray();
                for (JSONObject a : b.t("adverts")) ads.put(strip(a, "html"));
                return r.put("advertisement", ads);
            }
            case "get_restcls_info":
            case "get_bookingcls_info": {
                boolean rest = name.equals("get_restcls_info");
                JSONArray list = new JSONArray();
                for (JSONObject c : b.t(rest ? "rest_cls" : "hotel_cls"))
                    if (c.optString("loc_id").equals(b.s("loc_id").trim()))
                        list.put(new JSONObject().put("id", c.get("id")).put("chn_name", c.get("chn_name")).put("image_path", c.get("image_path")));
                return new JSONObject().put("folder", b.folder(rest ? "rest" : "hotel")).put(rest ? "res_cls_list" : "booking_cls_list", list);
            }
            case "get_rest_info": return unitList(b, "1", false);
            case "search_res_list": return unitList(b, "1", true);
            case "get_booking_unit_info": return unitList(b, "2", false);
            case "search_booking_unit_list": return unitList(b, "2", true);
            case "get_booking_unit_detail_info": {
                JSONObject u = b.unit("2", b.s("booking_unit_id")), h = strip(u, "event_content", "tmb");
                String[] tmb = u.optString("tmb").split(",");
                for (int i = 1; i <= 9; i++) h.put("tmb_img" + i, i <= tmb.length ? tmb[i - 1].trim() : "");
                return new JSONObject().put("folder", b.folder("hotel")).put("detail", b.folder("detail")).put("booking_unit", h);
            }
            case "get_food_list": {
                JSONObject r = b.unit("1", b.s("res_id"));
                List<JSONObject> classes = new ArrayList<>();
                for (JSONObject c : b.t("food_cls")) if (c.optString("menu").equals(r.optString("menu"))) classes.add(c);
                classes.sort(Comparator.comparing(c -> !c.optString("name").equals("TOPMENU")));
                JSONArray info = new JSONArray();
                for (JSONObject c : classes) {
                    JSONArray foods = new JSONArray();
                    for (JSONObject f : b.t("foods"))
                        if (f.optString("cls_id").equals(c.optString("id")))
                            foods.put(new JSONObject().put("name", f.get("name")).put("price", f.get("price")).put("image_path", f.get("image_path")));
                    info.put(new JSONObject().put("food_cls_id", c.optString("id")).put("food_cls_name", c.get("name")).put("food_list", foods));
                }
                return new JSONObject().put("folder", b.folder("food")).put("food_list_info", info);
            }
            case "get_update_state": {
                JSONObject u = b.unit(b.s("type").trim(), b.s("unit_id"));
                return new JSONObject().put("recommend_count", u.getInt("recommend_count"))
                        .put("click_count", u.getInt("click_count")).put("review_count", u.getInt("review_count"));
            }
            case "set_click":
            case "set_recommend": {
                JSONObject u = b.unit(b.s("type").trim(), b.s("unit_id"));
                String k = name.equals("set_click") ? "click_count" : "recommend_count";
                u.put(k, u.getInt(k) + 1);
                return u.getInt(k);
            }
            case "get_bookmark": {
                String type = b.s("type").trim(), id = b.unit(type, b.s("unit_id")).optString("id");
                return new JSONObject().put("bookmark", bookmark(b, b.s("usr_id").trim(), type, id) != null ? 1 : 0);
            }
            case "set_bookmark": {
                String usr = b.user(b.s("usr_id")).optString("id"), type = b.s("type").trim();
                String id = b.unit(type, b.s("unit_id")).optString("id");
                JSONObject m = bookmark(b, usr, type, id);
                if (b.s("state").trim().equals("1")) {
                    if (m == null) b.t("bookmarks").add(new JSONObject().put("usr_id", usr).put("type", type).put("unit_id", id));
                } else if (b.s("state").trim().equals("0")) {
                    if (m != null) b.t("bookmarks").remove(m);
                } else throw new Refuse("参数错误");
                return new JSONObject().put("bookmark", b.s("state").trim().equals("1") ? 1 : 0);
            }
            case "get_bookmark_info": {
                String usr = b.user(b.s("usr_id")).optString("id");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject m : b.t("bookmarks"))
                    if (m.optString("usr_id").equals(usr)) {
                        String type = m.optString("type");
                        JSONObject u = b.find(type.equals("1") ? "restaurants" : "hotels", "id", m.optString("unit_id"));
                        if (u != null) rows.add(0, strip(u, "event_content", "tmb", "menu").put("unit_type", Integer.parseInt(type))
                                .put("folder", b.folder(type.equals("1") ? "rest" : "hotel")));
                    }
                return new JSONObject().put("bookmark_list", page(b, rows));
            }
            case "get_review_info": {
                String type = b.s("type").trim(), id = b.unit(type, b.s("unit_id")).optString("id");
                JSONArray r = new JSONArray();
                for (JSONObject v : b.reviewsOf(type, id)) {
                    JSONObject u = b.find("users", "id", v.optString("usr_id"));
                    r.put(new JSONObject().put("phone_num", u == null ? "" : u.optString("phone_num")).put("content", v.get("content"))
                            .put("wdate", v.get("wdate")).put("mark1", v.get("mark1")).put("mark2", v.get("mark2")));
                }
                return r;
            }
            case "insert_review": {
                String type = b.s("type").trim();
                JSONObject u = b.unit(type, b.s("unit_id")), usr = b.user(b.s("usr_id"));
                int m1 = b.n("mark1", 0), m2 = b.n("mark2", 0);
                if (m1 < 1 || m1 > 5 || m2 < 1 || m2 > 5) throw new Refuse("请选择评分");
                if (b.s("content").trim().isEmpty()) throw new Refuse("请输入评价内容");
                b.t("reviews").add(new JSONObject().put("type", type).put("unit_id", u.optString("id")).put("usr_id", usr.optString("id"))
                        .put("content", b.s("content").trim()).put("wdate", BackendServer.now()).put("mark1", m1).put("mark2", m2));
                u.put("review_count", u.getInt("review_count") + 1);
                return u.getInt("review_count");
            }
            case "get_event": {
                JSONObject u = b.unit(b.s("type").trim(), b.s("unit_id"));
                if (u.optInt("event_method") == 0 || u.optString("event_content").isEmpty()) throw new Refuse("该商家暂无活动");
                return new JSONObject().put("event_content", u.getString("event_content"));
            }
            case "get_advertisement": {
                JSONObject a = b.find("adverts", "id", b.s("adv_id").trim());
                if (a == null || a.optString("html").isEmpty()) throw new Refuse("该广告不存在");
                return a.getString("html");
            }
            case "get_class_adver": {
                String type = b.s("type").trim();
                if (!type.equals("1") && !type.equals("2")) throw new Refuse("参数错误");
                JSONObject c = b.find(type.equals("1") ? "rest_cls" : "hotel_cls", "id", b.s("cls_id").trim());
                if (c == null || c.optString("adv_html").isEmpty()) throw new Refuse("该分类暂无广告");
                return c.getString("adv_html");
            }
            case "get_qa_info": {
                JSONArray r = new JSONArray();
                for (JSONObject q : b.t("qa")) r.put(q);
                return r;
            }
            case "insert_opinion_info": {
                JSONObject u = b.user(b.s("usr_id"));
                if (b.s("content").trim().isEmpty()) throw new Refuse("请输入意见内容");
                b.t("opinions").add(new JSONObject().put("usr_id", u.optString("id")).put("content", b.s("content"))
                        .put("contact", b.s("contact")).put("wdate", BackendServer.now()));
                return b.t("opinions").size();
            }
            case "send_sms": {
                String phone = b.s("phone_num").trim(), type = b.s("type").trim();
                if (!phone.matches("1\\d{10}")) throw new Refuse("手机号码格式不正确");
                boolean known = b.find("users", "phone_num", phone) != null;
                if (type.equals("1") && known) throw new Refuse("该手机号码已注册");
                if (type.equals("2") && !known) throw new Refuse("该手机号码尚未注册");
                if (!type.equals("1") && !type.equals("2")) throw new Refuse("参数错误");
                String id = b.newId(), code = b.code(6);
                b.sms().put(id, new String[]{phone, code, type});
                System.out.println("SMS " + phone + " " + code);
                System.out.flush();
                return new JSONObject().put("smsid", id);
            }
            case "confirm_sms": {
                String[] m = b.sms().get(b.s("id").trim());
                if (m == null || !m[1].equals(b.s("code").trim())) throw new Refuse("短信验证码错误");
                return m[0];
            }
            case "insert_user_info": {
                String phone = b.s("phone_num").trim(), pwd = b.s("pwd");
                String[] m = b.sms().get(b.s("smsid").trim());
                if (b.find("users", "phone_num", phone) != null) throw new Refuse("该手机号码已注册");
                if (m == null || !m[0].equals(phone) || !m[2].equals("1") || !m[1].equals(b.s("sms_code").trim()))
                    throw new Refuse("短信验证码错误");
                if (pwd.isEmpty()) throw new Refuse("请输入密码");
                b.sms().remove(b.s("smsid").trim());
                JSONObject u = new JSONObject().put("id", b.nextId("users")).put("phone_num", phone).put("pwd", pwd)
                        .put("name", b.s("name")).put("sex", b.n("sex", 0)).put("address", b.s("address")).put("point", 0);
                b.t("users").add(u);
                return BackendServer.userInfo(u);
            }
            case "send_captcha": {
                String id = b.newId(), code = b.code(4);
                b.captcha().put(id, code);
                System.out.println("CAPTCHA " + id + " " + code);
                System.out.flush();
                return new JSONObject().put("captchaid", id).put("folder", b.folder("captcha")).put("filename", b.captchaImage(id));
            }
            case "confirm_captcha": {
                String c = b.captcha().get(b.s("id").trim());
                if (c == null || !c.equalsIgnoreCase(b.s("code").trim())) throw new Refuse("图片验证码错误");
                return 1;
            }
            case "set_password": {
                String phone = b.s("phone_num").trim();
                JSONObject u = b.find("users", "phone_num", phone);
                if (u == null) throw new Refuse("该手机号码尚未注册");
                if (b.s("pwd").isEmpty()) throw new Refuse("请输入密码");
                u.put("pwd", b.s("pwd"));
                return 1;
            }
            case "change_password": {
                JSONObject u = b.user(b.s("usr_id"));
                if (!u.optString("pwd").equals(b.s("old_pwd"))) throw new Refuse("原密码错误");
                if (b.s("new_pwd").isEmpty()) throw new Refuse("请输入新密码");
                u.put("pwd", b.s("new_pwd"));
                return 1;
            }
            case "login": {
                JSONObject u = b.find("users", "phone_num", b.s("phone_num").trim());
                if (u == null || !u.optString("pwd").equals(b.s("pwd"))) throw new Refuse("手机号码或密码错误");
                return BackendServer.userInfo(u);
            }
            case "get_user_detail_info": {
                JSONObject u = b.user(b.s("usr_id"));
                return BackendServer.userInfo(u).put("sex", u.opt("sex")).put("address", u.opt("address"));
            }
            case "charge_point": {
                JSONObject u = b.user(b.s("usr_id"));
                int add = b.cfg().getJSONObject("points").optInt(b.s("charge_type").trim(), -1);
                if (add < 0) throw new Refuse("积分类型错误");
                u.put("point", u.getInt("point") + add);
                return u.getInt("point");
            }
            default: return null;
        }
    }

    /** get_rest_info / search_res_list (type 1), get_booking_unit_info / search_booking_unit_list (type 2). */
    private static JSONObject unitList(BackendServer b, String type, boolean search) throws JSONException {
        boolean rest = type.equals("1");
        String loc = b.s("loc_id").trim(), q = b.s(rest ? "res_name" : "booking_unit_name").trim();
        JSONObject cls = search ? null : b.find(rest ? "rest_cls" : "hotel_cls", "id", b.s(rest ? "res_cls_id" : "booking_cls_id").trim());
        if (search && q.isEmpty()) throw new Refuse("请输入搜索关键词");
        if (!search && (cls == null || !cls.optString("loc_id").equals(loc))) throw new Refuse("该分类不存在");
        boolean all = b.s("all").trim().equals("1");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : b.units(type)) {
            if (!u.optString("loc_id").equals(loc)) continue;
            boolean hit = search ? u.optString(rest ? "chn_name" : "name").contains(q) || u.optString("kor_name").contains(q)
                    : all || u.optString("cls_id").equals(cls.optString("id"));
            if (hit) rows.add(strip(u, "event_content", "tmb", "menu"));
        }
        JSONObject info = new JSONObject().put("adv_img", cls == null ? "" : cls.optString("adv_img"))
                .put("adv_width", cls == null ? "" : cls.opt("adv_width")).put("adv_height", cls == null ? "" : cls.opt("adv_height"));
        return new JSONObject().put("cls_info", info).put("folder", b.folder(rest ? "rest" : "hotel")).put("today", BackendServer.today())
                .put(rest ? "rest_list" : "booking_unit_list", page(b, rows));
    }

    /** With have_pos=1 adds distance (metres) and sorts nearest first; then the page from list_count. */
    private static JSONArray page(BackendServer b, List<JSONObject> rows) throws JSONException {
        if (b.s("have_pos").trim().equals("1")) {
            double lat = b.d("latitude"), lon = b.d("longitude");
            for (JSONObject r : rows)
                r.put("distance", Math.round(BackendServer.metres(lat, lon, r.getDouble("latitude"), r.getDouble("longitude"))));
            rows.sort(Comparator.comparingLong(r -> r.optLong("distance")));
        }
        int from = Math.max(0, b.n("list_count", 0)), per = b.n("count_per_page", 7);
        JSONArray out = new JSONArray();
        for (int i = from; i < rows.size() && i < from + (per > 0 ? per : 7); i++) out.put(rows.get(i));
        return out;
    }

    private static JSONObject bookmark(BackendServer b, String usr, String type, String id) {
        for (JSONObject m : b.t("bookmarks"))
            if (m.optString("usr_id").equals(usr) && m.optString("type").equals(type) && m.optString("unit_id").equals(id)) return m;
        return null;
    }

    /** A copy of o without the named keys. */
    private static JSONObject strip(JSONObject o, String... drop) throws JSONException {
        JSONObject c = new JSONObject(o.toString());
        for (String k : drop) c.remove(k);
        return c;
    }

    /** Whether dotted version a is older than b ("3.0" < "3.1" < "3.10"). */
    private static boolean older(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (NumberFormatException e) { return 0; }
    }
}
