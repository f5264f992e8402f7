// Stand-in for the signing service: in-memory state and endpoint logic, for tests and the example.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** All state of one stand-in server; every answer is computed from it. Calls are serialized. */
final class StandInState {
    enum Service { MSSP, SHORT_CODE, SOFT }

    private static final Set<String> MSSP_OPS = Set.of("precheck", "regwithauthcode", "selfreg", "userlogin",
            "getuserkeystate", "signinit", "reqchallengesign", "signdatafinish", "batchSignInit", "batchSignDataFinish",
            "getenterpriseseal", "getenterprisesealimage", "uploadfile", "uploadidcardimage", "getappconfig");
    private static final Set<String> SOFT_OPS = Set.of("sign/reqVerify", "sign/getVerifyStatus", "cert/queryUserCert");
    private static final String BAD_REQUEST = "0x80000000", BAD_APP = "0x80000001", BAD_CODE = "0x80001009",
            BAD_TOKEN = "0x80003001", BAD_GROUP = "0x80004001", BAD_JOB = "0x80004002";
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

    private final Map<String, JsonObject> apps = new HashMap<>(), users = new LinkedHashMap<>(),
            codes = new LinkedHashMap<>(), groups = new HashMap<>(), scenes = new HashMap<>(), idCardImages = new HashMap<>();
    private final Map<String, String> images = new HashMap<>(), tokens = new HashMap<>(), devices = new HashMap<>(),
            verifications = new HashMap<>(), userApp = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int seq = 5000;

    /** A refusal: an MSSP errCode, or a soft-cert / short-code status. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    StandInState(JsonObject data) {
        Map.of("apps", apps, "users", users, "authCodes", codes, "signGroups", groups, "shortCodes", scenes).forEach((k, into) ->
                obj(data, k).entrySet().forEach(e -> into.put(e.getKey(), e.getValue().getAsJsonObject())));
        obj(data, "sealImages").entrySet().forEach(e -> images.put(e.getKey(), e.getValue().getAsString()));
        codes.values().forEach(c -> userApp.putIfAbsent(s(c, "msspId"), s(c, "appId")));
        groups.forEach((id, g) -> {
            g.addProperty("signDataGroupId", id);
            for (JsonElement job : arr(g, "signDataInfos"))
                if (s(g, "algoPolicy").equalsIgnoreCase("SM3WithSM2") && s(job.getAsJsonObject(), "signParame").isEmpty())
                    job.getAsJsonObject().addProperty("signParame", sm2Point());
        });
    }

    boolean knows(Service service, String op) {
        return service == Service.SHORT_CODE || (service == Service.MSSP ? MSSP_OPS : SOFT_OPS).contains(op);
    }

    static JsonObject failure(Service service, String code, String message) {
        if (service == Service.MSSP) return o("errCode", code, "errMsg", message);
        JsonObject r = o("status", service == Service.SHORT_CODE ? (Object) Integer.parseInt(code) : code, "message", message);
        r.add("data", null);
        return r;
    }

    synchronized JsonObject call(Service service, String op, JsonObject q) {
        try {
            return switch (service) {
                case SHORT_CODE -> shortCode(q);
                case SOFT -> op.equals("sign/reqVerify") ? reqVerify(q) : op.equals("sign/getVerifyStatus") ? verifyStatus(q) : userCert(q);
                case MSSP -> switch (op) {
                    case "precheck" -> precheck(q);
                    case "regwithauthcode" -> regWithAuthCode(q);
                    case "selfreg" -> selfReg(q);
                    case "userlogin" -> userLogin(q);
                    case "getuserkeystate" -> {
                        JsonObject u = user(q);
                        yield ok("state", s(u, "keyState"), "lockTime", s(u, "lockTime"));
                    }
                    case "signinit" -> {
                        user(q);
                        yield view(group(s(q, "signDataGroupId")));
                    }
                    case "reqchallengesign" -> reqChallengeSign(q);
                    case "signdatafinish" -> signDataFinish(q);
                    case "batchSignInit" -> batchSignInit(q);
                    case "batchSignDataFinish" -> batchSignDataFinish(q);
                    case "getenterpriseseal" -> enterpriseSeal(q);
                    case "getenterprisesealimage" -> sealImage(q);
                    case "uploadidcardimage" -> uploadIdCardImage(q);
                    default -> ok("appConfig", GSON.toJson(app(s(q, "appId")).get("appConfig")));
                };
            };
        } catch (Fail f) {
            return failure(service, f.code, f.getMessage());
        }
    }

    // ---- MSSP ----

    private JsonObject precheck(JsonObject q) {
        app(s(q, "appId"));
        if (!s(q, "authCode").isEmpty()) {
            if (!codes.containsKey(decodeCode(s(q, "authCode")))) throw new Fail(BAD_CODE, "授权码不存在");
            return ok("result", "AUTHCODE_RIGHT");
        }
        String idCard = s(obj(q, "userInfo"), "idCard");
        if (idCard.isEmpty()) throw new Fail(BAD_REQUEST, "缺少授权码或身份证号");
        return ok("result", byIdCard(idCard) != null ? "USER_EXIST" : "NO_USER");
    }

    private JsonObject regWithAuthCode(JsonObject q) {
        JsonObject code = codes.get(decodeCode(s(q, "authCode")));
        if (code == null) throw new Fail(BAD_CODE, "授权码不存在");
        String appId = s(code, "appId"), msspId = s(code, "msspId"), deviceId = s(obj(q, "deviceInfo"), "deviceId");
        if (!appId.equals(s(q, "appId"))) throw new Fail("0x80001010", "授权码不属于该应用");
        if (deviceId.isEmpty()) throw new Fail(BAD_REQUEST, "缺少设备信息");
        JsonObject u = users.get(msspId);
        devices.put(deviceId, msspId);
        userApp.put(msspId, appId);
        return ok("msspID", msspId, "mobile", s(u, "mobile"), "name", s(u, "name"), "accessToken", newToken(msspId),
                "appPolicy", GSON.toJson(app(appId).get("appPolicy")));
    }

    private JsonObject selfReg(JsonObject q) {
        String appId = s(q, "appId");
        app(appId);
        JsonObject info = obj(q, "userInfo");
        String name = s(info, "name"), idCard = s(info, "idCard"), mobile = s(info, "mobile");
        if (name.isEmpty() || idCard.isEmpty() || mobile.isEmpty()) throw new Fail(BAD_REQUEST, "姓名、证件号或手机号为空");
        JsonObject u = byIdCard(idCard);
        String msspId = u != null ? idOf(u) : fresh("U-", users);
        if (u == null) users.put(msspId, o("name", name, "mobile", mobile, "idCard", idCard, "idCardType", s(info, "idCardType"),
                "signImage", "", "keyState", "NORMAL", "lockTime", "", "certList", new JsonArray()));
        String code;
        do code = "AC-" + hex(4).toUpperCase(); while (codes.containsKey(code));
        codes.put(code, o("msspId", msspId, "appId", appId));
        userApp.putIfAbsent(msspId, appId);
        return ok("authCode", code);
    }

    private JsonObject userLogin(JsonObject q) {
        String msspId = s(q, "msspID");
        JsonObject u = users.get(msspId);
        if (u == null) throw new Fail("0x80002001", "用户不存在");
        return ok("accessToken", newToken(msspId), "signImage", s(u, "signImage"));
    }

    private JsonObject reqChallengeSign(JsonObject q) {
        JsonObject u = user(q);
        String signType = s(q, "signType"), algo = s(q, "algoPolicy").toUpperCase();
        JsonObject app = apps.get(userApp.getOrDefault(idOf(u), ""));
        for (JsonElement e : app == null ? new JsonArray() : arr(obj(app, "appPolicy"), "certPolicys")) {
            JsonObject p = e.getAsJsonObject();
            String jobAlgo = switch (s(p, "algoPolicy").toUpperCase()) {
                case "RSA" -> "SHA256WithRSA";
                case "SM2" -> "SM3WithSM2";
                default -> null;
            };
            if (jobAlgo == null || !s(p, "certGenType").equals("COORDINATION") || !s(p, "usePINPolicy").equals("USE_PIN")
                    || signType.isEmpty() || !s(p, "signType").equalsIgnoreCase(signType) || !jobAlgo.toUpperCase().contains(algo)) continue;
            byte[] data = new byte[32];
            RANDOM.nextBytes(data);
            String id = fresh("G-", groups);
            JsonArray jobs = new JsonArray();
            jobs.add(o("signDataJobID", fresh("J-", null), "data", Base64.getEncoder().encodeToString(data),
                    "businessId", fresh("B-", null), "signParame", jobAlgo.equals("SM3WithSM2") ? sm2Point() : ""));
            JsonObject g = o("signDataGroupId", id, "algoPolicy", jobAlgo, "signType", s(p, "signType"),
                    "dataType", "CLEAR_DATA", "memo", s(q, "memo"), "signDataInfos", jobs);
            groups.put(id, g);
            return view(g);
        }
        throw new Fail("0x80004003", "没有匹配的证书策略");
    }

    private JsonObject signDataFinish(JsonObject q) {
        user(q);
        JsonObject g = group(s(q, "signDataGroupId"));
        JsonArray in = nonEmpty(arr(q, "signDataInfos")), out = new JsonArray();
        for (JsonElement e : in) job(g, e);
        for (JsonElement e : in) {
            JsonObject job = record(job(g, e), s(e.getAsJsonObject(), "signature"));
            out.add(o("signDataJobID", s(job, "signDataJobID"), "signature", s(job, "signature"), "errCode", "0",
                    "businessId", s(job, "businessId"), "signParame", s(job, "signParame")));
        }
        return ok("signDataInfos", out);
    }

    private JsonObject batchSignInit(JsonObject q) {
        user(q);
        JsonArray out = new JsonArray();
        for (JsonElement id : nonEmpty(arr(q, "signDataGroupIdList"))) {
            JsonObject g = view(group(id.isJsonPrimitive() ? id.getAsString() : ""));
            JsonArray jobs = arr(g, "signDataInfos");
            out.add(o("signDataInfo", jobs.isEmpty() ? new JsonObject() : jobs.get(0), "algoPolicy", s(g, "algoPolicy"),
                    "signType", s(g, "signType"), "dataType", s(g, "dataType"), "signDataGroupId", s(g, "signDataGroupId")));
        }
        return ok("batchUserSignDataGroupInitList", out);
    }

    private JsonObject batchSignDataFinish(JsonObject q) {
        user(q);
        JsonArray in = nonEmpty(arr(q, "signDataFinishList"));
        for (int pass = 0; pass < 2; pass++) // validate everything first, then record
            for (JsonElement e : in) {
                JsonObject item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                JsonObject job = job(group(s(item, "signDataGroupId")), item.get("clientSignDataDetail"));
                if (pass == 1) record(job, s(obj(item, "clientSignDataDetail"), "signature"));
            }
        return ok();
    }

    private JsonObject enterpriseSeal(JsonObject q) {
        JsonObject ent = obj(user(q), "enterprise");
        if (ent.size() == 0) throw new Fail("0x80005001", "用户没有所属企业");
        JsonArray seals = new JsonArray();
        for (JsonElement e : arr(ent, "seals")) seals.add(o("imageID", s(e.getAsJsonObject(), "imageID"), "name", s(e.getAsJsonObject(), "name")));
        return ok("name", s(ent, "name"), "enterpriseSeal", seals);
    }

    private JsonObject sealImage(JsonObject q) {
        user(q);
        String image = images.get(s(q, "imageID"));
        if (image == null) throw new Fail("0x80005002", "印章图片不存在");
        return ok("image", image);
    }

    synchronized JsonObject uploadFile(byte[] content) {
        if (content == null || content.length == 0) return failure(Service.MSSP, BAD_REQUEST, "没有上传文件");
        String id = fresh("F-", files);
        files.put(id, content);
        return ok("fileId", id);
    }

    private JsonObject uploadIdCardImage(JsonObject q) {
        app(s(q, "appId"));
        for (String k : new String[]{"idCard", "idCardType", "image", "name"})
            if (s(q, k).isEmpty()) throw new Fail(BAD_REQUEST, k + " 为空");
        idCardImages.put(s(q, "idCardType") + ":" + s(q, "idCard"), q.deepCopy());
        return ok();
    }

    // ---- short code and soft cert ----

    private JsonObject shortCode(JsonObject q) {
        JsonObject scene = scenes.get(s(q, "shortCode"));
        if (scene == null) throw new Fail("404", "短码不存在");
        return o("status", 200, "message", "success", "data", o("scene", GSON.toJson(scene)));
    }

    private JsonObject reqVerify(JsonObject q) {
        if (!apps.containsKey(s(q, "appId"))) throw new Fail("400", "appId不存在");
        if (s(q, "algo").isEmpty()) throw new Fail("400", "algo为空");
        String msspId = devices.get(s(q, "deviceId"));
        if (msspId == null) throw new Fail("87900001", "设备未绑定用户");
        String verifyId = fresh("V-", verifications);
        verifications.put(verifyId, msspId);
        return soft(o("verifyId", verifyId));
    }

    private JsonObject verifyStatus(JsonObject q) {
        String verifyId = s(q, "verifyId"), msspId = verifications.get(verifyId);
        if (msspId == null) throw new Fail("87900002", "验证不存在");
        return soft(o("msspId", msspId, "verifyId", verifyId));
    }

    private JsonObject userCert(JsonObject q) {
        if (!apps.containsKey(s(q, "appId"))) throw new Fail("400", "appId不存在");
        JsonObject u = users.get(s(q, "msspId"));
        if (u == null) throw new Fail("87904001", "用户不存在");
        if (!s(q, "msspId").equals(verifications.get(s(q, "verifyId")))) throw new Fail("87907002", "验证与用户不符");
        return soft(o("certList", arr(u, "certList").deepCopy()));
    }

    // ---- helpers ----

    /** An object from name/value pairs; a value is a String, Number or JsonElement. */
    private static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof JsonElement e) r.add((String) kv[i], e);
            else if (kv[i + 1] instanceof Number n) r.addProperty((String) kv[i], n);
            else r.addProperty((String) kv[i], (String) kv[i + 1]);
        }
        return r;
    }

    private static JsonObject ok(Object... kv) {
        JsonObject r = o(kv), head = o("errCode", "0", "errMsg", "");
        r.entrySet().forEach(e -> head.add(e.getKey(), e.getValue()));
        return head;
    }

    private static JsonObject soft(JsonObject data) {
        return o("status", "200", "message", "success", "data", data);
    }

    /** A group as signinit shows it. */
    private static JsonObject view(JsonObject g) {
        JsonArray jobs = new JsonArray();
        for (JsonElement e : arr(g, "signDataInfos")) {
            JsonObject j = e.getAsJsonObject();
            jobs.add(o("signDataJobID", s(j, "signDataJobID"), "data", s(j, "data"), "signParame", s(j, "signParame")));
        }
        return ok("algoPolicy", s(g, "algoPolicy"), "signType", s(g, "signType"), "memo", s(g, "memo"),
                "dataType", s(g, "dataType"), "signDataGroupId", s(g, "signDataGroupId"), "signDataInfos", jobs);
    }

    private JsonObject app(String appId) {
        JsonObject app = apps.get(appId);
        if (app == null) throw new Fail(BAD_APP, "应用不存在: " + appId);
        return app;
    }

    private JsonObject user(JsonObject q) {
        JsonObject u = users.get(tokens.get(s(q, "accessToken")));
        if (u == null) throw new Fail(BAD_TOKEN, "accessToken无效");
        return u;
    }

    private JsonObject group(String id) {
        JsonObject g = groups.get(id);
        if (g == null) throw new Fail(BAD_GROUP, "签名数据组不存在: " + id);
        return g;
    }

    /** The group's job named by a {signDataJobID, signature} element with a non-empty signature. */
    private static JsonObject job(JsonObject g, JsonElement detail) {
        JsonObject d = detail != null && detail.isJsonObject() ? detail.getAsJsonObject() : new JsonObject();
        for (JsonElement e : arr(g, "signDataInfos"))
            if (s(e.getAsJsonObject(), "signDataJobID").equals(s(d, "signDataJobID"))) {
                if (s(d, "signature").isEmpty()) throw new Fail(BAD_JOB, "签名值为空");
                return e.getAsJsonObject();
            }
        throw new Fail(BAD_JOB, "签名任务不存在: " + s(d, "signDataJobID"));
    }

    private JsonObject record(JsonObject job, String signature) {
        job.addProperty("signature", signature);
        if (s(job, "businessId").isEmpty()) job.addProperty("businessId", fresh("B-", null));
        return job;
    }

    private JsonObject byIdCard(String idCard) {
        return users.values().stream().filter(u -> s(u, "idCard").equals(idCard)).findFirst().orElse(null);
    }

    private String idOf(JsonObject u) {
        return users.entrySet().stream().filter(e -> e.getValue() == u).findFirst().orElseThrow().getKey();
    }

    private String newToken(String msspId) {
        String token = "TK-" + hex(16);
        tokens.put(token, msspId);
        return token;
    }

    private String fresh(String prefix, Map<String, ?> taken) {
        String id;
        do id = prefix + (++seq); while (taken != null && taken.containsKey(id));
        return id;
    }

    /** Base64 -> UTF-8 JSON object -> its "data"; failing that, the raw string is the code. */
    private static String decodeCode(String raw) {
        try {
            byte[] bytes = Base64.getDecoder().decode(raw.replaceAll("\\s", ""));
            String code = s(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(), "data");
            if (!code.isEmpty()) return code;
        } catch (RuntimeException notEncoded) {
            // a raw code
        }
        return raw;
    }

    /** A fresh uncompressed point k*G on sm2p256v1, Base64. */
    private static String sm2Point() {
        BigInteger n = SM2.getN(), k;
        do k = new BigInteger(n.bitLength(), RANDOM); while (k.signum() == 0 || k.compareTo(n) >= 0);
        return Base64.getEncoder().encodeToString(SM2.getG().multiply(k).normalize().getEncoded(false));
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A string member; missing, non-primitive or the literal "null" reads as "". */
    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        String v = e != null && e.isJsonPrimitive() ? e.getAsString() : "";
        return v.equals("null") ? "" : v;
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonArray nonEmpty(JsonArray a) {
        if (a.isEmpty()) throw new Fail(BAD_REQUEST, "列表为空");
        return a;
    }
}
