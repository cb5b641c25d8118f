/*
 * Returns a JSON result of one to twenty dice rolls or coin flips drawn from a single shared
 * SecureRandom. Any other kind or count throws IllegalArgumentException.
 */
package cn.cynerio.shiji;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 使用 SecureRandom 生成骰子与硬币结果。 */
public final class RandomEngine {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static JSONObject draw(String kind, int count) throws JSONException {
        if (!kind.equals("dice") && !kind.equals("coin")) throw new IllegalArgumentException("未知随机工具");
        if (count < 1 || count > 20) throw new IllegalArgumentException("数量应为 1–20");
        JSONArray values = new JSONArray();
        int sides = kind.equals("dice") ? 6 : 2;
        // Dice give 1 to 6 via nextInt(6)+1; coins give 0 or 1.
        for (int i = 0; i < count; i++) values.put(RANDOM.nextInt(sides) + (kind.equals("dice") ? 1 : 0));
        return new JSONObject().put("kind", kind).put("values", values);
    }
}
